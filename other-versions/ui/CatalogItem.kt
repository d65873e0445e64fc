/*
 * Adds a lazy-list item holding a form that creates brands and models through vm.repo. Each add
 * button sets its saving flag, starts the repository call inside vm.launch and clears the flag in
 * a finally block, so the button and its field come back even if the call throws. Picking or
 * creating a brand clears the chosen model. The caller owns every state holder, so results reach
 * the rest of the screen through them.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.ModelEntity

private fun LazyListScope.CatalogItem(
    vm: WorkshopViewModel,
    newBrand: MutableState<String>,
    savingBrand: MutableState<Boolean>,
    brand: MutableState<BrandEntity?>,
    model: MutableState<ModelEntity?>,
    brands: State<List<BrandEntity>>,
    newModel: MutableState<String>,
    savingModel: MutableState<Boolean>,
) {
  item {
    Section(
        "Catálogo de marcas y modelos",
        "También puedes dar de alta marcas y modelos aquí; en recepción se crean automáticamente si no existen.",
    ) {
      LabeledField(
          "Nueva marca",
          newBrand.value,
          { newBrand.value = it },
          enabled = !savingBrand.value,
      )
      BusyButton(
          "Agregar marca",
          savingBrand.value,
          {
            // The saving check stops a second tap from starting another add while one runs, and
            // blank names are ignored.
            if (!savingBrand.value && newBrand.value.isNotBlank()) {
              savingBrand.value = true
              vm.launch {
                try {
                  // newBrand is read when the coroutine runs, but its field is disabled while
                  // saving, so the text cannot change first.
                  val created = vm.repo.addBrand(newBrand.value)
                  brand.value = created
                  model.value = null
                  newBrand.value = ""
                } finally {
                  savingBrand.value = false
                }
              }
            }
          },
          enabled = newBrand.value.isNotBlank(),
      )
      HorizontalDivider()
      Picker(
          "Marca para el nuevo modelo",
          brands.value,
          brand.value,
          BrandEntity::name,
      ) {
        brand.value = it
        model.value = null
      }
      LabeledField(
          "Nuevo modelo",
          newModel.value,
          { newModel.value = it },
          enabled = !savingModel.value,
      )
      BusyButton(
          "Agregar modelo",
          savingModel.value,
          {
            // The brand is captured at tap time, so the model goes to that brand even if the
            // picker changes during the call.
            val selectedBrand = brand.value
            if (!savingModel.value && selectedBrand != null && newModel.value.isNotBlank()) {
              savingModel.value = true
              vm.launch {
                try {
                  val created = vm.repo.addModel(selectedBrand.id, newModel.value)
                  // Selected only while its brand is still the one picked.
                  if (brand.value?.id == selectedBrand.id) model.value = created
                  newModel.value = ""
                } finally {
                  savingModel.value = false
                }
              }
            }
          },
          enabled = brand.value != null && newModel.value.isNotBlank(),
      )
    }
  }
}
