/*
 * Saves the typed diagnosis onto a work order and moves the order to the "REPAIR" status. It then
 * shows a confirmation, refreshes the repair screen's state holders and asks for an immediate
 * sync. The steps run in a fixed order: write to the repository, set the notice, reload, then
 * sync. All of them sit inside try/finally, so savingDiagnostic is cleared on every exit.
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

internal suspend fun repairDiagnosticSave(
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    context: Context,
    diagnostic: MutableState<String>,
    actionNotice: MutableState<String>,
    orderId: String,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    discountText: MutableState<String>,
    paymentMethod: MutableState<String>,
    servicePhotos: MutableState<List<PhotoEntity>>,
    savingDiagnostic: MutableState<Boolean>,
) {
    try {
        // The copy is built from the order passed in, not from orderState, so every field other
        // than diagnosis and status keeps that snapshot's value.
        vm.repo.updateOrder(
            order.copy(
                diagnosis = diagnostic.value,
                status = "REPAIR",
            ),
        )
        // Reached only if updateOrder returned without throwing; on failure the notice keeps its
        // previous text and the exception propagates after the finally block.
        actionNotice.value = "Diagnóstico guardado y orden actualizada a En reparación."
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
        savingDiagnostic.value = false
    }
}
