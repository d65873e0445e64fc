/*
 * Adds one lazy-list item that renders the intake-conditions section of a form, binding each input
 * to a state holder supplied by the caller. Each control writes its new value straight into its
 * holder, and every control is disabled while saving is true, so edits cannot change the values
 * during a save.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

/**
 * The function only reads and writes these holders, so the values live as long as the caller keeps
 * the same instances.
 */
fun LazyListScope.ReceptionConditionsItem(
    km: MutableState<String>,
    saving: MutableState<Boolean>,
    fuel: MutableFloatState,
    keys: MutableState<String>,
    fault: MutableState<String>,
    requested: MutableState<String>,
    condition: MutableState<String>,
) = item {
    Section("3. Condiciones de ingreso") {
        LabeledField(
            "Kilometraje",
            km.value,
            { km.value = it },
            enabled = !saving.value,
        )
        // The slider snaps to multiples of 25, so toInt shows exact values, such as 75f shown as
        // "75%".
        Text("Combustible: ${fuel.floatValue.toInt()}%")
        // Fuel level from 0 to 100 in quarter steps
        Slider(
            value = fuel.floatValue,
            onValueChange = { fuel.floatValue = it },
            valueRange = 0f..100f,
            steps = 3,
            enabled = !saving.value,
        )
        LabeledField(
            "Número de llaves",
            keys.value,
            { keys.value = it },
            enabled = !saving.value,
        )
        // This field and the two below allow several lines for free-text descriptions.
        LabeledField(
            "Falla reportada",
            fault.value,
            { fault.value = it },
            singleLine = false,
            enabled = !saving.value,
        )
        LabeledField(
            "Trabajo solicitado",
            requested.value,
            { requested.value = it },
            singleLine = false,
            enabled = !saving.value,
        )
        LabeledField(
            "Daños / condiciones / accesorios",
            condition.value,
            { condition.value = it },
            singleLine = false,
            enabled = !saving.value,
        )
    }
}
