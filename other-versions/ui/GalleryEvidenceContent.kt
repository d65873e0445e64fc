/*
 * Renders the body of a card for one repair service's photo evidence. It shows a header with the
 * order folio, the caption and a photo count, then an optional scrolling strip of thumbnails, then
 * an action line. Every value comes from the constructor fields. The composable has a ColumnScope
 * receiver, so it can only be called inside a Column's content.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralderel.mototaller.data.CustomerRepairHistory
import com.ralderel.mototaller.data.PhotoEntity

private class GalleryEvidenceContent(
    private val evidence: List<PhotoEntity>,
    private val history: CustomerRepairHistory,
    private val label: String
) {
    @Composable
    fun ColumnScope.Content() {
                    // Pads the card 14.dp on every side and puts 7.dp between the header, the
                    // strip and the action line.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // SpaceBetween pushes the count to the right edge. The weighted left
                        // column takes the leftover width, so a long folio or label wraps instead
                        // of squeezing the count.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(history.order.folio, fontWeight = FontWeight.SemiBold)
                                Text(label, style = MaterialTheme.typography.bodySmall)
                            }
                            // Counts the whole list, not just the previewed ones: 10 photos show
                            // "10 fotos" while only six thumbnails render.
                            Text(
                                "${evidence.size} fotos",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        // Preview strip with at most the first six photos
                        if (evidence.isNotEmpty()) {
                            // Horizontal scrolling keeps all six thumbnails reachable when
                            // together they are wider than the card.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // take(6) on a shorter list returns every photo, so three photos
                                // give three thumbnails.
                                evidence.take(6).forEach { photo ->
                                    EvidenceThumbnail(photo = photo)
                                }
                            }
                        }

                        // Styled like a link but has no click handler of its own.
                        Text(
                            "Abrir galería de este servicio",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
    }
}
