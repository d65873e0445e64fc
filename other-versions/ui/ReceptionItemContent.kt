/*
 * Builds the save button and status line that finish a motorcycle reception form. Field values are
 * held in the caller's MutableState objects and passed in. A tap is accepted only when the
 * customer and bike are ready and no save is running. It then sets the saving flag, clears the
 * notice and starts saveReception in the given coroutine scope with every field. The notice text
 * shown under the button is tinted by its wording.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Extends LazyItemScope so it can be placed inside a lazy list item, and draws only the button and
 * an optional notice.
 */
@Composable
private fun LazyItemScope.ReceptionItemContent(
    customerReady: Boolean,
    bikeReady: Boolean,
    scope: CoroutineScope,
    creatingCustomer: Boolean,
    vm: WorkshopViewModel,
    creatingBike: Boolean,
    brands: State<List<BrandEntity>>,
    models: State<List<ModelEntity>>,
    context: Context,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    notice: MutableState<String>,
    serviceStamp: String,
    photos: SnapshotStateList<Pair<String, String>>,
    customerName: MutableState<String>,
    customerPhone: MutableState<String>,
    customerWhatsapp: MutableState<String>,
    customerAddress: MutableState<String>,
    customer: MutableState<CustomerEntity?>,
    bikeBrand: MutableState<String>,
    bikeModel: MutableState<String>,
    bikeYear: MutableState<String>,
    bikeColor: MutableState<String>,
    bikePlate: MutableState<String>,
    bikeVin: MutableState<String>,
    motorcycle: MutableState<MotorcycleEntity?>,
    km: MutableState<String>,
    fuel: MutableFloatState,
    keys: MutableState<String>,
    fault: MutableState<String>,
    requested: MutableState<String>,
    condition: MutableState<String>,
) {
    // The handler is remembered against the listed inputs. Saving and notice are MutableState
    // objects, so their current values are read at tap time.
    val onClick = remember(
        customerReady,
        bikeReady,
        scope,
        creatingCustomer,
        vm,
        creatingBike,
        brands,
        models,
        context,
        onSaved,
    ) {
        {
            // Ignore taps while a save is running or the form is incomplete
            if (!saving.value && customerReady && bikeReady) {
                // Raising the flag before launching makes a second tap fail the check above, so
                // only one save is started per run.
                saving.value = true
                // Clears any message from an earlier attempt so the old result is not shown during
                // the new save.
                notice.value = ""
                // The save runs in the caller's scope and receives notice and saving, so it can
                // report its outcome through them.
                scope.launch {
                    saveReception(
                        creatingCustomer,
                        vm,
                        creatingBike,
                        context,
                        serviceStamp,
                        photos,
                        onSaved,
                        customerName,
                        customerPhone,
                        customerWhatsapp,
                        customerAddress,
                        customer,
                        bikeBrand,
                        bikeModel,
                        bikeYear,
                        bikeColor,
                        bikePlate,
                        bikeVin,
                        motorcycle,
                        brands,
                        models,
                        km,
                        fuel,
                        keys,
                        fault,
                        requested,
                        condition,
                        notice,
                        saving,
                    )
                }
            }
        }
    }
    // The busy flag and enabled state follow the same conditions as the click guard, so a disabled
    // or busy button cannot start a save.
    BusyButton(
        "Guardar recepción y generar PDF",
        saving.value,
        onClick,
        enabled = customerReady && bikeReady,
    )
    // A blank notice hides the whole line, including the empty text set when a save starts.
    if (notice.value.isNotBlank()) {
        Text(
            notice.value,
            color = if (notice.value.contains("correctamente", ignoreCase = true)) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.error
            },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
