/*
 * Renders the "Desglose" section of a work order inside a lazy list item. The class holds totals
 * already computed by its caller, together with the shared state holders. Its only member wraps
 * DesgloseContent in a Section and picks the subtitle according to whether charges are editable.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

private class DesgloseSection(
    private val editableCharges: Boolean,
    private val partTotal: Double,
    private val svcTotal: Double,
    private val editedDiscount: Double,
    private val order: WorkOrderEntity,
    private val editedTotal: Double,
    private val savedTotal: Double,
    private val orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    private val servicesState: MutableState<List<WorkOrderServiceEntity>>,
    private val partToDeleteState: MutableState<WorkOrderPartEntity?>,
    private val deletingChargeState: MutableState<Boolean>,
    private val serviceToDeleteState: MutableState<WorkOrderServiceEntity?>,
    private val correctionModeState: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on LazyItemScope inside the class, so it can only be called with
     * both a DesgloseSection instance and an item scope as receivers, e.g. with(section) {
     * invoke() } inside item { }.
     */
    @Composable fun LazyItemScope.invoke() {
        // editableCharges chooses between the prompt to remove charges entered by mistake and the
        // closed-account notice that points to the correction button.
        Section("Desglose", if (editableCharges) "Revisa los cargos. Puedes eliminar conceptos capturados por error." else "Cuenta cerrada. Pulsa Corregir cuenta terminada para modificar cargos.", {
            // Apart from editableCharges, no constructor value is read here. All of them are
            // forwarded unchanged by name.
            DesgloseContent(
                partTotal = partTotal,
                svcTotal = svcTotal,
                editedDiscount = editedDiscount,
                order = order,
                editedTotal = editedTotal,
                savedTotal = savedTotal,
                orderPartsState = orderPartsState,
                servicesState = servicesState,
                editableCharges = editableCharges,
                partToDeleteState = partToDeleteState,
                deletingChargeState = deletingChargeState,
                serviceToDeleteState = serviceToDeleteState,
                correctionModeState = correctionModeState
            )
        })

    }
}
