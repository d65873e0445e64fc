/*
 * Adds one lazy-list item holding a motorcycle registration form; all of its state lives in State
 * and MutableState holders owned by the caller, and the form reads and writes them through
 * property delegates. Choosing an owner, brand and model enables the save button. Its handler runs
 * inside vm.launch: it looks for a duplicate among the view model's motorcycles, and only if none
 * exists does it call saveMotorcycle. savingBike works as a busy flag that locks the text fields
 * and blocks a second save until that work ends.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity

internal fun LazyListScope.MotorcyclesItem(
    availableModels: List<ModelEntity>,
    vm: WorkshopViewModel,
    customersState: State<List<CustomerEntity>>,
    ownerState: MutableState<CustomerEntity?>,
    brandsState: State<List<BrandEntity>>,
    brandState: MutableState<BrandEntity?>,
    modelState: MutableState<ModelEntity?>,
    yearState: MutableState<String>,
    savingBikeState: MutableState<Boolean>,
    colorState: MutableState<String>,
    plateState: MutableState<String>,
    vinState: MutableState<String>,
    noticeState: MutableState<String>,
    showCatalogState: MutableState<Boolean>,
) {
    // These delegates write straight back into the caller's holders, so every assignment below
    // changes state that the caller also sees.
    val customers by customersState
    var owner by ownerState
    val brands by brandsState
    var brand by brandState
    var model by modelState
    var year by yearState
    var savingBike by savingBikeState
    var color by colorState
    var plate by plateState
    var vin by vinState
    var notice by noticeState
    var showCatalog by showCatalogState

    item {
        Section("Alta de motocicleta", "Puedes administrar las motocicletas aquí o registrarlas directamente durante la recepción.") {
            Picker("Propietario", customers, owner, { it.name }, { selectedOwner -> owner = selectedOwner })
            Picker("Marca", brands, brand, { it.name }, { selectedBrand ->
                brand = selectedBrand
                // A new brand invalidates the previously chosen model
                model = null
            })
            // The sixth argument is true only when a brand is chosen, so picking a model depends
            // on choosing a brand first.
            Picker("Modelo", availableModels, model, { it.name }, { selectedModel -> model = selectedModel }, brand != null)
            LabeledField("Año", year, { year = it }, enabled = !savingBike)
            LabeledField("Color", color, { color = it }, enabled = !savingBike)
            LabeledField("Placas", plate, { plate = it }, enabled = !savingBike)
            LabeledField("VIN / Serie", vin, { vin = it }, enabled = !savingBike)

            BusyButton(
                "Guardar motocicleta",
                savingBike,
                {
                    // Any missing selection quietly ends the handler, even though the enabled
                    // condition below should already prevent the tap.
                    val c = owner ?: return@BusyButton
                    val b = brand ?: return@BusyButton
                    val m = model ?: return@BusyButton
                    // This guards against a second tap arriving before the launched save has reset
                    // the flag.
                    if (savingBike) return@BusyButton
                    savingBike = true
                    // The old warning is cleared so that only the outcome of this attempt is
                    // shown.
                    notice = ""
                    vm.launch {
                        // A duplicate needs the same customer id, brand name and model name, and a
                        // plate that matches ignoring case, so "abc-12" matches "ABC-12"; year,
                        // color and VIN are not compared.
                        val existing = vm.motorcycles()
                            .firstOrNull { it.customerId == c.id && it.brand == b.name && it.model == m.name && it.plate.equals(plate, true) }
                        if (existing != null) {
                            notice = "Esta motocicleta ya está registrada."
                        } else {
                            // A null result is read as a failed save, which the snackbar below
                            // reports.
                            val motorcycle = vm.saveMotorcycle(
                                Motorcycle(
                                    customerId = c.id,
                                    brand = b.name,
                                    model = m.name,
                                    year = year,
                                    color = color,
                                    plate = plate,
                                    vin = vin,
                                ),
                            )
                            vm.snackbar(if (motorcycle == null) "No se pudo guardar la motocicleta" else "Motocicleta guardada")
                            // The fields are cleared only on success, so after a failure or a
                            // duplicate the user can correct them and retry. Owner, brand and
                            // model stay selected either way.
                            if (motorcycle != null) {
                                year = ""
                                color = ""
                                plate = ""
                                vin = ""
                            }
                        }
                        // The flag is reset on every path through the block, duplicate included.
                        savingBike = false
                    }
                },
                enabled = owner != null && brand != null && model != null,
            )
            if (notice.isNotBlank()) {
                Text(notice, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
            // This only flips the caller-owned flag; whatever shows the catalog reacts to it
            // elsewhere.
            OutlinedButton(onClick = { showCatalog = !showCatalog }, modifier = Modifier.fillMaxWidth()) {
                Text(if (showCatalog) "Ocultar catálogo local" else "Mostrar catálogo local")
            }
        }
    }
}
