/*
 * Turns a form's field map into the JSON payload for one mobile action and queues it. Field values
 * are copied in trimmed; per-action keys from the picked options or the fixed order are then
 * added, and required fields are checked. Status changes also get an expected status, and money
 * fields are converted to cents. On success the queued id goes to onQueued, any exception becomes
 * the error text, and submitting is cleared either way.
 */
package com.ralderel.mototaller.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.ralderel.mototaller.auth.LanProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Validates, resolves the expected base status for status changes (looking it up
 * off the main thread), maps money fields to cents and queues the mobile action.
 */
internal suspend fun submitLanOperation(
    values: SnapshotStateMap<String, String>,
    action: String,
    fixedOrderId: String,
    expectedOrderStatus: String?,
    context: Context,
    profile: LanProfile,
    onQueued: (String) -> Unit,
    parent: MutableState<ParentOption?>,
    selectedBike: MutableState<ParentOption?>,
    pickedFuel: MutableState<String>,
    pickedKind: MutableState<String>,
    pickedStatus: MutableState<String>,
    pickedChannel: MutableState<String>,
    pickedPayment: MutableState<String>,
    error: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        val json = JSONObject()
        // Every form value is copied first, so the per-action keys put afterwards overwrite any
        // form field with the same name.
        values.toMap().forEach { (key, value) -> json.put(key, value.trim()) }
        var needsExpected = false
        when (action) {
            "addMotorcycle" -> json.put("customerId", parent.value!!.id)
            "addOrder" -> {
                json.put("motorcycleId", selectedBike.value!!.id).put("fuel", pickedFuel.value)
                require(json.optString("conditionNotes").isNotBlank()) { "Describe las condiciones de ingreso." }
                // Mileage is stored as JSON null when blank and as an int when it parses; for
                // example, "12a" is not blank, fails parsing and throws "Kilometraje inválido".
                json.put(
                    "mileage",
                    json.optString("mileage")
                        .ifBlank { null }
                        ?.toIntOrNull()
                        ?: if (json.optString("mileage").isBlank()) JSONObject.NULL
                        else throw IllegalArgumentException("Kilometraje inválido"),
                )
            }
            "addLabor" -> json.put("orderId", fixedOrderId)
            "addPayment" -> json.put("orderId", fixedOrderId)
            "usePart" -> json.put("orderId", fixedOrderId).put("partId", parent.value!!.id)
            "authorizeRepair" -> {
                json.put("orderId", fixedOrderId).put("authorizationChannel", pickedChannel.value)
                require(json.optString("authorizedBy").isNotBlank()) { "Indica quién autorizó." }
            }
            "completeDelivery" -> {
                json.put("orderId", fixedOrderId)
                require(json.optString("deliveredTo").isNotBlank()) { "Indica quién recibe la motocicleta." }
            }
            "setOrderStatus" -> {
                json.put("orderId", fixedOrderId).put("status", pickedStatus.value)
                // The expected-status lookup runs only when the caller knows a non-blank status;
                // otherwise no expectedStatus key is sent.
                needsExpected = !expectedOrderStatus.isNullOrBlank()
            }
            "addOrderNote" -> {
                json.put("orderId", fixedOrderId).put("kind", pickedKind.value)
            }
        }
        // A status still queued in the outbox wins; fall back to the form's
        // known status only when the lookup finds nothing.
        if (needsExpected) {
            val known = withContext(Dispatchers.IO) { lookUpOrderStatus(context, profile, fixedOrderId) }
            json.put("expectedStatus", known ?: expectedOrderStatus)
        }

        // Moves a money field to "<key>Cents"; for example, "amount" becomes "amountCents" and the
        // plain "amount" key is removed.
        fun cents(key: String) {
            json.put("${key}Cents", com.ralderel.mototaller.ui.cents(values[key] ?: ""))
            json.remove(key)
        }
        when (action) {
            "addLabor" -> cents("amount")
            "addPart" -> {
                json.put("stock", values["stock"]?.toIntOrNull() ?: throw IllegalArgumentException("Existencias inválidas."))
                cents("price")
            }
            "usePart" -> json.put("quantity", values["quantity"]?.toIntOrNull() ?: throw IllegalArgumentException("Cantidad inválida."))
            "addPayment" -> cents("amount")
        }
        if (action == "addPayment") json.put("method", pickedPayment.value)
        // The id reaches onQueued only if queueing returns normally.
        val id = queueMobile(context, profile, action, json)
        onQueued(id)
    } catch (e: Exception) {
        // Failed require checks, failed number parsing and null selections forced with !! all land
        // here and show their message.
        error.value = e.message ?: "No se pudo guardar el formulario"
    } finally {
        submitting.value = false
    }
}
