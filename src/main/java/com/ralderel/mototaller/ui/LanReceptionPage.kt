/*
 * Collects a new motorcycle reception and sends it to the server. When the page opens, loadLists
 * reads the customer and motorcycle catalogs on the IO dispatcher, and the page turns them into
 * pairs and BikeOption rows. The user picks a customer and then one of that customer's bikes,
 * fills in the issue and arrival details, and adds up to five photos from the camera or gallery.
 * Tapping the register button sets saving and launches saveReception, which posts the order,
 * uploads the photos and reports through onSaved, or through the error and done callbacks that
 * clear saving.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun LanReceptionPage(profile: LanProfile, client: LanConnection, onSaved: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pairs of customer id and display name, taken from the "customers" array of the catalog.
    var customers by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var motorcycles by remember { mutableStateOf<List<BikeOption>>(emptyList()) }
    var customer by remember { mutableStateOf<String?>(null) }
    var bike by remember { mutableStateOf<String?>(null) }
    var customerQuery by remember { mutableStateOf("") }
    var showCustomers by remember { mutableStateOf(false) }
    var showBikes by remember { mutableStateOf(false) }
    var issue by remember { mutableStateOf("") }
    var mileage by remember { mutableStateOf("") }
    var condition by remember { mutableStateOf("") }
    var accessories by remember { mutableStateOf("") }
    val receptionPhotos = remember { mutableStateListOf<Uri>() }
    // The file last handed to the camera; the capture callback reads it to add or delete the
    // photo.
    var cameraFile by remember { mutableStateOf<File?>(null) }
    // On success the file becomes a content Uri with the same authority used to launch the camera;
    // on cancel or failure the empty cache file is deleted.
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraFile?.let { receptionPhotos.add(FileProvider.getUriForFile(context, "${context.packageName}.files", it)) }
        else cameraFile?.delete()
    }
    // Adds only as many picks as fit under five: with 3 photos and 4 picked, 2 are kept.
    // coerceAtLeast stops take from receiving a negative count.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.take((5 - receptionPhotos.size).coerceAtLeast(0)).forEach(receptionPhotos::add)
    }
    var fuel by remember { mutableStateOf("NO_IDENTIFICADO") }
    // Starts true so the register button stays disabled until the first catalog load finishes.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // One request id for this reception, so registering again after a failed photo upload returns
    // the order already created instead of a second one.
    val requestId = remember { UUID.randomUUID().toString() }

    // Keyed on profile only, so the catalogs reload when the profile changes but not when client
    // changes.
    LaunchedEffect(profile) {
        loading = true
        try {
            val (clientList, bikeList) = withContext(Dispatchers.IO) { loadLists(context, profile, client) }
            val rawCustomers = clientList.optJSONArray("customers") ?: JSONArray()
            // Array entries that are not objects are skipped; missing fields become empty strings
            // through optString.
            customers = buildList { for (i in 0 until rawCustomers.length()) rawCustomers.optJSONObject(i)?.let { add(it.optString("id") to it.optString("name")) } }
            val rawBikes = bikeList.optJSONArray("motorcycles") ?: JSONArray()
            // Title "Honda" plus an empty model trims to "Honda"; detail joins only non-blank
            // values, so plate "ABC123" and year "2020" give "ABC123 · 2020", and a blank year
            // gives "ABC123".
            motorcycles = buildList { for (i in 0 until rawBikes.length()) rawBikes.optJSONObject(i)?.let { add(BikeOption(it.optString("id"), "${it.optString("brand")} ${it.optString("model")}".trim(), it.optString("customerId"), listOf(it.optString("plate"), it.optString("year")).filter { value -> value.isNotBlank() }.joinToString(" · "))) } }
        } catch (e: Exception) {
            // The lists stay empty and the message is shown above the register button.
            error = e.message ?: "No fue posible consultar los catálogos"
        } finally {
            loading = false
        }
    }

    // Recomputed only when the selected customer or the bike list changes; with no customer
    // selected, nothing matches, because every ownerId is a non-null string.
    val matching = remember(customer, motorcycles) { motorcycles.filter { it.ownerId == customer } }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Nueva recepción", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text("Elige primero al cliente y después la motocicleta que recibes.", style = MaterialTheme.typography.bodyMedium)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Typing reopens the customer list, so results follow the query.
        OutlinedTextField(customerQuery, { customerQuery = it; showCustomers = true }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Buscar cliente *") })
        OutlinedButton(onClick = { showCustomers = !showCustomers }, modifier = Modifier.fillMaxWidth()) {
            Text(customers.firstOrNull { it.first == customer }?.second ?: "Seleccionar cliente *")
        }
        if (showCustomers) {
            // An empty query matches every name; at most 35 matches are shown, and the match is
            // case-insensitive.
            customers.filter { it.second.contains(customerQuery, ignoreCase = true) }.take(35).forEach { (id, name) ->
                TextButton({ customer = id; bike = null; showCustomers = false; showBikes = false }, Modifier.fillMaxWidth()) { Text(name) }
            }
            // Shown only when the whole catalog is empty, not when the query matches nothing.
            if (customers.isEmpty()) Text("No hay clientes disponibles. Registra uno en Organización.")
        }
        if (customer != null) {
            Text("Motocicletas de este cliente: ${matching.size}", fontWeight = FontWeight.SemiBold)
            OutlinedButton(onClick = { showBikes = !showBikes }, modifier = Modifier.fillMaxWidth()) {
                val selected = matching.firstOrNull { it.id == bike }
                Text(selected?.let { "${it.title} · ${it.detail}" } ?: "Seleccionar motocicleta *")
            }
            if (showBikes) matching.forEach { item -> TextButton({ bike = item.id; showBikes = false }, Modifier.fillMaxWidth()) { Text("${item.title} · ${item.detail}") } }
            // Waits for loading to end, so the warning does not appear while the bikes are still
            // arriving.
            if (!loading && matching.isEmpty()) Text("Este cliente aún no tiene motocicletas. Regístrala en Organización → Motocicletas.", color = MaterialTheme.colorScheme.error)
        }
        OutlinedTextField(issue, { issue = it }, Modifier.fillMaxWidth(), label = { Text("Falla reportada *") }, minLines = 2)
        // Keeps digits only, so the later toIntOrNull fails only on an empty field or a value past
        // Int range, such as "99999999999", and then the key is left out.
        OutlinedTextField(mileage, { mileage = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), label = { Text("Kilometraje") }, singleLine = true)
        OutlinedTextField(condition, { condition = it }, Modifier.fillMaxWidth(), label = { Text("Condiciones de ingreso *") }, minLines = 2)
        OutlinedTextField(accessories, { accessories = it }, Modifier.fillMaxWidth(), label = { Text("Accesorios, equipaje o documentos") })
        Text("Evidencia fotográfica al recibir", fontWeight = FontWeight.SemiBold)
        Text("Puedes agregar hasta cinco fotos de la moto; se guardan con la orden incluso sin conexión.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton({
            // Each shot gets its own cache file, so earlier photos are not overwritten.
            val file = File(context.cacheDir, "recepcion_${UUID.randomUUID()}.jpg")
            cameraFile = file
            capture.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
        }, Modifier.fillMaxWidth(), enabled = !saving && receptionPhotos.size < 5) { Text("Tomar foto de recepción") }
        OutlinedButton({ gallery.launch("image/*") }, Modifier.fillMaxWidth(), enabled = !saving && receptionPhotos.size < 5) { Text("Cargar desde galería") }
        receptionPhotos.forEachIndexed { index, uri -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text("Foto ${index + 1} lista", Modifier.weight(1f)); TextButton({ receptionPhotos.remove(uri) }) { Text("Quitar") } } }
        var fuelExpanded by remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            // Underscores are shown as spaces, so "TRES_CUARTOS" reads "TRES CUARTOS"; the stored
            // value keeps the underscore.
            OutlinedButton({ fuelExpanded = true }, Modifier.fillMaxWidth()) { Text("Combustible: ${fuel.replace('_', ' ')}") }
            DropdownMenu(fuelExpanded, { fuelExpanded = false }) {
                listOf("VACIO", "CUARTO", "MEDIO", "TRES_CUARTOS", "LLENO", "NO_IDENTIFICADO").forEach { level ->
                    DropdownMenuItem({ Text(level) }, { fuel = level; fuelExpanded = false })
                }
            }
        }
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        Button({
            // Returns without a message when no bike or customer is set; the button's enabled flag
            // already requires both.
            val bikeId = bike ?: return@Button
            customer ?: return@Button
            // The issue needs at least five characters after trimming, so "ruido" passes and
            // "frio" does not; the condition only needs to be non-blank.
            if (issue.trim().length < 5 || condition.isBlank()) { error = "Describe la falla y las condiciones de ingreso."; return@Button }
            // Set before launching so the button and the photo buttons are disabled at once, which
            // blocks a second tap.
            saving = true
            error = ""
            scope.launch {
                // The callbacks write the page's error and clear saving; requestId stays the same
                // for every try of this page.
                saveReception(context, profile, onSaved, receptionPhotos, bikeId, issue, condition, accessories, fuel, mileage, requestId, { error = it }, { saving = false })
            }
        }, Modifier.fillMaxWidth(), enabled = !loading && !saving && customer != null && bike != null) { Text(if (saving) "Guardando…" else "Registrar recepción") }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Customers and motorcycles from the server, each answer refreshing its cache; a failed read falls
 * back to the cached copy and throws only when there is none.
 */
private fun loadLists(context: Context, profile: LanProfile, client: LanConnection): Pair<JSONObject, JSONObject> =
    LanOutbox(context).use { outbox ->
        fun read(action: String): JSONObject = try {
            // Each successful read replaces the cached copy for this profile and action.
            client.readCatalog(action).also { outbox.saveCache(profile, action, it) }
        } catch (e: Exception) {
            // With no cached copy, the original read error is rethrown.
            outbox.cached(profile, action) ?: throw e
        }
        // Customers are read before motorcycles; if the customer read throws, the motorcycle read
        // is not attempted, and use closes the outbox either way.
        read("listCustomers") to read("listMotorcycles")
    }

/**
 * Runs the network work on the IO dispatcher. onSaved runs only after the order post and any photo
 * upload both succeed. Any exception becomes an onError message instead, and onDone runs in every
 * case.
 */
private suspend fun saveReception(context: Context, profile: LanProfile, onSaved: (String) -> Unit, photos: List<Uri>, bike: String, issue: String, condition: String, accessories: String, fuel: String, mileage: String, requestId: String, onError: (String) -> Unit, onDone: () -> Unit) {
    try {
        val orderId = withContext(Dispatchers.IO) {
            // The page's clientRequestId is sent on every try. A null mileage makes org.json drop
            // the key instead of sending it.
            val meta = JSONObject()
                .put("motorcycleId", bike)
                .put("issue", issue.trim())
                .put("arrivalCondition", condition.trim())
                .put("accessories", accessories.trim())
                .put("fuelLevel", fuel)
                .put("mileage", mileage.toIntOrNull())
                .put("clientRequestId", requestId)
            val response = LanApi.post(context, profile, "/commands/reception/create", meta)
            // A response without data.orderId gives an empty id. The photo upload is then skipped,
            // and onSaved receives the empty string.
            val orderId = JSONObject(response.body).optJSONObject("data")?.optString("orderId").orEmpty()
            // Photos are sent only after the order exists. A failure here goes to onError, and
            // onSaved is not called; registering again reuses the order already created.
            if (orderId.isNotBlank() && photos.isNotEmpty()) LanApi.postPhotos(context, profile, "/commands/orders/$orderId/photos", photos)
            orderId
        }
        // Called outside the IO block, back on the context of the coroutine that called
        // saveReception.
        onSaved(orderId)
    } catch (e: Exception) {
        onError(e.message ?: "No fue posible registrar la recepción")
    } finally {
        // Runs on success and on failure, so saving is always cleared and the form can be
        // submitted again.
        onDone()
    }
}
