/*
 * Renders the motorcycle step of the reception wizard in Compose. It shows one of three things:
 * mode chips with a new-bike form, a picker over the customer's bikes with a summary card, or a
 * hint to choose a customer first. A main-photo button and a thumbnail follow. All state belongs
 * to the caller: the class reads and writes it through properties delegated to the State and
 * MutableState objects it receives, so every edit here recomposes the caller. The camera flow goes
 * through openReceptionCameraForPhoto with the fixed category "MOTO_PRINCIPAL", and the result is
 * read back from the shared photos list.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import java.io.File

// Sección de motocicleta del asistente de recepción: selección o alta de la moto y su foto principal.
// Todo el estado llega por parámetro; los valores editables llegan como MutableState<T>.
internal class ReceptionSection(
    private val creatingCustomer: Boolean,
    private val customerBikes: List<MotorcycleEntity>,
    private val creatingBike: Boolean,
    brandsState: State<List<BrandEntity>>,
    modelsState: State<List<ModelEntity>>,
    private val customerReady: Boolean,
    private val bikeReady: Boolean,
    private val context: Context,
    private val take: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val photos: SnapshotStateList<Pair<String, String>>,
    customerState: MutableState<CustomerEntity?>,
    newBikeModeState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    savingState: MutableState<Boolean>,
    motorcycleState: MutableState<MotorcycleEntity?>,
    bikeBrandState: MutableState<String>,
    bikeModelState: MutableState<String>,
    bikeYearState: MutableState<String>,
    bikeColorState: MutableState<String>,
    bikePlateState: MutableState<String>,
    bikeVinState: MutableState<String>,
    private val photoCategoryState: MutableState<String>,
    private val pendingCaptureCategoryState: MutableState<String>,
    private val pendingFileState: MutableState<File?>
) {
    /**
     * With `by` delegation, each read fetches the holder's current value, so reads during
     * composition subscribe to recomposition. Each `var` assignment writes straight into the
     * caller's MutableState; brands, models and saving are only read here.
     */
    private val brands by brandsState
    private val models by modelsState
    private var customer by customerState
    private var newBikeMode by newBikeModeState
    private var notice by noticeState
    private val saving by savingState
    private var motorcycle by motorcycleState
    private var bikeBrand by bikeBrandState
    private var bikeModel by bikeModelState
    private var bikeYear by bikeYearState
    private var bikeColor by bikeColorState
    private var bikePlate by bikePlateState
    private var bikeVin by bikeVinState

    /**
     * Is an extension on ColumnScope, so it must be called inside a Column; the weight modifiers
     * and stacked children rely on that scope.
     */
    @Composable
    fun ColumnScope.Content() {
                    // Chips appear only for an existing customer who already has at least one
                    // bike. The same check with zero bikes instead triggers the explanatory text
                    // in the form branch.
                    if (!creatingCustomer && customer != null && customerBikes.isNotEmpty()) {
                        // === Cliente existente: elegir moto o registrar una nueva ===
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The chip's checked state comes from creatingBike, while the click
                            // writes newBikeMode. The visible switch therefore depends on the
                            // caller deriving creatingBike again. Clearing notice drops any
                            // message from the previous mode.
                            FilterChip(
                                selected = !creatingBike,
                                onClick = { newBikeMode = false; notice = "" },
                                label = { Text("Seleccionar moto existente") },
                                modifier = Modifier.weight(1f),
                                enabled = !saving
                            )
                            // Setting motorcycle to null keeps an earlier selection from surviving
                            // while a new bike is being entered.
                            FilterChip(
                                selected = creatingBike,
                                onClick = { newBikeMode = true; motorcycle = null; notice = "" },
                                label = { Text("Registrar nueva moto") },
                                modifier = Modifier.weight(1f),
                                enabled = !saving
                            )
                        }
                    }
                    // Takes precedence over both branches below. When creatingCustomer is true,
                    // the form or picker is shown even if customer is still null.
                    if (!creatingCustomer && customer == null) {
                        Text(
                            "Selecciona primero al cliente para ver sus motocicletas o registrar una nueva.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (creatingBike) {
                        // === Formulario para registrar nueva motocicleta ===
                        if (!creatingCustomer && customer != null && customerBikes.isEmpty()) {
                            // Only reached when an existing customer has an empty bike list and
                            // the form is open.
                            Text(
                                "Este cliente aún no tiene motocicletas. Regístrala aquí y quedará asociada automáticamente.",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Fields are disabled while saving so values cannot change during a save.
                        // The asterisk only labels brand and model as required; no validation
                        // happens in this class.
                        LabeledField("Marca *", bikeBrand, { bikeBrand = it }, enabled = !saving)
                        LabeledField("Modelo *", bikeModel, { bikeModel = it }, enabled = !saving)
                        LabeledField("Año", bikeYear, { bikeYear = it }, enabled = !saving)
                        LabeledField("Color", bikeColor, { bikeColor = it }, enabled = !saving)
                        LabeledField("Placas", bikePlate, { bikePlate = it }, enabled = !saving)
                        LabeledField("VIN / Número de serie", bikeVin, { bikeVin = it }, enabled = !saving)
                        Text(
                            "Si la marca o el modelo no existen, también se darán de alta automáticamente.",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        // === Selector de moto existente del cliente ===
                        fun modelText(bike: MotorcycleEntity): String = listOf(
                            "${brands.firstOrNull { it.id == bike.brandId }?.name.orEmpty()} ${models.firstOrNull { it.id == bike.modelId }?.name.orEmpty()}".trim(),
                            bike.plate.takeIf { it.isNotBlank() }
                        ).filterNotNull().joinToString(" · ")
                        // Labels come from modelText. It looks up brand and model names by id
                        // (empty when not found), joins and trims them, and appends the plate
                        // after " · " only if it is not blank. Example: brand "A", model "B",
                        // plate "P-1" gives "A B · P-1". Neither name found with plate "P-1" gives
                        // " · P-1", because the trimmed empty string is not null and stays in the
                        // list. The picker is disabled without a customer or with no bikes.
                        Picker(
                            "Motocicleta",
                            customerBikes,
                            motorcycle,
                            ::modelText,
                            { motorcycle = it },
                            enabled = !saving && customer != null && customerBikes.isNotEmpty()
                        )
                        // The summary card appears only when a bike is selected. Its names use the
                        // same id lookups as modelText and fall back to empty strings.
                        motorcycle?.let { selected ->
                            val brand = brands.firstOrNull { it.id == selected.brandId }?.name.orEmpty()
                            val model = models.firstOrNull { it.id == selected.modelId }?.name.orEmpty()
                            // surfaceVariant sets the card apart from the surrounding form.
                            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                                ReceptionBikeSummary(brand, model, selected)
                            }
                        }
                    }
                // The photo block needs customerReady to be visible, but the button inside also
                // requires bikeReady and no save in progress.
                if (customerReady) {
                    HorizontalDivider()
                    Text("Foto principal de la motocicleta", fontWeight = FontWeight.SemiBold)
                    val canTakeMain = !saving && bikeReady
                    // The category, pending-category and pending-file holders are passed in whole,
                    // so the helper can write into them. That records which category a capture
                    // belongs to before the result comes back.
                    Button(
                        onClick = {
                            openReceptionCameraForPhoto(
                                context = context,
                                cameraPermission = cameraPermission,
                                photoCategory = photoCategoryState,
                                pendingCaptureCategory = pendingCaptureCategoryState,
                                take = take,
                                pendingFile = pendingFileState,
                                category = "MOTO_PRINCIPAL"
                            )
                        },
                        enabled = canTakeMain,
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("📷 Tomar foto principal") }
                    )
                    Text(
                        "Toma una foto actual en cada ingreso. Esta imagen se mostrará en Reparaciones activas y quedará dentro del historial del servicio.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Only the most recent "MOTO_PRINCIPAL" entry is shown, matched
                    // case-insensitively. Older entries of that category stay in photos but are
                    // not displayed. The removal checks saving at click time, so nothing is
                    // removed while a save runs.
                    photos.lastOrNull { it.first.equals("MOTO_PRINCIPAL", true) }?.let { photo ->
                        LocalPhotoThumbnail(
                            photo.first,
                            photo.second,
                            onRemove = { if (!saving) photos.remove(photo) }
                        )
                    }
                }
    }
}
