/*
 * Shows repair orders and the photo evidence of each one, read over a LAN connection, and falls
 * back to cached orders when the server does not answer. Three effects run in a chain: the order
 * list loads on start, picking an order loads its photo list, and picking a photo fetches and
 * decodes the image into a dialog. The two list loads share one loading flag. All network and
 * storage work runs on Dispatchers.IO, and each helper opens its own LanOutbox and closes it
 * through use when its read ends.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any change of refresh reruns both list loads, even when profile and the selected order stay the
 * same.
 */
@Composable
fun LanEvidenceGallery(
    profile: LanProfile,
    client: LanConnection,
    refresh: Int,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    var orders by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var photos by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Both list effects set and clear this flag, so whichever effect finishes last decides what is
    // shown.
    var loading by remember { mutableStateOf(false) }
    // Only the order load sets this, so a failed photo load shows an error and not the offline
    // notice.
    var offline by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var selectedPhoto by remember { mutableStateOf<JSONObject?>(null) }
    var photoBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var photoError by remember { mutableStateOf("") }

    // A change of profile or refresh cancels a running load and starts a new one.
    LaunchedEffect(profile, refresh) {
        loading = true
        val result = withContext(Dispatchers.IO) { loadOrders(context, profile, client) }
        offline = result.second
        // A missing "ordersList" gives an empty list, and entries that are not objects are skipped
        // at the add below.
        val array = result.first.optJSONArray("ordersList") ?: JSONArray()
        orders = buildList {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(it) }
            }
        }
        loading = false
    }

    // The key is the id string and not the object, so selecting another object with the same id
    // does not reload the photos.
    LaunchedEffect(selected?.optString("id"), refresh) {
        // Photos are cleared before the early return, so deselecting an order, or switching to
        // another, never leaves the old order's photos on screen.
        photos = emptyList()
        val orderId = selected?.optString("id").orEmpty()
        if (orderId.isBlank()) return@LaunchedEffect
        loading = true
        error = ""
        try {
            val payload = withContext(Dispatchers.IO) { loadPhotos(context, orderId, profile, client) }
            val arr = payload.optJSONArray("items") ?: JSONArray()
            // Only keep evidence that belongs to the selected order
            photos = buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i)
                    // For example, with order "42" selected, an item whose orderId is "17" is
                    // dropped.
                    if (item != null && item.optString("orderId") == orderId) add(item)
                }
            }
        } catch (e: Exception) {
            // A load cancelled by leaving or changing the order is no load error.
            if (e is CancellationException) throw e
            // The exception's own message is shown as it is, and the Spanish text is used only
            // when the exception has none.
            error = e.message ?: "No se pudieron consultar las evidencias"
        } finally {
            loading = false
        }
    }

    // Dismissing the dialog sets the key to null, which resets the bitmap and the error and then
    // returns.
    LaunchedEffect(selectedPhoto?.optString("id")) {
        photoBitmap = null
        photoError = ""
        val photo = selectedPhoto ?: return@LaunchedEffect
        try {
            val base64 = withContext(Dispatchers.IO) {
                loadPhotoBase64(photo, context, client, profile)
            }
            // A null or blank result, such as a queued photo whose outbox entry is gone, ends in
            // this message through the catch below.
            if (base64.isNullOrBlank()) throw IllegalArgumentException("Fotografía no disponible. Comprueba la conexión con Windows.")
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, which is turned into
            // an error here.
            photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IllegalArgumentException("No se pudo abrir la fotografía")
        } catch (e: Exception) {
            photoError = e.message ?: "No se pudo cargar la fotografía"
        }
    }

    Column(modifier, Arrangement.spacedBy(9.dp), Alignment.Start) {
        Text("Fotografías por orden", style = MaterialTheme.typography.titleMedium)
        if (offline) {
            Text(
                "Sin conexión: se muestran órdenes guardadas. Las fotos no descargadas requieren conectarse a Windows.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        if (selected == null) {
            Text("Selecciona una orden para consultar sus fotografías del servidor.", style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Ids serve as LazyColumn keys, so they must be unique within the list.
                items(orders, key = { it.optString("id") }) { order ->
                    OrderItemContent(order = order, onSelect = { selected = order })
                }
            }
        } else {
            // Clearing selected also restarts the photo effect with a null key, which clears the
            // photos again and returns.
            OutlinedButton(
                onClick = { selected = null; photos = emptyList() },
                modifier = Modifier.fillMaxWidth()
            ) { BackButtonText() }

            // This branch runs only when selected is non-null, which is why the assertions hold
            // here.
            Text("${selected!!.optString("customer")} · ${selected!!.optString("motorcycle")}", style = MaterialTheme.typography.titleMedium)
            Text("${photos.size} fotografías", style = MaterialTheme.typography.bodySmall)
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            // Hidden while loading, so the message appears only after a load finishes, including
            // one that failed.
            if (photos.isEmpty() && !loading) Text("No hay evidencias sincronizadas para esta orden.")

            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(photos, key = { it.optString("id") }) { photo ->
                    PhotoItemContent(photo = photo, onSelect = { selectedPhoto = photo })
                }
            }
        }
    }

    // The dialog sits outside the Column, so it overlays both the list view and the detail view.
    if (selectedPhoto != null) {
        AlertDialog(
            onDismissRequest = { selectedPhoto = null },
            confirmButton = {
                TextButton(onClick = { selectedPhoto = null }) { DismissText() }
            },
            title = { PhotoTitleText() },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    val bitmap = photoBitmap
                    // The bitmap has priority. An error shows only when there is no bitmap, and
                    // the progress bar shows while neither has arrived.
                    when {
                        bitmap != null -> Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Fotografía de la orden",
                            modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp)
                        )
                        photoError.isNotBlank() -> Text(photoError)
                        else -> LinearProgressIndicator()
                    }
                }
            }
        )
    }
}

/**
 * Orders come from the server when it answers, and that answer refreshes the cache; otherwise the
 * last cached list is used and the second value is true. Queued orders are merged in both cases.
 */
private fun loadOrders(context: Context, profile: LanProfile, client: LanConnection): Pair<JSONObject, Boolean> =
    LanOutbox(context).use { outbox ->
        val remote = runCatching { client.readCatalog("listOrders") }.getOrNull()
        // The cache is replaced only by a successful answer, so an offline start keeps the last
        // good list.
        if (remote != null) outbox.saveCache(profile, "listOrders", remote)
        // For example, when the server fails this returns the cached list with queued orders
        // merged in, paired with true, which sets offline.
        outbox.withLocalPending(profile, "listOrders", remote ?: outbox.cached(profile, "listOrders")) to (remote == null)
    }

/** Photos need the server: a failed read throws. Photos still queued on this phone are merged in. */
private fun loadPhotos(context: Context, orderId: String, profile: LanProfile, client: LanConnection): JSONObject =
    LanOutbox(context).use { outbox ->
        outbox.withLocalPending(profile, "listPhotos", client.readCatalog("listPhotos", JSONObject().put("orderId", orderId)))
    }

/** A queued photo is read from its outbox entry; any other is asked of the server with getPhoto. */
private fun loadPhotoBase64(photo: JSONObject, context: Context, client: LanConnection, profile: LanProfile): String? {
    val id = photo.optString("id")
    return if (photo.optBoolean("pending")) {
        // Returns null when no queued entry has this id.
        LanOutbox(context).use { outbox -> outbox.pending(profile).firstOrNull { it.id == id }?.let { JSONObject(it.json).optString("photoBase64") } }
    } else {
        // A response without "imageBase64" gives an empty string, which the caller treats as
        // unavailable.
        client.readCatalog("getPhoto", JSONObject().put("photoId", id)).optString("imageBase64")
    }
}

@Composable
private fun OrderItemContent(order: JSONObject, onSelect: () -> Unit) {
    OutlinedButton(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            Text("${order.optString("folio")} · ${order.optString("status")}")
            Text("${order.optString("customer")} · ${order.optString("motorcycle")}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun PhotoItemContent(photo: JSONObject, onSelect: () -> Unit) {
    OutlinedButton(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth()) {
            // Underscores become spaces, so "front_wheel" reads "front wheel". A blank category
            // falls back to the generic label.
            Text(photo.optString("category").replace('_', ' ').ifBlank { "Fotografía" })
            // The "description" field is shown only when "note" is blank.
            val note = photo.optString("note").ifBlank { photo.optString("description") }
            if (note.isNotBlank()) Text(note, style = MaterialTheme.typography.bodySmall)
            // Marks photos that are still queued on the phone, which are the same ones
            // loadPhotoBase64 reads from the outbox.
            if (photo.optBoolean("pending")) Text("Pendiente de sincronizar", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Fixed labels for the back button, the dialog's close button and the dialog title.
 */
@Composable
private fun BackButtonText() = Text("Volver a las órdenes")

@Composable
private fun DismissText() = Text("Cerrar")

@Composable
private fun PhotoTitleText() = Text("Fotografía de la orden")
