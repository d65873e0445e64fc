/*
 * Suspend action that posts the trimmed name and phone as an addCustomer request with a fixed
 * requestId, then calls onSaved; on failure it writes the exception message, or a fallback, into
 * the shared error state.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.auth.LanConnection
import org.json.JSONObject

private class SaveCustomerAction(
    private val client: LanConnection,
    private val requestId: String,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onSaved: () -> Unit,
) : suspend () -> Unit {

    override suspend fun invoke() {
        try {
            val payload = JSONObject()
                .put("name", name.value.trim())
                .put("phone", phone.value.trim())
            client.createFromMobile("addCustomer", payload, requestId)
            onSaved()
        } catch (ex: Exception) {
            error.value = ex.message ?: "No se pudo guardar. Reintenta con el mismo formulario."
        } finally {
            // Runs on success or failure; this class never sets saving to true, only clears it.
            saving.value = false
        }
    }
}
