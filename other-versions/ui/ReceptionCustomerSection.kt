/*
 * Renders the customer part of a reception form, letting the user either pick an existing customer
 * or type a new one. All state lives in MutableState holders owned by the caller; this section
 * only reads and writes them. Which branch shows comes from the creatingCustomer parameter, while
 * the chips write newCustomerMode, so the caller must derive creatingCustomer from that flag for
 * the toggle to take effect. Every input is disabled while saving.value is true.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity

@Composable
internal fun ColumnScope.ReceptionCustomerSection(
    creatingCustomer: Boolean,
    filteredCustomers: List<CustomerEntity>,
    customers: List<CustomerEntity>,
    newCustomerMode: MutableState<Boolean>,
    customer: MutableState<CustomerEntity?>,
    motorcycle: MutableState<MotorcycleEntity?>,
    newBikeMode: MutableState<Boolean>,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    customerWhatsapp: MutableState<String>,
    customerAddress: MutableState<String>,
    customerSearch: MutableState<String>,
    saving: MutableState<Boolean>,
    notice: MutableState<String>
) {
    // The mode chips appear only when at least one customer exists; with an empty list no toggle
    // is drawn and the branch shown depends only on creatingCustomer.
    if (customers.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Switching to an existing customer keeps any chosen customer but drops the motorcycle
            // and leaves new-bike mode, so a bike from an earlier choice is not carried over.
            FilterChip(
                selected = !creatingCustomer,
                onClick = {
                    newCustomerMode.value = false
                    motorcycle.value = null
                    newBikeMode.value = false
                    notice.value = ""
                },
                label = { Text("Cliente existente") },
                modifier = Modifier.weight(1F),
                enabled = !saving.value
            )
            // A new customer has no stored bikes, so this clears both customer and motorcycle and
            // turns new-bike mode on.
            FilterChip(
                selected = creatingCustomer,
                onClick = {
                    newCustomerMode.value = true
                    customer.value = null
                    motorcycle.value = null
                    newBikeMode.value = true
                    notice.value = ""
                },
                label = { Text("Cliente nuevo") },
                modifier = Modifier.weight(1F),
                enabled = !saving.value
            )
        }
    }
    if (creatingCustomer) {
        // The asterisk marks the name as the one required field; nothing here checks it.
        LabeledField(
            label = "Nombre del cliente *",
            value = customerName.value,
            onValueChange = { customerName.value = it },
            enabled = !saving.value
        )
        LabeledField(
            label = "Teléfono",
            value = customerPhone.value,
            onValueChange = { customerPhone.value = it },
            enabled = !saving.value
        )
        LabeledField(
            label = "WhatsApp",
            value = customerWhatsapp.value,
            onValueChange = { customerWhatsapp.value = it },
            enabled = !saving.value
        )
        LabeledField(
            label = "Dirección",
            value = customerAddress.value,
            onValueChange = { customerAddress.value = it },
            enabled = !saving.value
        )
        Text(
            "El cliente se guardará automáticamente al guardar la recepción.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // Typing here changes only customerSearch; the caller is expected to recompute
        // filteredCustomers from it.
        LabeledField(
            label = "Buscar por nombre o teléfono",
            value = customerSearch.value,
            onValueChange = { customerSearch.value = it },
            enabled = !saving.value
        )
        // itemLabel adds the phone only when it is not blank: name "Ana" with phone "555" shows
        // "Ana · 555", and with a blank phone just "Ana". Choosing a customer resets the
        // motorcycle and new-bike mode so the bike list starts fresh for that customer.
        Picker(
            "Cliente",
            filteredCustomers,
            customer.value,
            itemLabel = { listOfNotNull(it.name, it.phone.takeIf(String::isNotBlank)).joinToString(" · ") },
            onSelect = {
                customer.value = it
                motorcycle.value = null
                newBikeMode.value = false
                notice.value = ""
            },
            enabled = !saving.value && filteredCustomers.isNotEmpty()
        )
        // An empty filtered list also disables the picker above, so this hint is the only guidance
        // shown.
        if (filteredCustomers.isEmpty()) {
            Text(
                "No encontramos coincidencias. Pulsa Cliente nuevo y regístralo aquí mismo.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
