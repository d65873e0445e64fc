package com.ralderel.mototaller.lan

import org.json.JSONObject
import java.util.Locale

/**
 * state and error are plain strings. Error is non-null, so an entry with no error has to carry
 * some string value.
 */
data class PendingAction(
    val id: String,
    val action: String,
    val json: String,
    val state: String,
    val error: String,
    val timestamp: Long
) {
    /** Marked ERROR (refused by the server or unreadable); it waits for review instead of being resent. */
    val rejected: Boolean get() = state == "ERROR"
    /** The last error kept for the entry, or null when there is none. */
    val problem: String? get() = error.ifBlank { null }
    val isPhoto: Boolean get() = action == "addPhoto"
    /** The queued fields, or null when the stored payload cannot be read. */
    val payload: JSONObject? get() = runCatching { JSONObject(json) }.getOrNull()

    /** A readable Spanish label of the queued action with its main detail, e.g. "Nuevo cliente: Ana López". */
    fun presentation(): String {
        val data = payload ?: JSONObject()
        fun text(vararg keys: String) = keys.map { data.optString(it).trim() }.filter { it.isNotBlank() }.joinToString(" ")
        val amount = data.optString("amountCents").toLongOrNull()?.let { String.format(Locale.US, "$%,.2f", it / 100.0) }.orEmpty()
        val (label, detail) = when (action) {
            "addCustomer" -> "Nuevo cliente" to text("name")
            "addMotorcycle" -> "Nueva motocicleta" to text("brand", "model", "plate")
            "addOrder" -> "Nueva orden" to text("description")
            "addOrderNote" -> "Nota de la orden" to text("note")
            "setOrderStatus" -> "Cambio de estado" to text("status").replace('_', ' ')
            "addPart" -> "Nueva refacción" to text("name")
            "usePart" -> "Refacción utilizada" to "cantidad ${text("quantity")}"
            "addLabor" -> "Mano de obra" to listOf(text("description"), amount).filter { it.isNotBlank() }.joinToString(" · ")
            "addPayment" -> "Pago" to listOf(amount, text("method")).filter { it.isNotBlank() }.joinToString(" · ")
            "addPhoto" -> "Fotografía de evidencia" to text("category")
            "authorizeRepair" -> "Autorización de reparación" to text("authorizedBy")
            "completeDelivery" -> "Entrega de la motocicleta" to text("deliveredTo")
            else -> action to ""
        }
        return if (detail.isBlank()) label else "$label: ${detail.take(80)}"
    }
}
