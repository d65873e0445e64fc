/*
 * Sets a work order's status to "WAITING_PART" and shows a notice that the order is waiting for a
 * spare part. It then reloads the repair screen's state holders and requests an immediate sync, in
 * that order. Any exception from these steps propagates to the caller, and the finally block still
 * clears updatingStatus.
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

internal suspend fun repairWaitingPart(
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    context: Context,
    actionNotice: MutableState<String>,
    orderId: String,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnostic: MutableState<String>,
    discountText: MutableState<String>,
    paymentMethod: MutableState<String>,
    servicePhotos: MutableState<List<PhotoEntity>>,
    updatingStatus: MutableState<Boolean>,
) {
    try {
        // Only status is replaced; diagnosis and every other field are written back exactly as
        // they are in the order argument.
        vm.repo.updateOrder(
            order.copy(
                status = "WAITING_PART",
            ),
        )
        actionNotice.value = "Estado actualizado: esperando refacción."
        reloadRepairScreen(
            vm = vm,
            orderId = orderId,
            orderState = orderState,
            receptionState = receptionState,
            bikeState = bikeState,
            orderPartsState = orderPartsState,
            servicesState = servicesState,
            diagnostic = diagnostic,
            discountText = discountText,
            paymentMethod = paymentMethod,
            servicePhotos = servicePhotos,
        )
        SyncScheduler.runNow(context)
    } finally {
        // Cleared in finally, so the busy flag cannot stay set after a failed update, reload or
        // sync request.
        updatingStatus.value = false
    }
}
