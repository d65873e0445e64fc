/*
 * Draws one work-order card as a row: an optional photo thumbnail, a weighted text column, then a
 * payment label. The class holds the order with its customer, bike, reception and photo, any of
 * which but the order may be null. Its ColumnScope extension invoke reads them when composed, so a
 * caller needs a ColumnScope receiver. The filter decides whether the thumbnail and the fault and
 * work lines appear, and missing or blank values show placeholder text, except the plate, whose
 * line is dropped.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity

private class OrdersCardContent(
    private val filter: OrdersFilter,
    private val primaryPhoto: PhotoEntity?,
    private val order: WorkOrderEntity,
    private val customer: CustomerEntity?,
    private val bike: MotorcycleEntity?,
    private val reception: ReceptionEntity?
) {
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the ACTIVE filter shows the thumbnail; with other filters the text column
            // starts at the card's left padding.
            if (filter == OrdersFilter.ACTIVE) {
                OrderMotoThumbnail(primaryPhoto)
            }
            // Weight 1f gives this column all width left by the thumbnail and payment label, which
            // keeps the label at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(order.folio, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // A null customer gives "Cliente sin identificar", while a customer with a blank
                // name such as " " gives "Cliente sin nombre".
                Text(
                    customer?.name?.ifBlank { "Cliente sin nombre" } ?: "Cliente sin identificar",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // The plate line is skipped when the bike is null or its plate is null or blank.
                bike?.plate?.takeIf { it.isNotBlank() }?.let {
                    Text("Placas: $it", style = MaterialTheme.typography.bodySmall)
                }
                Text("Estado: ${orderStatus(order.status)}")
                if (filter == OrdersFilter.ACTIVE) {
                    Text("Falla reportada", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // A null reception and a blank fault both show "Sin especificar"; long text is
                    // cut to three lines.
                    Text(
                        reception?.reportedFault?.ifBlank { "Sin especificar" } ?: "Sin especificar",
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text("Trabajo solicitado", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    Text(
                        reception?.requestedWork?.takeIf { it.isNotBlank() } ?: "Sin especificar",
                        maxLines = 3,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The hint matches only the exact status "DELIVERED" and appears whatever the
                // filter.
                if (order.status == "DELIVERED") {
                    Text(
                        "Toca para consultar o corregir la cuenta",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Only the exact value "PAID" reads "Pagada" in the primary colour; every other value
            // reads "Pendiente" in the secondary colour.
            Text(
                if (order.paymentStatus == "PAID") "Pagada" else "Pendiente",
                color = if (order.paymentStatus == "PAID") {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.secondary
                },
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
