/*
 * Renders one customer repair-history entry as a Compose card. The card shows the bike name, folio
 * and intake date, an optional delivery time and the status. Below that come the diagnosis, parts
 * and services with their amounts, a scrolling strip of evidence photos and a total. The entry,
 * the total and the intake date string are all passed in, while brand and model lists arrive as
 * State for the name lookup. Asking for enlarged images only sets the shared galleryService state
 * to this entry.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerRepairHistory
import com.ralderel.mototaller.data.ModelEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds one history entry plus values the caller has already worked out. galleryService is the
 * only state this class writes.
 */
class CustomerHistoryContent(
    private val history: CustomerRepairHistory,
    private val total: Double,
    private val date: String,
    private val brands: State<List<BrandEntity>>,
    private val models: State<List<ModelEntity>>,
    private val galleryService: MutableState<CustomerRepairHistory?>,
) {
    /**
     * Declared on ColumnScope, so it must be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
                Column(Modifier.fillMaxWidth().padding(15.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // The weight gives the text column all the width left over, so the status
                        // on the right keeps its natural size.
                        Column(Modifier.weight(1f)) {
                            Text(bikeName(brands, models, history.motorcycle), fontWeight = FontWeight.SemiBold)
                            Text("${history.order.folio} · Ingreso $date", style = MaterialTheme.typography.bodySmall)
                            // Shown only when deliveredAt is set. The value is read as epoch
                            // milliseconds through Date(Long) and formatted with the es-MX locale.
                            history.order.deliveredAt?.let { Text("Entrega ${SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es","MX")).format(Date(it))}", style = MaterialTheme.typography.bodySmall) }
                        }
                        Text(orderStatus(history.order.status), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    }
                    // isNotBlank also hides a diagnosis made only of whitespace.
                    if (history.order.diagnostic.isNotBlank()) Text("Diagnóstico: ${history.order.diagnostic}")
                    // Each line amount is quantity times salePrice, so 2 units at 150.0 are shown
                    // formatted as 300.0.
                    if (history.parts.isNotEmpty()) { HorizontalDivider(); Text("Refacciones", fontWeight = FontWeight.SemiBold); history.parts.forEach { Text("• ${it.quantity} x ${it.description} — ${money.format(it.quantity * it.salePrice)}") } }
                    // Services carry no quantity, so their price is shown as it is.
                    if (history.services.isNotEmpty()) { HorizontalDivider(); Text("Mano de obra / servicios", fontWeight = FontWeight.SemiBold); history.services.forEach { Text("• ${it.description} — ${money.format(it.price)}") } }
                    // Signature photos are not listed as evidence
                    val evidences = history.photos.filterNot { it.category.startsWith("FIRMA", true) }
                    // The startsWith check ignores case, so "firma" categories are also excluded.
                    // The whole section, gallery button included, appears only if a non-signature
                    // photo remains.
                    if (evidences.isNotEmpty()) {
                        HorizontalDivider()
                        Text("Evidencias fotográficas", fontWeight = FontWeight.SemiBold)
                        // The horizontal scroll lets any number of thumbnails share one row.
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            evidences.forEach { EvidenceThumbnail(it) }
                        }
                        // Keyed on history, the same click lambda is kept across recompositions
                        // until the entry changes.
                        val openGallery = remember(history) { { galleryService.value = history } }
                        OutlinedButton(openGallery, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Default.ZoomIn, null); Spacer(Modifier.width(6.dp)); Text("Ampliar imágenes") }
                    }
                    HorizontalDivider()
                    // Shows the total passed in, which is not recomputed from the lines listed
                    // above.
                    Text("Total: ${money.format(total)}", fontWeight = FontWeight.Bold)
                }
    }
}
