/*
 * Renders one work order as a card in a lazy list, showing its folio, the customer's name, its
 * status, the reception details when present and, for delivered orders, the saved total.
 * RepairItem only holds the values given to its constructor. Its Content extension needs a
 * LazyItemScope receiver, so it is called from inside a lazy list item block. The card just reads
 * those fixed values each time it composes.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity

/**
 * All values are read-only; a null customer or reception only changes which text appears, never
 * fails.
 */
internal class RepairItem(
    private val workOrder: WorkOrderEntity,
    private val currentCustomer: CustomerEntity?,
    private val reception: ReceptionEntity?,
    private val delivered: Boolean,
    private val savedTotal: Double
) {
    @Composable
    fun LazyItemScope.Content() {
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(workOrder.folio, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                // Separates an unnamed customer from a missing one: a customer with name "" or "
                // " shows "Cliente sin nombre" via ifBlank, while a null customer makes the safe
                // call yield null and the elvis gives "Cliente sin identificar".
                Text(
                    currentCustomer?.name?.ifBlank { "Cliente sin nombre" } ?: "Cliente sin identificar",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text("Estado: ${workOrder.status.orderStatus()}")
                // With no reception the whole block, divider included, is skipped; a blank fault
                // or requested-work text falls back to "Sin especificar".
                reception?.let {
                    HorizontalDivider()
                    Text("Falla reportada", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    Text(it.reportedFault.ifBlank { "Sin especificar" })
                    Text("Trabajo solicitado", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    Text(it.requestedWork.ifBlank { "Sin especificar" })
                }
                // savedTotal is only shown when delivered is true, so whatever value an
                // undelivered order carries never reaches the screen.
                if (delivered) {
                    HorizontalDivider()
                    Text("Total registrado: ${money.format(savedTotal)}", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
