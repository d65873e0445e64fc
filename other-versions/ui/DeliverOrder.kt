/*
 * Closes a work order as delivered and paid in one pass. It works out the amount to charge from
 * the charges currently held in screen state, writes the order's status and payment, reloads the
 * screen state, and then asks for an immediate sync. The steps run in sequence inside one suspend
 * call, so an exception in any write skips the later steps, while the finally block still clears
 * the delivering flag.
 */
package com.ralderel.mototaller.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import com.ralderel.mototaller.sync.SyncScheduler

private suspend fun deliverOrder(
    actionNotice: MutableState<String?>,
    orderId: String,

    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    discountText: MutableState<String>,
    paymentMethodState: MutableState<String>,
    servicePhotosState: MutableState<List<PhotoEntity>>,
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    context: Context,
    deliveringState: MutableState<Boolean>,
) {
    try {
        // Unparseable text keeps the order's stored discount.
        val finalDiscount = discountText.value.toDoubleOrNull() ?: order.discount
        // Parts plus services minus discount, never below zero
        val total = (orderPartsState.value.sumOf { line -> line.quantity * line.salePrice } + servicesState.value.sumOf { it.price } - finalDiscount).coerceAtLeast(0.0)
        vm.repo.updateOrder(order.copy(status = "DELIVERED", discount = finalDiscount, paymentStatus = "PAID", paymentMethod = paymentMethodState.value, deliverySignaturePath = "", deliveredAt = System.currentTimeMillis()))
        // Stores the same total computed above, so the recorded payment matches the amount shown
        // in the notice.
        vm.repo.replacePayment(order.id, total, paymentMethodState.value)
        actionNotice.value = "Entrega registrada correctamente. Cobro: ${money.format(total)}."
        reloadRepairScreen(vm, orderId, orderState, receptionState, bikeState, orderPartsState, servicesState, diagnosticState, discountText, paymentMethodState, servicePhotosState)
        // The sync is requested only after the local writes and the reload have completed.
        SyncScheduler.runNow(context)
    } finally {
        deliveringState.value = false
    }
}
