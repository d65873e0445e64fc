/*
 * Saves a work order's discount from the text the user typed, then reloads the repair screen's
 * state from the repository. Bad input is reported through actionNotice. Exceptions from the
 * repository propagate, and the finally block still resets the in-progress flag.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState

import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity

private suspend fun applyDiscount(applyingDiscountState: MutableState<Boolean>, discountText: MutableState<String>, actionNotice: MutableState<String?>, vm: WorkshopViewModel, order: WorkOrderEntity, orderId: String, orderState: MutableState<WorkOrderEntity?>, receptionState: MutableState<ReceptionEntity?>, bikeState: MutableState<MotorcycleEntity?>, orderPartsState: MutableState<List<WorkOrderPartEntity>>, servicesState: MutableState<List<WorkOrderServiceEntity>>, diagnosticState: MutableState<String>, paymentMethodState: MutableState<String>, servicePhotosState: MutableState<List<PhotoEntity>>) {
    try {
        // Blank input is saved as a zero discount; other text that does not parse as a number is
        // refused and the stored discount stays as it was.
        val discount = discountText.value.ifBlank { "0" }.toDoubleOrNull()
        if (discount == null) { actionNotice.value = "Escribe un descuento válido."; return }
        // Writes a copy of the passed-in order with only the discount replaced. For example, blank
        // text is stored as 0.0 and "120.5" as 120.5.
        vm.repo.updateOrder(order.copy(discount = discount))
        actionNotice.value = "Descuento aplicado correctamente."
        // The reload runs after the write and also refreshes discountText, so the field shows the
        // stored value instead of what was typed.
        reloadRepairScreen(vm, orderId, orderState, receptionState, bikeState, orderPartsState, servicesState, diagnosticState, discountText, paymentMethodState, servicePhotosState)
    } finally {
        // Runs on success, on the early return for bad input and on exceptions, so the flag never
        // stays true.
        applyingDiscountState.value = false
    }
}
