/*
 * Shows Compose dialogs that record a workshop operation or an evidence photo on the phone, to be
 * sent to the LAN server later. LanOperationForm takes its text fields from the action name. It
 * loads a parent catalog (customers or parts) live from the connection, falls back to the outbox
 * cache and adds records still pending on this phone. It then passes every state holder to
 * SubmitAction. LanPhotoForm turns a camera or gallery image into a size-limited Base64 JPEG with
 * jpegPhoto, enqueues it as "addPhoto" and asks LanSyncWorker to sync at once. canPerform gates
 * actions by role, and queueMobile is a shared helper that enqueues and starts a sync.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import com.ralderel.mototaller.lan.LanSyncWorker
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-field character cap. onValueChange cuts longer input with take, so pasted text is truncated
 * silently rather than rejected.
 */
private const val MaxFieldLength = 2500

/**
 * One free-text input of an operation form. key is its entry in the values map, and type only
 * selects the soft keyboard.
 */
private data class FormField(val key: String, val label: String, val type: KeyboardType = KeyboardType.Text)

/**
 * Gives each action its text fields in display order. A trailing * marks a field as required to
 * the user, but nothing here enforces it. Actions not listed, such as setOrderStatus and addPhoto,
 * get an empty list, so their input comes only from the choice buttons or the separate photo form.
 */
private fun definitions(action: String): List<FormField> = when (action) {
    "addOrder" -> listOf(
        FormField("description", "Falla o solicitud del cliente *"),
        FormField("mileage", "Kilometraje (opcional)", KeyboardType.Number),
        FormField("conditionNotes", "Condiciones y daños visibles al recibir *"),
        FormField("accessories", "Accesorios y objetos entregados"),
        FormField("keysReceived", "Llaves recibidas")
    )
    "addOrderNote" -> listOf(FormField("note", "Nota de diagnóstico, trabajo u observación *"))
    "addLabor" -> listOf(
        FormField("description", "Trabajo realizado *"),
        FormField("amount", "Costo mano de obra ($ MXN)", KeyboardType.Decimal)
    )
    "usePart" -> listOf(FormField("quantity", "Cantidad usada", KeyboardType.Number))
    "addPayment" -> listOf(FormField("amount", "Importe del pago ($ MXN)", KeyboardType.Decimal))
    "addCustomer" -> listOf(
        FormField("name", "Nombre del cliente *"),
        FormField("phone", "Teléfono", KeyboardType.Phone)
    )
    "addMotorcycle" -> listOf(
        FormField("brand", "Marca *"),
        FormField("model", "Modelo *"),
        FormField("plate", "Placa")
    )
    "addPart" -> listOf(
        FormField("name", "Nombre de refacción *"),
        FormField("sku", "Código / SKU"),
        FormField("stock", "Existencias iniciales", KeyboardType.Number),
        FormField("price", "Precio de venta ($ MXN)", KeyboardType.Decimal)
    )
    "authorizeRepair" -> listOf(
        FormField("authorizedBy", "Persona que autoriza *"),
        FormField("authorizationNotes", "Alcance y referencia de la autorización")
    )
    "completeDelivery" -> listOf(
        FormField("deliveredTo", "Nombre de quien recibe la moto *"),
        FormField("deliveryNotes", "Estado, accesorios y llaves al salir")
    )
    else -> emptyList()
}

/**
 * The role is upper-cased first, so "mechanic" and "MECHANIC" match, but action names are compared
 * exactly. ADMIN may do anything and any unlisted role nothing. Example: canPerform("Mechanic",
 * "addPayment") looks up the MECHANIC set, finds no addPayment and returns false.
 */
fun canPerform(role: String, action: String): Boolean = when (role.uppercase()) {
    "ADMIN" -> true
    "RECEPTIONIST" -> action in setOf(
        "addCustomer",
        "addMotorcycle",
        "addOrder",
        "setOrderStatus",
        "addPhoto",
        "authorizeRepair",
        "completeDelivery"
    )
    "MECHANIC" -> action in setOf("setOrderStatus", "addOrderNote", "usePart", "addLabor", "addPhoto")
    "EMPLOYEE" -> action in setOf(
        "addCustomer",
        "addMotorcycle",
        "addOrder",
        "addOrderNote",
        "addPhoto"
    )
    else -> false
}

/**
 * Single dialog for every queued operation; the action name decides the title, the parent picker,
 * the choice buttons and the text fields. fixedOrderId, expectedOrderStatus and onQueued are not
 * used by the dialog body and are passed unchanged to SubmitAction.
 */
@Composable
fun LanOperationForm(
    profile: LanProfile,
    client: LanConnection,
    action: String,
    fixedOrderId: String? = null,
    expectedOrderStatus: String? = null,
    onClose: () -> Unit,
    onQueued: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed by action, so a different action starts with an empty map. The other remembered states
    // below have no key and keep their values while this composable stays in place.
    val values = remember(action) { mutableStateMapOf<String, String>() }
    // The MutableState holders are kept as objects, not only as delegates, because SubmitAction
    // receives the holders themselves to read and change submitting, error, parent and the
    // choices.
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Catalog command for actions that need a parent record. It is null for every other action,
    // and then no picker is drawn and the first LaunchedEffect returns at once.
    val parentKind = target(action)
    val parentPicker = parentKind != null
    val parentState = remember { mutableStateOf<ParentOption?>(null) }
    var parent by parentState
    var options by remember { mutableStateOf<List<ParentOption>>(emptyList()) }
    var motorcycles by remember { mutableStateOf<List<ParentOption>>(emptyList()) }
    val selectedMotoState = remember { mutableStateOf<ParentOption?>(null) }
    var selectedMoto by selectedMotoState
    var motoLoading by remember { mutableStateOf(false) }
    var motoPicker by remember { mutableStateOf(false) }
    val loadingParentState = remember { mutableStateOf(false) }
    var loadingParent by loadingParentState
    var parentQuery by remember { mutableStateOf("") }
    var picker by remember { mutableStateOf(false) }
    // Initial choices; each must be one of the options offered by its LanStringChoice below, or
    // the button shows a value the menu cannot pick again.
    val statusState = remember { mutableStateOf("RECIBIDA") }
    var status by statusState
    val noteKindState = remember { mutableStateOf("OBSERVACION") }
    var noteKind by noteKindState
    val authChannelState = remember { mutableStateOf("PRESENCIAL") }
    var authChannel by authChannelState
    val fuelState = remember { mutableStateOf("NO_IDENTIFICADO") }
    var fuel by fuelState
    val paymentState = remember { mutableStateOf("EFECTIVO") }
    var payment by paymentState
    // Keys drawn as multi-line inputs with at least two lines; all other fields are single-line.
    val multiline = setOf(
        "description",
        "note",
        "conditionNotes",
        "accessories",
        "keysReceived",
        "authorizationNotes",
        "deliveryNotes"
    )

    // Loads the parent catalog once per action. A failing live read is swallowed by runCatching
    // and the cached copy is used instead. A successful read refreshes the cache first, so a later
    // offline open sees the same data. withLocalPending then adds records queued on this phone but
    // not yet synced. The finally block closes the outbox and clears the loading flag in every
    // case.
    LaunchedEffect(action) {
        val kind = parentKind ?: return@LaunchedEffect
        loadingParent = true
        val outbox = LanOutbox(context)
        try {
            val fresh = runCatching { client.readCatalog(kind) }.getOrNull()
            if (fresh != null) outbox.saveCache(profile, kind, fresh)
            val catalog = outbox.withLocalPending(profile, kind, fresh ?: outbox.cached(profile, kind))
            // choices reduces the catalog JSON to picker entries, dropping items without an id.
            options = choices(action, catalog)
        } finally {
            outbox.close()
            loadingParent = false
        }
    }

    // Reruns whenever the chosen customer changes during "addOrder". It first clears the list and
    // the selection, so a motorcycle of the previous customer cannot stay selected. It uses the
    // same live, cache and pending chain, then keeps only motorcycles whose customerId equals the
    // customer's id. Example: plate "ABC12" and year "2020" give the subtitle "ABC12 - 2020", and
    // a blank year gives just "ABC12".
    LaunchedEffect(action, parent?.id) {
        if (action == "addOrder") {
            motorcycles = emptyList(); selectedMoto = null
            val owner = parent?.id
            if (!owner.isNullOrBlank()) {
                motoLoading = true
                val outbox = LanOutbox(context)
                try {
                    val fresh = runCatching { client.readCatalog("listMotorcycles") }.getOrNull()
                    if (fresh != null) outbox.saveCache(profile, "listMotorcycles", fresh)
                    val catalog = outbox.withLocalPending(profile, "listMotorcycles", fresh ?: outbox.cached(profile, "listMotorcycles"))
                    val list = catalog.optJSONArray("motorcycles") ?: JSONArray()
                    val result = mutableListOf<ParentOption>()
                    for (index in 0 until list.length()) {
                        val item = list.optJSONObject(index) ?: continue
                        // optString yields "" for a missing customerId, and owner is known to be
                        // non-blank, so such records never match.
                        if (item.optString("customerId") != owner) continue
                        val id = item.optString("id")
                        result += ParentOption(
                            id,
                            "${item.optString("brand")} ${item.optString("model")}".trim(),
                            listOf(item.optString("plate"), item.optString("year")).filter { it.isNotBlank() }.joinToString(" - ")
                        )
                    }
                    motorcycles = result
                } finally { outbox.close(); motoLoading = false }
            }
        }
    }

    // Outside taps and back are ignored while a submit is running, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!submitting) onClose() },
        title = { Text(label(action)) },
        text = {
            Column(
                Modifier.heightIn(max = 510.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text("Se guarda primero en este celular. Si no hay Wi-Fi, quedará pendiente hasta reconectarse.", style = MaterialTheme.typography.bodySmall)
                if (parentPicker) {
                    // The toggle is disabled while the catalog loads, so the list cannot open
                    // half-filled.
                    OutlinedButton(
                        onClick = { picker = !picker },
                        enabled = !submitting && !loadingParent,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (loadingParent) "Cargando…" else "${parentName(action)}: ${parent?.label ?: "seleccionar obligatorio"}") }
                    if (picker) {
                        OutlinedTextField(
                            value = parentQuery,
                            onValueChange = { parentQuery = it },
                            label = { Text("Buscar") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Case-insensitive match on label or subtitle, so customers can be found
                        // by phone and parts by stock text. At most 25 rows are shown, even for a
                        // blank query, and the list is recomputed only when the options or the
                        // query change.
                        val filtered = remember(options, parentQuery) {
                            options.filter {
                                parentQuery.isBlank() || it.label.contains(parentQuery, true) || it.subtitle.contains(parentQuery, true)
                            }.take(25)
                        }
                        filtered.forEach { option ->
                            TextButton(
                                onClick = { parent = option; picker = false },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Column(Modifier.fillMaxWidth()) {
                                    Text(option.label)
                                    if (option.subtitle.isNotBlank()) {
                                        Text(option.subtitle, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                        // Also shown when the catalog has entries but none matches the query.
                        if (filtered.isEmpty()) Text("No hay registros. Consulta este catálogo cuando tengas conexión.")
                    }
                }
                // The motorcycle picker only appears once a customer is chosen, because the list
                // is filtered by that customer's id.
                if (action == "addOrder" && parent != null) {
                    OutlinedButton(onClick = { motoPicker = !motoPicker }, enabled = !submitting && !motoLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(if (motoLoading) "Buscando motocicletas…" else "Motocicleta: ${selectedMoto?.label ?: "seleccionar"}")
                    }
                    if (motoPicker) motorcycles.forEach { item ->
                        TextButton(onClick = { selectedMoto = item; motoPicker = false }, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.fillMaxWidth()) { Text(item.label); if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                    if (!motoLoading && motorcycles.isEmpty()) Text("Este cliente no tiene motocicletas registradas. Agrega una en Organización > Motocicletas.", style = MaterialTheme.typography.bodySmall)
                }
                if (action == "addOrderNote") {
                    LanStringChoice("Tipo de nota", listOf("DIAGNOSTICO", "TRABAJO", "OBSERVACION"), noteKind) { noteKind = it }
                }
                if (action == "setOrderStatus") {
                    LanStringChoice("Nuevo estado", listOf("RECIBIDA", "DIAGNOSTICO", "EN_REPARACION", "LISTA", "CANCELADA"), status) { status = it }
                }
                if (action == "addOrder") {
                    LanStringChoice("Combustible", listOf("VACIO", "CUARTO", "MEDIO", "TRES_CUARTOS", "LLENO", "NO_IDENTIFICADO"), fuel) { fuel = it }
                }
                if (action == "authorizeRepair") {
                    LanStringChoice("Medio de autorización", listOf("PRESENCIAL", "TELEFONO", "WHATSAPP", "OTRO"), authChannel) { authChannel = it }
                }
                if (action == "addPayment") {
                    LanStringChoice("Forma de pago", listOf("EFECTIVO", "TARJETA", "TRANSFERENCIA"), payment) { payment = it }
                }
                // orEmpty makes untouched fields show blank; a key enters the map only after the
                // first edit.
                definitions(action).forEach { field ->
                    val value = values[field.key].orEmpty()
                    OutlinedTextField(
                        value = value,
                        onValueChange = { values[field.key] = it.take(MaxFieldLength) },
                        label = { Text(field.label) },
                        enabled = !submitting,
                        singleLine = field.key !in multiline,
                        minLines = if (field.key in multiline) 2 else 1,
                        keyboardOptions = KeyboardOptions(keyboardType = field.type),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Shows the message that SubmitAction writes into errorState.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                if (submitting) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            SubmitAction(parentKind, action, fixedOrderId, scope, values, expectedOrderStatus, context, profile, onQueued,
                submittingState, loadingParentState, parentState, selectedMotoState, errorState,
                fuelState, noteKindState, statusState, authChannelState, paymentState)
        },
        dismissButton = { TextButton(enabled = !submitting, onClick = onClose) { Text("Cancelar") } }
    )
}

/**
 * Dropdown for a fixed set of codes. Underscores become spaces only in the visible text, and
 * onSelect receives the raw code. Example: "EN_REPARACION" is shown as "EN REPARACION" but stored
 * with the underscore.
 */
@Composable
private fun LanStringChoice(title: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Text("$title: ${selected.replace('_', ' ')}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.replace('_', ' ')) },
                    onClick = { onSelect(option); expanded = false }
                )
            }
        }
    }
}

/**
 * Picks the array for the action's catalog: customers, motorcycles, or "partsList" for any other
 * kind. Items with a blank or missing id are dropped. The subtitle is the phone for customer
 * parents and the stock otherwise. Example: a part {"id":"p1","name":"Filtro","stock":4} becomes
 * ParentOption("p1", "Filtro", "Existencias: 4").
 */
private fun choices(action: String, catalog: JSONObject): List<ParentOption> {
    val kind = target(action) ?: return emptyList()
    val key = when (kind) {
        "listCustomers" -> "customers"
        "listMotorcycles" -> "motorcycles"
        else -> "partsList"
    }
    val list = catalog.optJSONArray(key) ?: JSONArray()
    return (0 until list.length()).mapNotNull { index ->
        val item = list.optJSONObject(index) ?: return@mapNotNull null
        val id = item.optString("id")
        if (id.isBlank()) null
        else ParentOption(
            id,
            item.optString("name"),
            when (action) {
                "addMotorcycle", "addOrder" -> item.optString("phone")
                else -> "Existencias: ${item.optString("stock")}"
            }
        )
    }
}

/**
 * Converts a typed amount to integer cents. A comma is read as the decimal point, so "12,5" gives
 * 12.5 and then 1250. Values from 0 to 10,000,000 inclusive are allowed. longValueExact throws
 * ArithmeticException, not the Spanish IllegalArgumentException, when more than two significant
 * decimals remain: "1.005" gives 100.5, which throws, while "1.000" gives 100.
 */
internal fun cents(amount: String): Long {
    val decimal = amount.trim().replace(",", ".").toBigDecimalOrNull()
        ?: throw IllegalArgumentException("Escribe un importe válido.")
    if (decimal < BigDecimal.ZERO || decimal > BigDecimal("10000000"))
        throw IllegalArgumentException("Importe fuera de rango.")
    return decimal.multiply(BigDecimal(100)).longValueExact()
}

/**
 * Enqueues on the IO dispatcher and closes the outbox through use. It then triggers the sync
 * worker on the caller's dispatcher and returns the id that enqueue produced.
 */
suspend fun queueMobile(context: Context, profile: LanProfile, action: String, body: JSONObject): String {
    val id = withContext(Dispatchers.IO) { LanOutbox(context).use { it.enqueue(profile, action, body) } }
    LanSyncWorker.now(context)
    return id
}

/**
 * Dialog title per action; unknown actions get the generic "Operación".
 */
internal fun label(action: String) = when (action) {
    "addOrder" -> "Recepción / nueva orden"
    "addOrderNote" -> "Agregar nota"
    "setOrderStatus" -> "Cambiar estado"
    "usePart" -> "Utilizar refacción"
    "addLabor" -> "Registrar mano de obra"
    "addPhoto" -> "Fotografía de evidencia"
    "addCustomer" -> "Nuevo cliente"
    "addMotorcycle" -> "Nueva motocicleta"
    "addPart" -> "Registrar refacción"
    "addPayment" -> "Registrar pago"
    "authorizeRepair" -> "Autorizar reparación"
    "completeDelivery" -> "Entregar motocicleta"
    else -> "Operación"
}

/**
 * Catalog needed before the action can be filled. "addOrder" and "addMotorcycle" both pick a
 * customer, and "usePart" picks a part.
 */
private fun target(action: String) = when (action) {
    "addOrder" -> "listCustomers"
    "usePart" -> "listParts"
    "addMotorcycle" -> "listCustomers"
    else -> null
}

/**
 * Button prefix for the parent picker; the empty fallback is never drawn, because the picker
 * exists only when target is non-null.
 */
private fun parentName(action: String) = when(action){"addOrder"->"Cliente";"usePart"->"Refacción";"addMotorcycle"->"Propietario";else->""}

/**
 * Photo capture dialog for one order. The user takes a camera shot into a temporary cache file or
 * picks a gallery image, adds a category and an optional note, then saves. Saving encodes the
 * image and enqueues an "addPhoto" request. The temporary file is deleted after each save attempt.
 */
@Composable
fun LanPhotoForm(profile: LanProfile, orderId: String, onClose: () -> Unit, onQueued: (String) -> Unit) {
    val scope = rememberCoroutineScope(); val context = LocalContext.current
    var uri by remember { mutableStateOf<Uri?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    var category by remember { mutableStateOf("RECEPCION") }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // uri is already set before the camera starts. A cancelled or failed shot clears it, so the
    // save button turns off again.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (!it) uri = null }
    // A cancelled gallery pick returns null and keeps the previous selection.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) uri = it }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text("Agregar fotografía") },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Las fotografías se asocian con esta orden y pueden capturarse sin internet.", style = MaterialTheme.typography.bodySmall)
                LanStringChoice("Categoría", listOf("RECEPCION", "DIAGNOSTICO", "REPARACION", "ENTREGA", "LLAVES", "REFACCIONES"), category) { category = it }
                OutlinedTextField(note, { note = it.take(250) }, label = { Text("Nota (opcional)") }, enabled = !busy, modifier = Modifier.fillMaxWidth())
                // Creates a uniquely named file in the cache directory and shares it through
                // FileProvider, whose authority must match the provider the app declares. uri is
                // set before launching, so the camera writes straight into it.
                OutlinedButton(onClick = {
                    val created = File(context.cacheDir, "foto_taller_${UUID.randomUUID()}.jpg")
                    file = created
                    uri = FileProvider.getUriForFile(context, "${context.packageName}.files", created)
                    camera.launch(uri!!)
                }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Tomar fotografía") }
                OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Elegir de la galería") }
                Text(if (uri == null) "Falta elegir una fotografía." else "Fotografía seleccionada")
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && uri != null, onClick = {
                val selected = uri ?: return@TextButton
                busy = true; error = ""
                scope.launch {
                    // Encoding and enqueueing run on IO. Sync and onQueued happen only after
                    // enqueue returns an id. Any exception's message is shown to the user. In
                    // every case, finally deletes the camera file and re-enables the dialog.
                    try {
                        val id = withContext(Dispatchers.IO) {
                            // Must run before finally deletes the file, because jpegPhoto reads
                            // the image through the uri.
                            val encoded = jpegPhoto(context, selected)
                            LanOutbox(context).use { outbox ->
                                outbox.enqueue(profile, "addPhoto", JSONObject().put("orderId", orderId).put("category", category).put("note", note.trim()).put("photoBase64", encoded))
                            }
                        }
                        LanSyncWorker.now(context); onQueued(id)
                    } catch (cause: Exception) { error = cause.message.orEmpty() } finally { file?.delete(); file = null; busy = false }
                }
            }) { Text("Guardar en este celular") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onClose) { Text("Cancelar") } }
    )
}

/**
 * Opens the uri three times: for bounds only, for a subsampled decode and for EXIF. The sample
 * size doubles until the longest side divided by it is at most 1900. Example: a 4000x3000 photo
 * tries 4000, then 2000, then 1000, so the scale is 4 and the decoded bitmap is about 1000x750.
 */
private fun jpegPhoto(context: Context, source: Uri): String {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
    // A failed bounds decode leaves the sizes at -1, which is caught here before the loop.
    if (bounds.outWidth < 1 || bounds.outHeight < 1) throw IllegalArgumentException("No se pudo leer la fotografía")
    var scale = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / scale > 1_900) scale *= 2
    val decoded = context.contentResolver.openInputStream(source).use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = scale })
    } ?: throw IllegalArgumentException("Imagen no disponible")
    // EXIF orientation is read only from API 24, where the stream constructor exists. Any failure,
    // including a null stream hitting !!, gives 0. Mirrored or transposed orientations are also
    // treated as 0.
    val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) runCatching {
        when (context.contentResolver.openInputStream(source).use {
            ExifInterface(it!!).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }.getOrDefault(0f) else 0f
    // The rotated copy has width and height swapped for 90 and 270 degrees, so the limit below
    // uses the rotated sides.
    val oriented = if (rotation != 0f) Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation) }, true) else decoded
    val maxSide = 1_600
    // Shrinks only when the longest side exceeds 1600. Example: 1900x1425 gives a ratio of about
    // 0.842 and so about 1600x1200, while the 1000x750 above stays as it is.
    val ratio = minOf(1f, maxSide.toFloat() / maxOf(oriented.width, oriented.height))
    val scaled = if (ratio < 1f) Bitmap.createScaledBitmap(oriented, (oriented.width * ratio).toInt().coerceAtLeast(1), (oriented.height * ratio).toInt().coerceAtLeast(1), true) else oriented
    val bytes = ByteArrayOutputStream()
    // Compresses at quality 85, 75, 65, 55, 45 and 35 at most. It stops at the first result of
    // 2,300,000 bytes or less; after 35 the quality is 25, which ends the loop.
    var quality = 85
    // Baja la calidad por pasos hasta que el JPEG quede bajo el límite o llegue al mínimo.
    do { bytes.reset(); scaled.compress(Bitmap.CompressFormat.JPEG, quality, bytes); quality -= 10 } while (bytes.size() > 2_300_000 && quality >= 35)
    // Identity checks prevent recycling one bitmap twice when no rotation or scaling made a new
    // one.
    if (scaled !== oriented) scaled.recycle()
    if (oriented !== decoded) oriented.recycle()
    decoded.recycle()
    // A hard limit above the 2,300,000-byte target, so a result at quality 35 between the two
    // values is still accepted; Base64 then grows it by about a third.
    if (bytes.size() > 2_500_000) throw IllegalArgumentException("La fotografía excede el tamaño permitido.")
    // NO_WRAP leaves out line breaks, so the string fits into the JSON body as one value.
    return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
}
