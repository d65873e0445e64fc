/*
 * Two Compose screens for a workshop client that talks to a server over a LAN and queues changes
 * locally. LanPendingScreen lists the unconfirmed operations held in LanOutbox and lets the user
 * start a sync, requeue entries rejected for permissions, or drop a rejected entry.
 * LanOrderDetails loads each section of an order from the server and caches every successful
 * response. After the first failed request it switches to the cache, overlays local pending
 * changes, and keeps only the rows for this order. It also offers the actions the role allows,
 * exports the order as a shared PDF, and opens photos from either the outbox or the server.
 */
package com.ralderel.mototaller.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * Formats an amount in cents as a dollar string with US grouping and two decimals, e.g. 123456
 * becomes "$1,234.56" and 5 becomes "$0.05".
 */
private fun peso(cents: Long) = "$" + String.format(Locale.US, "%,.2f", cents / 100.0)
/**
 * Returns the objects in the array under key. A null data, a missing key or a non-array value
 * gives an empty list, and non-object elements are skipped, so [{a}, 5, {b}] yields two rows.
 */
private fun rows(data: JSONObject?, key: String) = data?.optJSONArray(key)?.let { a ->
    (0 until a.length()).mapNotNull { a.optJSONObject(it) }
} ?: emptyList()

/**
 * Shows the outbox queue for the profile. The list is reread only when the caller changes refresh,
 * so every action that alters the outbox calls onRefresh afterwards.
 */
@Composable
fun LanPendingScreen(profile: LanProfile, client: LanConnection, refresh: Int, onRefresh: () -> Unit, onSync: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Each read opens a LanOutbox and closes it through use, and remember(refresh) keeps the
    // result until refresh changes.
    val entries = remember(refresh) { LanOutbox(ctx).use { it.pending(profile) } }
    var discardId by remember { mutableStateOf<String?>(null) }
    Column(modifier) {
        Text("El orden de env\u00edo respeta la captura: primero clientes y veh\u00edculos, luego \u00f3rdenes y movimientos.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(9.dp))
        Button(onClick = onSync, modifier = Modifier.fillMaxWidth()) { Text("Sincronizar ahora") }
        // Requeues the permission-rejected entries, then bumps refresh so the list shows their new
        // state before the sync runs.
        OutlinedButton(onClick = {
            LanOutbox(ctx).use { it.retryPermissionErrors(profile) }
            onRefresh(); onSync()
        }, modifier = Modifier.fillMaxWidth()) { Text("Reintentar rechazados por permisos") }
        Spacer(Modifier.height(8.dp))
        Text("${entries.size} operaciones sin confirmar", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        if (entries.isEmpty()) Text("No hay movimientos pendientes.")
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(entries, key = { it.id }) { entry ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = if (entry.rejected) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface)) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(entry.presentation(), fontWeight = FontWeight.SemiBold)
                        Text(if (entry.rejected) "Requiere revisi\u00f3n" else entry.state, style = MaterialTheme.typography.bodySmall)
                        entry.problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The discard button appears only for rejected entries that are not
                        // photos, so a rejected photo can only be retried.
                        if (entry.rejected && !entry.isPhoto) Button(onClick = { discardId = entry.id }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error), modifier = Modifier.fillMaxWidth()) { Text("Eliminar de la cola") }
                    }
                }
            }
        }
        // The dialog is open while discardId is set. Confirming removes that rejected entry from
        // the queue, clears the id and refreshes the list, and dismissing only clears the id.
        if (discardId != null) AlertDialog(onDismissRequest = { discardId = null }, title = { Text("Eliminar de la cola") }, text = { Text("El cambio rechazado ya no se enviará, pero los datos guardados en el teléfono no se modificarán.") }, confirmButton = { TextButton(onClick = { discardId?.let { id -> LanOutbox(ctx).use { it.discardRejectedStatus(profile, id) } }; discardId = null; onRefresh() }) { Text("Eliminar") } }, dismissButton = { TextButton(onClick = { discardId = null }) { Text("Cancelar") } })
    }
}

/**
 * Shows one order with its sections, cost summary, history and allowed actions. Data reloads when
 * the order id changes, when the caller bumps refresh, or when the user presses Actualizar.
 */
@Composable
fun LanOrderDetails(profile: LanProfile, client: LanConnection, order: JSONObject, refresh: Int, onForm: (String) -> Unit, onPhoto: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val id = order.optString("id")
    val sections = listOf("listOrderNotes", "listOrderLabor", "listOrderParts", "listOrderCosts", "listPayments", "listPhotos")
    // All local state is keyed on the order id, so opening a different order starts from empty
    // state instead of showing the previous order.
    var records by remember(id) { mutableStateOf(emptyMap<String, List<JSONObject>>()) }
    var loading by remember(id) { mutableStateOf(false) }
    var offline by remember(id) { mutableStateOf(false) }
    var lifecycle by remember(id) { mutableStateOf<JSONObject?>(null) }
    var timeline by remember(id) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var costs by remember(id) { mutableStateOf<JSONObject?>(null) }
    // This counter only serves as a LaunchedEffect key, and incrementing it reruns the load below.
    var reload by remember(id) { mutableIntStateOf(0) }
    var photoId by remember(id) { mutableStateOf<String?>(null) }
    var photoBitmap by remember(id) { mutableStateOf<Bitmap?>(null) }
    var photoMessage by remember(id) { mutableStateOf("") }
    var exporting by remember(id) { mutableStateOf(false) }
    // A change in any key cancels the running load and starts a new one. The offline flag is reset
    // at the start so a later successful load clears the warning.
    LaunchedEffect(id, refresh, reload) {
        loading = true; offline = false
        try {
            LanOutbox(ctx).use { outbox ->
                val loaded = mutableMapOf<String, List<JSONObject>>()
                // After the first failed request the remaining sections come only from the local cache.
                var connected = true
                sections.forEach { action ->
                    val remote = if (connected) try { client.readCatalog(action) } catch (_: Throwable) { connected = false; offline = true; null } else null
                    // Only a successful server response overwrites the cache, so a failure keeps
                    // the last good copy.
                    remote?.let { outbox.saveCache(profile, action, it) }
                    // Local pending changes are layered onto either the fresh response or the
                    // cached one, so unsent edits are visible offline too.
                    val merged = outbox.withLocalPending(profile, action, remote ?: outbox.cached(profile, action))
                    // Notes, costs and payments are listed under their own keys, and every other catalog
                    // uses "items".
                    val field = when (action) { "listOrderNotes" -> "notesList"; "listOrderCosts" -> "costsList"; "listPayments" -> "paymentsList"; else -> "items" }
                    // Catalogs cover all orders, so rows whose orderId differs from this order's
                    // id are dropped here.
                    loaded[action] = rows(merged, field).filter { it.optString("orderId") == id }
                }
                // Lifecycle and timeline come only from the server and are not cached. A failure
                // here yields null or an empty list without setting the offline flag.
                lifecycle = if (connected) try { client.readCatalog("getOrderLifecycle", JSONObject().put("orderId", id)) } catch (_: Throwable) { null } else null
                timeline = if (connected) try { rows(client.readCatalog("getRepairTimeline", JSONObject().put("orderId", id)), "events") } catch (_: Throwable) { emptyList() } else emptyList()
                // Sections are published together after the loop, so the UI never mixes old and
                // new sections. The cost card uses the first cost row for this order.
                records = loaded; costs = loaded["listOrderCosts"]?.firstOrNull()
            }
        } finally {
            loading = false
        }
    }
    // Keeps the actions that canPerform allows for the role, each paired with its label for the
    // buttons below.
    val allowed = listOf("setOrderStatus", "addOrderNote", "addLabor", "usePart", "addPayment", "authorizeRepair", "completeDelivery")
        .filter { canPerform(profile.role, it) }.map { it to label(it) }
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (offline) Text("Sin conexión: se muestran datos guardados y cambios pendientes.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        // The status change also appears in the action list further down, and here it is placed at
        // the top for quick access.
        if (allowed.any { it.first == "setOrderStatus" }) Button(onClick = { onForm("setOrderStatus") }, modifier = Modifier.fillMaxWidth()) { Text("Cambiar estado") }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            item { Text("Orden $id", style = MaterialTheme.typography.titleMedium) }
            item { lifecycle?.let { Text("Estado: ${it.optString("status")}") } }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Historial de reparación", style = MaterialTheme.typography.titleSmall)
                    timeline.forEach { Text(it.optString("description")) }
                }
            }
            // The card appears only when a cost row exists, and any missing amount field shows as
            // $0.00 through optLong's default.
            if (costs != null) item {
                costs?.let { row ->
                    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Mano de obra: ${peso(row.optLong("laborCents"))}"); Text("Refacciones: ${peso(row.optLong("partsCents"))}"); HorizontalDivider(); Text("Total estimado: ${peso(row.optLong("totalCents"))}", fontWeight = FontWeight.Bold)
                    } }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(onClick = onPhoto, modifier = Modifier.fillMaxWidth()) { Text("Agregar evidencia") }
                    allowed.forEach { (action, label) -> OutlinedButton(onClick = { onForm(action) }, modifier = Modifier.fillMaxWidth()) { Text(label) } }
                }
            }
            // Each section adds a header item followed by one item per row, and the header shows
            // "Sin registros" when the list is empty.
            for ((action, title) in listOf("listOrderNotes" to "Diagnósticos y notas", "listOrderLabor" to "Mano de obra", "listOrderParts" to "Refacciones utilizadas", "listPhotos" to "Evidencias fotográficas")) {
                val list = records[action] ?: emptyList()
                item {
                    Text(title, style = MaterialTheme.typography.titleSmall)
                    if (list.isEmpty()) Text("Sin registros", style = MaterialTheme.typography.bodySmall)
                }
                // The key joins the row id with the section name, so equal ids in different
                // sections don't collide as LazyColumn keys.
                items(list, key = { it.optString("id") + action }) { row ->
                    val card = if (action == "listPhotos") Color(0xFFEAF3FF) else if (row.optBoolean("pending")) Color(0xFFFFF8E6) else MaterialTheme.colorScheme.surface
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) { Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        when (action) {
                            "listPhotos" -> Column(verticalArrangement = Arrangement.spacedBy(5.dp)) { Text(row.optString("originalFileName", "Evidencia de la motocicleta")); Text(row.optString("stage", row.optString("category", ""))); Text(row.optString("description")); Text(row.optString("capturedAt").ifBlank { row.optString("capturedAtMillis") }, style = MaterialTheme.typography.bodySmall); Text("Documentación", style = MaterialTheme.typography.labelSmall); Button(onClick = { photoBitmap = null; photoMessage = ""; photoId = row.optString("id") }, modifier = Modifier.fillMaxWidth()) { Text("Ver imagen") } }
                            "listOrderNotes" -> { Text(row.optString("note")); Text(row.optString("createdAtMillis")) }
                            "listOrderLabor" -> { Text(row.optString("name").ifBlank { row.optString("description") }); Text("${row.optString("quantity")} · ${peso(row.optLong("totalCents", row.optLong("amountCents")))}") }
                            "listOrderParts" -> { Text(row.optString("name").ifBlank { row.optString("partName") }); Text("${row.optString("quantity")} · ${row.optString("unitPriceCents").toLongOrNull()?.let(::peso) ?: "$0.00"}") }
                        }
                        if (row.optBoolean("pending")) Text("Pendiente de confirmar por el taller", style = MaterialTheme.typography.labelSmall)
                    } }
                }
            }
            item {
                OutlinedButton(onClick = {
                    exporting = true
                    scope.launch {
                        try {
                            // The PDF is built off the main thread from the state as it is at the
                            // moment of the click.
                            val pdf = withContext(Dispatchers.IO) { LanOrderPdf.generate(ctx, order, costs, records, lifecycle) }
                            // The authority must match a FileProvider declared for the app, or
                            // getUriForFile throws.
                            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", pdf)
                            // The read grant lets the app chosen in the share sheet open the file
                            // through the content URI.
                            ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Exportar expediente"))
                        } finally {
                            // Clearing the flag in finally re-enables the button even when
                            // generation or sharing fails.
                            exporting = false
                        }
                    }
                }, enabled = !exporting, modifier = Modifier.fillMaxWidth()) { Text("Exportar expediente") }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Increments the reload key, so the load effect above runs again.
            FloatingActionButton(onClick = { reload++ }, modifier = Modifier.padding(8.dp)) { Text("Actualizar") }
        }
    }
    // The photo dialog is open while photoId is set. Keying the effect on the id restarts loading
    // when another photo is chosen.
    photoId?.let { selectedPhotoId ->
        LaunchedEffect(selectedPhotoId) {
            // Clearing the previous image and message makes the dialog show the progress bar while
            // loading.
            photoBitmap = null
            photoMessage = ""
            val selected = records["listPhotos"]?.firstOrNull { it.optString("id") == selectedPhotoId }
            try {
                // A pending photo has not reached the server yet, so its data is read from the
                // queued entry's JSON. Confirmed photos are fetched with getPhoto.
                val encoded = if (selected?.optBoolean("pending") == true) {
                    LanOutbox(ctx).use { outbox -> outbox.pending(profile).firstOrNull { it.id == selectedPhotoId }?.let { JSONObject(it.json).optString("photoBase64") } }
                } else {
                    client.readCatalog("getPhoto", JSONObject().put("photoId", selectedPhotoId)).optString("imageBase64")
                }
                // A missing or blank payload becomes an error so the dialog shows a message
                // instead of loading forever.
                if (encoded.isNullOrBlank()) throw IllegalStateException("Fotograf\u00eda no disponible")
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                // decodeByteArray returns null for data it cannot decode, and that case is turned
                // into a visible message.
                photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalArgumentException("No se pudo visualizar la imagen")
            } catch (error: Exception) {
                // Any failure, including a network error, ends up as text in the dialog.
                photoMessage = error.message ?: "No se pudo cargar"
            }
        }
        AlertDialog(
            onDismissRequest = { photoId = null },
            confirmButton = { TextButton(onClick = { photoId = null }) { Text("Cerrar") } },
            title = { Text("Imagen de la motocicleta") },
            text = {
                Column {
                    // The dialog shows the image once decoded, otherwise the progress bar while no
                    // message is set, and otherwise the error text.
                    photoBitmap?.let { bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Evidencia de la motocicleta",
                            modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)
                        )
                    } ?: if (photoMessage.isBlank()) {
                        LinearProgressIndicator()
                    } else {
                        Text(photoMessage)
                    }
                }
            }
        )
    }
}
