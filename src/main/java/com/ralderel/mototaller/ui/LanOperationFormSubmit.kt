/*
 * Renders the form's save button and, on click, builds a JSON body for the chosen action from the
 * field map and picked options, then passes it to queueMobile and hands the returned string to
 * onQueued. Whether the button is enabled depends on the shared submitting, parentBusy, parent and
 * selectedBike states. Each check that fails throws, which stops the work before anything is
 * queued, and its message is shown through error.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ralderel.mototaller.auth.LanProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
internal fun SubmitAction(source: String?, action: String, fixedOrderId: String?, scope: CoroutineScope, values: SnapshotStateMap<String,String>, expectedOrderStatus: String?, context: Context, profile: LanProfile, onQueued: (String) -> Unit, submitting: MutableState<Boolean>, parentBusy: MutableState<Boolean>, parent: MutableState<ParentOption?>, selectedBike: MutableState<ParentOption?>, error: MutableState<String>, pickedFuel: MutableState<String>, pickedKind: MutableState<String>, pickedStatus: MutableState<String>, pickedChannel: MutableState<String>, pickedPayment: MutableState<String>) {
    val requiresParent = source != null
    val requiresSelectedBike = action == "addOrder"
    // These order-bound actions stay disabled unless an order id was fixed up front, so the
    // orderId added later always comes from fixedOrderId.
    val requiresOrder = fixedOrderId == null && action in setOf("addOrderNote", "setOrderStatus", "addLabor", "addPayment", "usePart", "authorizeRepair", "completeDelivery")
    // For example, an addOrder form with no bike picked stays disabled, and so does any form whose
    // source is set while no parent is chosen.
    val enabledSubmit = !submitting.value && !parentBusy.value && (!requiresParent || parent.value != null) && (!requiresSelectedBike || selectedBike.value != null) && !requiresOrder
    // Setting submitting before the coroutine starts disables the button right away, so a second
    // tap cannot queue the same form twice.
    TextButton(enabled = enabledSubmit, onClick = { submitting.value = true; error.value = ""; scope.launch { try {
        // Every field is copied trimmed; later steps overwrite keys with typed values or remove
        // raw ones.
        val body = JSONObject(); values.forEach { (k,v) -> body.put(k, v.trim()) }
        // The length is measured after trimming, so "A" or a name of 151 characters is rejected.
        if (action == "addCustomer" && (values["name"].orEmpty().trim().length !in 2..150)) throw IllegalArgumentException("Escribe el nombre del cliente (mínimo 2 caracteres).")
        if (action == "addMotorcycle" && (values["brand"].orEmpty().trim().length !in 2..100 || values["model"].orEmpty().trim().length !in 1..100)) throw IllegalArgumentException("Captura la marca y el modelo de la motocicleta.")
        if (action == "addOrder") {
            body.put("motorcycleId", selectedBike.value!!.id)
            body.put("fuel", pickedFuel.value)
            if (values["conditionNotes"].orEmpty().trim().isBlank()) throw IllegalArgumentException("Describe las condiciones de ingreso.")
            val km = values["mileage"].orEmpty().trim()
            // An empty mileage is sent as JSON null, "1500" as the integer 1500, and "15k" aborts
            // the save.
            body.put("mileage", if (km.isBlank()) JSONObject.NULL else km.toIntOrNull() ?: throw IllegalArgumentException("Kilometraje inválido"))
        }
        if (action in setOf("setOrderStatus", "addOrderNote", "addLabor", "addPayment", "usePart", "authorizeRepair", "completeDelivery")) body.put("orderId", fixedOrderId)
        if (action == "usePart") body.put("partId", parent.value!!.id)
        if (action == "setOrderStatus") {
            body.put("status", pickedStatus.value)
            // Send the status the order is expected to be in, falling back to the one the form was opened with
            if (!expectedOrderStatus.isNullOrBlank()) {
                // The lookup runs on the IO dispatcher; a null result falls back to
                // expectedOrderStatus.
                val freshStatus = withContext(Dispatchers.IO) { lookUpOrderStatus(context, profile, fixedOrderId!!) } ?: expectedOrderStatus
                body.put("expectedStatus", freshStatus)
            }
        }
        if (action == "authorizeRepair") {
            body.put("authorizationChannel", pickedChannel.value)
            if (values["authorizedBy"].orEmpty().isBlank()) throw IllegalArgumentException("Indica quién autorizó.")
        }
        if (action == "addMotorcycle") body.put("customerId", parent.value!!.id)
        if (action == "addOrderNote") body.put("kind", pickedKind.value)
        if (action == "completeDelivery" && values["deliveredTo"].orEmpty().isBlank()) throw IllegalArgumentException("Indica quién recibe la motocicleta.")
        // The raw amount text is replaced by the value from cents, so only amountCents is sent.
        if (action == "addLabor") { body.put("amountCents", cents(values["amount"].orEmpty())); body.remove("amount") }
        // Stock that does not parse as an integer aborts with its own message before the price is
        // converted.
        if (action == "addPart") { body.put("stock", values["stock"]?.toIntOrNull() ?: throw IllegalArgumentException("Existencias inválidas.")); body.put("priceCents", cents(values["price"].orEmpty())); body.remove("price") }
        if (action == "usePart") body.put("quantity", values["quantity"]?.toIntOrNull() ?: throw IllegalArgumentException("Cantidad inválida."))
        if (action == "addPayment") { body.put("amountCents", cents(values["amount"].orEmpty())); body.remove("amount"); body.put("method", pickedPayment.value) }
        // Any exception's message, or a generic one, becomes the error text, and finally
        // re-enables the button whether queueing succeeded or not.
        onQueued(queueMobile(context, profile, action, body)) } catch (e: Exception) { error.value = e.message ?: "No se pudo guardar el formulario" } finally { submitting.value = false } } }) { Text("Guardar") } }
