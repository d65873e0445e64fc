/*
 * Marks a work order as "READY", tells the user the motorcycle is ready for delivery, reloads the
 * repair screen's state holders and requests an immediate sync. Only the status changes; the
 * diagnosis and all other fields are written back as they are in the order argument. The
 * updatingStatus flag is reset in finally whether the steps succeed or throw.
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

internal suspend fun repairReady(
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
        vm.repo.updateOrder(
            order.copy(
                status = "READY",
            ),
        )
        actionNotice.value = "La motocicleta quedó marcada como lista para entrega."
        // Runs after the write, so any re-read of the order happens once the new status is stored.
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
        // Skipped if updateOrder or the reload throws, so a failed save requests no sync.
        SyncScheduler.runNow(context)
    } finally {
        updatingStatus.value = false
    }
}
