/*
 * Two Compose dialogs create records through a LanConnection: one creates a customer, the other
 * creates a motorcycle linked to an existing customer. Each dialog keeps its form fields, a saving
 * flag and an error text in remembered state. Pressing Guardar sets saving, clears the error and
 * launches the LanConnection call in the dialog's coroutine scope. On success the caller's onSaved
 * runs; on failure the exception message is shown and saving is cleared so the user can edit and
 * resend. The motorcycle dialog first loads customers with readCatalog, then lets the user search
 * for and pick an owner before the save button can be enabled.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.auth.LanConnection
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Dialog for a new customer. After a successful save it only calls onSaved and does not close
 * itself, so the caller decides whether to remove it.
 */
@Composable
internal fun LanCreateCustomerDialog(
    client: LanConnection,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    // Name text. It is capped at 150 characters on input, which matches the upper bound of the
    // save check.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // While true, the fields, both buttons and outside-tap dismissal are disabled, which blocks a
    // second concurrent save.
    val saving = remember { mutableStateOf(false) }
    // An empty string means no error; the error text renders only when it is non-blank.
    val error = remember { mutableStateOf("") }
    // Created once per dialog instance, so every retry after a failure sends the same id. Only a
    // new dialog instance gets a new one.
    val requestId = remember { UUID.randomUUID().toString() }
    // The scope is bound to this composition, so the save coroutine is cancelled if the dialog
    // leaves composition.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("Nuevo cliente") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Se guardará directamente en la computadora del taller.",
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it.take(150) },
                    label = { Text("Nombre completo") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving.value,
                    singleLine = true
                )
                // Phone is optional and is only length-capped at 40 characters. An empty value is
                // sent as is.
                OutlinedTextField(
                    value = phone.value,
                    onValueChange = { phone.value = it.take(40) },
                    label = { Text("Teléfono (opcional)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving.value,
                    singleLine = true
                )
                if (error.value.isNotBlank()) {
                    Text(
                        error.value,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (saving.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving.value = true
                    error.value = ""
                    scope.launch {
                        runCatching {
                            // Name and phone are sent untrimmed; trimming is used only by the
                            // enable check on the button.
                            client.createCustomer(
                                requestId = requestId,
                                name = name.value,
                                phone = phone.value
                            )
                        }.onSuccess {
                            onSaved()
                        }.onFailure {
                            // Falls back to a fixed message when the exception carries none.
                            error.value = it.message ?: "No se pudo guardar el cliente"
                            // Saving is reset only on failure. On success it stays true, so the
                            // button cannot resend while the caller reacts to onSaved.
                            saving.value = false
                        }
                    }
                },
                enabled = !saving.value && name.value.trim().length in 2..150
            ) {
                // The button enables only when not saving and the trimmed name has 2 to 150
                // characters. For example, "  A " trims to "A", which is 1 character, so the
                // button stays disabled.
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving.value) {
                // Cancel is disabled during a save, the same as dismissal by tapping outside.
                Text("Cancelar")
            }
        }
    )
}

/**
 * Dialog for a new motorcycle. The owner must be chosen from the customers loaded when the dialog
 * opens.
 */
@Composable
internal fun LanCreateMotorcycleDialog(
    client: LanConnection,
    onDismiss: () -> Unit,
    onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Reused for every retry from this dialog instance, as in the customer dialog.
    val requestId = remember { UUID.randomUUID().toString() }
    // Filled once by the load below. It stays empty if loading fails.
    val owners = remember { mutableStateOf<List<LanOwner>>(emptyList()) }
    // Starts as true so the search UI is not shown before the first load finishes.
    val loadingOwners = remember { mutableStateOf(true) }
    val ownerSearch = remember { mutableStateOf("") }
    // Null means picker mode; a non-null value switches to the owner summary with a Cambiar
    // button.
    val selectedOwner = remember { mutableStateOf<LanOwner?>(null) }
    val brand = remember { mutableStateOf("") }
    val modelName = remember { mutableStateOf("") }
    val plate = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once each time the dialog enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        loadingOwners.value = true
        try {
            val response = client.readCatalog("listCustomers")
            // getJSONArray throws if the customers key is missing or not an array. The catch below
            // turns that into the error text.
            val array = response.getJSONArray("customers")
            owners.value = buildList {
                for (index in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    // optString returns an empty string for a missing id. Such entries are dropped
                    // because the id is the list key and is sent as customerId.
                    if (id.isNotBlank()) {
                        add(
                            LanOwner(
                                id = id,
                                name = item.optString("name"),
                                phone = item.optString("phone")
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // On failure, owners stays empty, so the "register a customer first" hint also appears
            // below this error.
            error.value = "No se pudo consultar clientes: ${e.message ?: "error de conexión"}"
        } finally {
            // Runs on both success and failure, so the picker always replaces the spinner.
            loadingOwners.value = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text("Nueva motocicleta") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 500.dp)
            ) {
                Text(
                    "Selecciona primero al propietario registrado en Windows.",
                    style = MaterialTheme.typography.bodySmall
                )

                // Three modes: loading, searching for an owner, and showing the chosen owner.
                if (loadingOwners.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                    Text("Cargando clientes...")
                } else if (selectedOwner.value == null) {
                    OutlinedTextField(
                        value = ownerSearch.value,
                        onValueChange = { ownerSearch.value = it },
                        label = { Text("Buscar propietario") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving.value,
                        singleLine = true
                    )

                    // Recomputed only when the list or the search text changes. A blank search
                    // keeps everyone. Otherwise the name or phone must contain the text, ignoring
                    // case; for example, "55" matches phone "555-1234". At most 30 rows are shown.
                    val availableOwners = remember(owners.value, ownerSearch.value) {
                        owners.value.filter { owner ->
                            ownerSearch.value.isBlank() ||
                                owner.name.contains(ownerSearch.value, ignoreCase = true) ||
                                owner.phone.contains(ownerSearch.value, ignoreCase = true)
                        }.take(30)
                    }

                    // The list is capped at 120dp tall inside the 500dp dialog column, so the form
                    // fields below remain visible.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 120.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Rows are keyed by customer id.
                        items(
                            availableOwners,
                            key = { it.id }
                        ) { item ->
                            Surface(
                                tonalElevation = 1.dp,
                                shape = MaterialTheme.shapes.small,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(enabled = !saving.value) {
                                        // Picking a row switches to summary mode; the search text
                                        // is kept for a later Cambiar.
                                        selectedOwner.value = item
                                    }
                            ) {
                                Column(modifier = Modifier.padding(8.dp)) {
                                    Text(
                                        item.name,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The phone line is omitted for customers without a phone.
                                    if (item.phone.isNotBlank()) {
                                        Text(
                                            item.phone,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Checks the full loaded list, not the filtered one, so a search with no
                    // matches shows no hint.
                    if (owners.value.isEmpty()) {
                        Text(
                            "Primero registra un cliente en el módulo Clientes.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (owners.value.size >= 200) {
                        // Shown whenever 200 or more customers were loaded, whatever the search
                        // text.
                        Text(
                            "Se consultan los últimos 200 clientes. Para propietarios anteriores, utiliza Windows.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // This branch runs only when selectedOwner is non-null.
                            Text(
                                "Propietario: ${selectedOwner.value!!.name}",
                                fontWeight = FontWeight.SemiBold
                            )
                            // Unlike the picker rows, the phone line is rendered here even when it
                            // is empty.
                            Text(
                                selectedOwner.value!!.phone,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Clears the selection and returns to the search list.
                        TextButton(
                            onClick = { selectedOwner.value = null },
                            enabled = !saving.value
                        ) {
                            Text("Cambiar")
                        }
                    }
                }

                OutlinedTextField(
                    value = brand.value,
                    onValueChange = { brand.value = it.take(100) },
                    label = { Text("Marca") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving.value,
                    singleLine = true
                )
                OutlinedTextField(
                    value = modelName.value,
                    onValueChange = { modelName.value = it.take(100) },
                    label = { Text("Modelo") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving.value,
                    singleLine = true
                )
                // Plate is optional and capped at 25 characters.
                OutlinedTextField(
                    value = plate.value,
                    onValueChange = { plate.value = it.take(25) },
                    label = { Text("Placa (opcional)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving.value,
                    singleLine = true
                )

                if (error.value.isNotBlank()) {
                    Text(
                        error.value,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                if (saving.value) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    saving.value = true
                    error.value = ""
                    scope.launch {
                        runCatching {
                            // orEmpty covers the null case, although the button requires an owner.
                            // Brand, model and plate are sent untrimmed.
                            client.createMotorcycle(
                                requestId = requestId,
                                customerId = selectedOwner.value?.id.orEmpty(),
                                brand = brand.value,
                                model = modelName.value,
                                plate = plate.value
                            )
                        }.onSuccess {
                            // As in the customer dialog, saving stays true after success.
                            onSaved()
                        }.onFailure {
                            // Shows the exception message or a fallback, then re-enables the form.
                            error.value = it.message ?: "No se pudo registrar la motocicleta"
                            saving.value = false
                        }
                    }
                },
                enabled = !saving.value &&
                    selectedOwner.value != null &&
                    brand.value.trim().length >= 2 &&
                    modelName.value.trim().length >= 2
            ) {
                // Enabled only with an owner selected and with brand and model each at least 2
                // characters after trimming; the plate is not checked.
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !saving.value) {
                // Disabled during a save, matching the dismissal guard.
                Text("Cancelar")
            }
        }
    )
}
