/*
 * Renders a work order's charges inside a column: parts, then services, each with its subtotal,
 * then an optional discount line and the total. Subtotals and totals come in as parameters and are
 * not summed from the lists here, so the caller must keep them consistent with orderParts and
 * services. Removal goes out through onDeletePart and onDeleteService. The composable holds no
 * state of its own.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

@Composable
fun ColumnScope.RepairChargesSection(
    order: WorkOrderEntity,
    orderParts: List<WorkOrderPartEntity>,
    services: List<WorkOrderServiceEntity>,
    partTotal: Double,
    svcTotal: Double,
    savedTotal: Double,
    editedTotal: Double,
    editedDiscount: Double,
    editableCharges: Boolean,
    correctionMode: Boolean,
    deletingCharge: Boolean,
    onDeletePart: (WorkOrderPartEntity) -> Unit,
    onDeleteService: (WorkOrderServiceEntity) -> Unit
) {
    // The placeholder appears only when both lists are empty; if either list has items, only the
    // matching section renders.
    if (orderParts.isEmpty() && services.isEmpty()) Text("Todavía no hay cargos agregados.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (orderParts.isNotEmpty()) {
        Text("Refacciones", fontWeight = FontWeight.SemiBold)
        orderParts.forEach { p ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text("${p.quantity} x ${p.description}", fontWeight = FontWeight.Medium)
                    // The line amount is quantity times unit sale price, so 2 units at 150.0 show
                    // the formatted 300.0.
                    Text(money.format(p.quantity * p.salePrice), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // Quitar buttons appear only when charges are editable, and every button is
                // disabled while a deletion is running, so a second delete cannot be clicked until
                // the flag clears.
                if (editableCharges) TextButton(onClick = { onDeletePart(p) }, enabled = !deletingCharge, content = { Text("Quitar") })
            }
        }
        Text("Subtotal refacciones: ${money.format(partTotal)}", fontWeight = FontWeight.SemiBold)
    }
    if (services.isNotEmpty()) {
        // This divider sits above the services block even when there are no parts, so it can be
        // the first element drawn.
        HorizontalDivider()
        Text("Mano de obra / servicios", fontWeight = FontWeight.SemiBold)
        services.forEach { s ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(s.description, fontWeight = FontWeight.Medium)
                    // Services show a single price with no quantity factor, unlike parts.
                    Text(money.format(s.price), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (editableCharges) TextButton(onClick = { onDeleteService(s) }, enabled = !deletingCharge, content = { Text("Quitar") })
            }
        }
        Text("Subtotal mano de obra: ${money.format(svcTotal)}", fontWeight = FontWeight.SemiBold)
    }
    HorizontalDivider()
    // In correction mode the pending edited values are shown instead of the saved ones
    val displayDiscount = if (correctionMode) editedDiscount else order.discount
    val displayTotal = if (correctionMode) editedTotal else savedTotal
    // A zero or negative discount hides this line. A positive one gets a minus sign, so 50.0
    // displays as a minus followed by the formatted 50.0.
    if (displayDiscount > 0) Text("Descuento: -${money.format(displayDiscount)}")
    Text("TOTAL ${money.format(displayTotal)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
}
