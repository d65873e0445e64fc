/*
 * Runs the phone's main screen for a LAN-linked profile. One composable keeps navigation as plain
 * state (a screen action string, a selected order, an open form name and a photo flag) and swaps
 * pages and overlays from those values. Background effects ping the server every 15 seconds and
 * read the pending count from LanOutbox. Saving, syncing or reloading increments a shared refresh
 * counter, which restarts those effects and is passed down to child lists. LanModuleList loads a
 * catalog from the server and caches it, falls back to that cache when the call fails, merges
 * captures not yet sent, then filters rows by a search box. itemsOf and money shape the JSON and
 * amounts for display.
 */
package com.ralderel.mototaller.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Button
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.auth.LanConnection
import com.ralderel.mototaller.auth.LanProfile
import com.ralderel.mototaller.lan.LanOutbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Menu entries keyed by action. titleOf uses them for page titles, and the organization page
 * filters them to the four catalog lists it links to.
 */
private val allMenus = listOf(
    MenuEntry("Clientes", "listCustomers", "Expedientes y nuevas altas"),
    MenuEntry("Motocicletas", "listMotorcycles", "Vehículos, placas y propietarios"),
    MenuEntry("Recepciones y órdenes", "listOrders", "Recepción, diagnósticos y reparaciones"),
    MenuEntry("Refacciones", "listParts", "Inventario y existencias"),
    MenuEntry("Evidencias", "listPhotos", "Fotografías de recepción, partes y entrega"),
    MenuEntry("Pendientes de sincronizar", "outbox", "Operaciones capturadas sin Wi-Fi"),
)

/**
 * organization and settings get fixed titles because they are not in allMenus. Any other action
 * missing from allMenus, such as "reception", is shown as its raw action string.
 */
private fun titleOf(action: String) = when (action) {
    "organization" -> "Organización"
    "settings" -> "Configuración"
    else -> allMenus.firstOrNull { it.action == action }?.title ?: action
}

/**
 * Top-level screen for a signed-in profile. onLogout and onCheckUpdates are only invoked from the
 * settings page.
 */
@Composable
fun LanHome(profile: LanProfile, onLogout: () -> Unit, onCheckUpdates: () -> Unit) {
    val ctx = LocalContext.current
    // Remembered per context, so recompositions reuse the same connection object instead of
    // building a new one each frame.
    val client = remember(ctx) { LanConnection(ctx) }
    val scope = rememberCoroutineScope()
    // null means the home page. Any other value is an action string that picks the page in the
    // when block below.
    var screen by remember { mutableStateOf<String?>(null) }
    // When set, the order details page replaces the current list, and the title changes to the
    // order record.
    var order by remember { mutableStateOf<JSONObject?>(null) }
    // Bumping this counter restarts both LaunchedEffects, recomputes pending, and is passed to
    // child pages so they reload too.
    var refresh by remember { mutableIntStateOf(0) }
    // Name of the operation shown in LanOperationForm. null hides the form.
    var form by remember { mutableStateOf<String?>(null) }
    var photo by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var syncing by remember { mutableStateOf(false) }
    // Three states: null until the first ping returns, then true or false. Keyed by profile, so
    // switching profile shows "checking" again.
    var online by remember(profile) { mutableStateOf<Boolean?>(null) }
    // Filled from readyOrders only while the home page is shown.
    var ready by remember(profile) { mutableStateOf<List<JSONObject>>(emptyList()) }

    // Sends the queued operations; ignored while a previous sync is still running.
    fun synchronize() {
        // A second tap while a sync is running returns here without launching another coroutine.
        if (syncing) return
        syncing = true
        scope.launch {
            // The sync result string replaces any earlier status message at the bottom of the
            // screen.
            message = LanOutbox.sync(ctx, client)
            syncing = false
            // Incremented after the sync so the pending count and any open list reload with the
            // new outbox state.
            refresh++
        }
    }

    // Checks the server every 15 seconds while the screen is shown.
    LaunchedEffect(profile, refresh) {
        // The loop ends when the effect's keys change or the composable leaves. A refresh bump
        // therefore restarts it with an immediate ping instead of waiting out the 15 seconds.
        while (isActive) {
            // ping runs on the IO dispatcher so the network call stays off the main thread.
            online = withContext(Dispatchers.IO) { client.ping() }
            delay(15_000)
        }
    }
    LaunchedEffect(profile, refresh, screen) {
        // Only reloads while on the home page. Other screens keep the last list.
        if (screen == null) ready = withContext(Dispatchers.IO) { client.readyOrders(profile) }
    }
    // Recounted whenever refresh, screen or form changes. The outbox is opened and closed by use
    // on each recount.
    val pending = remember(refresh, screen, form) {
        LanOutbox(ctx).use { it.count(profile) }
    }
    // Enabled only when there is something to close. Layers close in order: photo overlay, then
    // form, then order details, then the screen's parent. For example, listParts goes back to
    // organization, and organization goes back to home.
    BackHandler(enabled = screen != null || order != null || form != null || photo) {
        when {
            photo -> photo = false
            form != null -> form = null
            order != null -> order = null
            // The outbox page is reached from settings, so back returns there.
            screen == "outbox" -> screen = "settings"
            screen in setOf("listCustomers", "listMotorcycles", "listParts", "listPhotos") -> screen = "organization"
            else -> screen = null
        }
    }

    // Outer column holds the header, the active page and the status message. Pages use weight(1f)
    // so the message stays below them.
    Column(Modifier.fillMaxSize().padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Centro de Servicio ZRQ", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)
        Text("Rol: ${profile.role.uppercase()}", style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(when (online) {
            true -> "● Conectado al servidor"
            false -> "● Sin conexión con el servidor"
            null -> "● Verificando conexión…"
        }, style = MaterialTheme.typography.bodySmall,
            color = if (online == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        if (screen == null) {
            Text("Inicio", style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(9.dp))
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text("Dispositivos conectados", fontWeight = FontWeight.SemiBold)
                    Text("Equipo Windows: ${
                        when (online) { true -> "Disponible"; false -> "Sin respuesta"; null -> "Comprobando" }
                    }", style = MaterialTheme.typography.bodyMedium)
                    Text("Dirección: ${profile.server}", style = MaterialTheme.typography.bodySmall)
                    Text("Este celular: vinculado como ${profile.role.uppercase()}", style = MaterialTheme.typography.bodySmall)
                    Text(
                        if (pending == 0) "Sin movimientos pendientes" else "$pending movimientos pendientes de enviar",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Shortcut to settings, shown only when there are unsent operations.
                    if (pending > 0) TextButton({ screen = "settings" }) { Text("Pendientes de sincronizar") }
                }
            }
            Spacer(Modifier.height(9.dp))
            // Home menu. Each card sets screen to its action, and the action also serves as the
            // list key.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(11.dp)) {
                items(listOf(
                    MenuEntry("Recepción", "reception", "Registrar el ingreso de una motocicleta"),
                    MenuEntry("Órdenes de reparación", "listOrders", "Consultar y dar seguimiento a las órdenes"),
                    MenuEntry("Organización", "organization", "Clientes, motocicletas, refacciones y evidencias"),
                    MenuEntry("Configuración", "settings", "Actualización, sesión y sincronización"),
                ), key = { it.action }) { item ->
                    ElevatedCard({ screen = item.action }, Modifier.fillMaxWidth()) {
                        Text(item.title, Modifier.padding(14.dp), fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        } else {
            // Header for every page other than home.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                // screen is non-null in this branch.
                Text(if (order == null) titleOf(screen!!) else "Expediente de orden",
                    Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
                // Mirrors the screen part of BackHandler: it clears a selected order first,
                // otherwise it moves to the parent screen. It does not close the form or photo
                // overlays.
                TextButton({
                    if (order != null) order = null
                    else screen = when (screen) {
                        "listParts", "listPhotos", "listCustomers", "listMotorcycles" -> "organization"
                        "outbox" -> "settings"
                        else -> null
                    }
                }) { Text("Volver") }
            }
            // Pages chosen by action. listOrders, listCustomers, listMotorcycles and listParts
            // fall to the final branch. That branch shows order details when an order is selected,
            // otherwise LanModuleList, whose click sets order.
            when (screen) {
                "reception" -> LanReceptionPage(profile, client, {
                    // After a reception is saved, the user is moved to the orders list and refresh
                    // is bumped so the new capture appears.
                    message = "Recepción guardada. Se sincronizará con Windows."
                    screen = "listOrders"; refresh++
                }, Modifier.weight(1f))
                "organization" -> {
                    Text("Altas desde el celular", style = MaterialTheme.typography.titleMedium)
                    Text("Se guardan en el celular y luego se sincronizan con Windows.",
                        style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // Each button appears only if the role may perform that operation. The
                        // button opens LanOperationForm through form.
                        if (canPerform(profile.role, "addCustomer")) {
                            Button({ form = "addCustomer" }, Modifier.weight(1f)) { Text("Nuevo cliente") }
                        }
                        if (canPerform(profile.role, "addMotorcycle")) {
                            Button({ form = "addMotorcycle" }, Modifier.weight(1f)) { Text("Nueva motocicleta") }
                        }
                    }
                    // The warning appears only when neither add operation is allowed, that is,
                    // when the row above is empty.
                    if (!canPerform(profile.role, "addCustomer") && !canPerform(profile.role, "addMotorcycle"))
                        Text("Este usuario no tiene permisos para dar altas. Revísalos en ZRQ Windows.",
                            color = MaterialTheme.colorScheme.error)
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(allMenus.filter { it.action in setOf("listCustomers", "listMotorcycles", "listParts", "listPhotos") },
                            key = { it.action }) { item ->
                            ElevatedCard({ screen = item.action }, Modifier.fillMaxWidth()) {
                                Text(item.title, Modifier.padding(14.dp), fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                "settings" -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ElevatedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                if (pending == 0) "Sin movimientos pendientes" else "$pending movimientos pendientes de enviar",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // Disabled while syncing. synchronize also guards against running
                            // twice.
                            OutlinedButton({ synchronize() }, Modifier.fillMaxWidth(), !syncing) {
                                Text(if (syncing) "Sincronizando…" else "Enviar información pendiente")
                            }
                            TextButton({ screen = "outbox" }) { Text("Pendientes de sincronizar") }
                        }
                    }
                    OutlinedButton(onCheckUpdates, Modifier.fillMaxWidth()) { Text("Buscar actualizaciones") }
                    OutlinedButton(onLogout, Modifier.fillMaxWidth()) { Text("Cerrar sesión") }
                }
                "listPhotos" -> LanEvidenceGallery(profile, client, refresh, Modifier.weight(1f))
                "outbox" -> LanPendingScreen(profile, client, refresh, { refresh++ },
                    { synchronize() },
                    Modifier.weight(1f))
                else -> if (order != null) LanOrderDetails(profile, client, order!!, refresh, { form = it },
                    { photo = true }, Modifier.weight(1f))
                else LanModuleList(profile, client, screen!!, refresh, { order = it }, { form = it },
                    Modifier.weight(1f))
            }
        }
        // The message stays until another action replaces it.
        if (message.isNotBlank()) Spacer(Modifier.height(5.dp))
        if (message.isNotBlank())
            Text(message, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }

    // Overlay drawn outside the column. It receives the selected order's id and status, or null
    // for both when no order is selected. Saving clears the form and bumps refresh.
    if (form != null) LanOperationForm(profile, client, form!!, order?.optString("id"),
        order?.optString("status"), { form = null }, {
            message = "Registro guardado. Se enviará cuando haya conexión al taller."
            form = null; refresh++ })
    // The photo form opens only when an order is selected, because it needs that order's id.
    if (photo && order != null) LanPhotoForm(profile, order!!.optString("id"), { photo = false }, {
        message = "Fotografía guardada en el celular y lista para sincronizar."
        photo = false; refresh++ })
}

/**
 * Generic catalog list for one action, with offline fallback, search, and an add button where the
 * role allows it.
 */
@Composable private fun LanModuleList(profile: LanProfile, client: LanConnection, action: String, refresh: Int,
    onOrder: (JSONObject) -> Unit, onForm: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // All local state is keyed by action, so switching lists clears rows, the query and the
    // offline flag.
    var rows by remember(action) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var query by remember(action) { mutableStateOf("") }
    var loading by remember(action) { mutableStateOf(false) }
    var offline by remember(action) { mutableStateOf(false) }
    // Local counter for the Actualizar button. It triggers a reload without touching the parent's
    // refresh.
    var reload by remember(action) { mutableIntStateOf(0) }
    LaunchedEffect(action, refresh, reload) {
        loading = true
        offline = false
        // A fresh outbox is opened for each load and closed in finally, whether the load succeeds
        // or fails.
        val outbox = LanOutbox(context)
        try {
            // Falls back to the last cached copy when the server cannot be reached.
            val remote = try {
                // A successful read is saved as this profile's cache for the action before it is
                // used.
                client.readCatalog(action).also { outbox.saveCache(profile, action, it) }
            } catch (e: Exception) {
                // Any exception from the read marks the list offline and uses the last cached copy
                // instead.
                offline = true
                outbox.cached(profile, action)
            }
            // Pending local captures are merged into the remote or cached result first, so offline
            // entries show up alongside server rows.
            rows = itemsOf(outbox.withLocalPending(profile, action, remote), action)
        }
        finally { loading = false; outbox.close() }
    }
    // Maps each list to its add operation. Lists without one, such as listPhotos, get no add
    // button.
    val entryAction = when (action) {
        "listParts" -> "addPart"
        "listOrders" -> "addOrder"
        "listCustomers" -> "addCustomer"
        "listMotorcycles" -> "addMotorcycle"
        else -> null
    }
    Column(modifier, verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        if (offline) {
            Text("Sin conexión con Windows. Mostrando última consulta y capturas pendientes.",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Requires both an add operation and permission for it. Otherwise only Actualizar
            // shows.
            if (entryAction != null && canPerform(profile.role, entryAction))
                Button({ onForm(entryAction) }, Modifier.weight(1f)) {
                    // listParts is the only mapped action left, so it takes the else label.
                    Text(when (action) {
                        "listOrders" -> "Nueva recepción"
                        "listCustomers" -> "Nuevo cliente"
                        "listMotorcycles" -> "Nueva motocicleta"
                        else -> "Nueva refacción"
                    })
                }
            OutlinedButton({ reload++ }, enabled = !loading) { Text("Actualizar") }
        }
        Spacer(Modifier.height(7.dp))
        OutlinedTextField(query, { query = it }, label = { Text("Buscar") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(7.dp))
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The search checks the whole JSON text case-insensitively, including key names. For
        // example, typing "status" matches every order row.
        val visible = rows.filter { query.isBlank() || it.toString().contains(query, true) }
        // Counts only the rows that pass the search filter.
        Text("${visible.size} registros${if (offline) " · copia local" else ""}",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(5.dp))
        // Checks rows rather than visible, so a search with no matches shows "0 registros" but no
        // empty-state text.
        if (rows.isEmpty() && !loading) Text(
            if (offline) "Sin copia disponible. Conéctate una vez al Wi-Fi del taller." else "Todavía no hay registros en este apartado."
        )
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The key joins id and action, so ids must be distinct within one list. Only order
            // rows are clickable; other lists show the raw JSON.
            items(visible, key = { it.optString("id") + action }) { item ->
                Text(
                    if (action == "listOrders") "${item.optString("folio")} · ${item.optString("status")}\n" +
                        "${item.optString("customerName")} | ${item.optString("motorcycle")}\n" +
                        "Saldo ${money(item.optLong("balanceCents"))}"
                    else item.toString(),
                    Modifier.fillMaxWidth().clickable(enabled = action == "listOrders") { onOrder(item) }
                )
            }
        }
    }
}

/**
 * Picks the JSON array name for an action, with "items" for unlisted actions. A missing array
 * gives an empty list, and elements that are not objects are skipped.
 */
internal fun itemsOf(result: JSONObject, action: String): List<JSONObject> {
    val key = when (action) {
        "listCustomers" -> "customers"; "listMotorcycles" -> "motorcycles"; "listOrders" -> "ordersList"
        "listPayments" -> "paymentsList"; "listParts" -> "partsList"; "listOrderParts" -> "items"
        "listOrderLabor" -> "items"; "listOrderCosts" -> "costsList"
        "listOrderNotes" -> "notesList"; "listPhotos" -> "items"; else -> "items"
    }
    val array = result.optJSONArray(key) ?: JSONArray()
    return buildList {
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { add(it) }
    }
}

/**
 * Converts cents to dollars with US grouping and two decimals. For example, 123456 becomes
 * "$1,234.56" and -250 becomes "$-2.50".
 */
internal fun money(cents: Long) = String.format(Locale.US, "$%,.2f", cents / 100.0)
