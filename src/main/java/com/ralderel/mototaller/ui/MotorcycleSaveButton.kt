/*
 * Compose button that sends a new motorcycle for the chosen owner through the LAN connection; form
 * fields, busy flag and error text are MutableState shared with the caller. A click marks busy,
 * clears the error and launches a coroutine on the given scope that posts the trimmed fields, then
 * calls onSaved or stores an error.
 */
package com.ralderel.mototaller.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.auth.LanConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private class MotorcycleSaveButton(
    private val scope: CoroutineScope,
    private val client: LanConnection,
    private val requestId: String,
    private val brand: MutableState<String>,
    private val model: MutableState<String>,
    private val plate: MutableState<String>,
    private val owner: MutableState<LanOwner?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val onSaved: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Enabled only when idle, an owner is chosen, trimmed brand has 2 to 100 chars and trimmed
        // model 1 to 100; e.g. brand " K " trims to 1 char and keeps it disabled. Plate is not
        // checked.
        val enabled = !saving.value &&
            owner.value != null &&
            brand.value.trim().length in 2..100 &&
            model.value.trim().length in 1..100
        TextButton(
            onClick = {
                val selectedOwner = owner.value ?: return@TextButton
                saving.value = true
                error.value = ""
                scope.launch {
                    try {
                        val payload = JSONObject()
                            .put("customerId", selectedOwner.id)
                            .put("brand", brand.value.trim())
                            .put("model", model.value.trim())
                            .put("plate", plate.value.trim())
                        // Sends the same requestId on every attempt from this instance.
                        client.createFromMobile("addMotorcycle", payload, requestId)
                        onSaved()
                    } catch (ex: Exception) {
                        error.value = ex.message ?: "No se pudo guardar. Puedes reintentar sin duplicar el registro."
                    } finally {
                        saving.value = false
                    }
                }
            },
            enabled = enabled,
        ) { Text("Guardar moto") }
    }
}
