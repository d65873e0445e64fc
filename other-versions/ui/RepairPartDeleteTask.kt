/*
 * Removes one part charge from a work order and brings the repair screen up to date. run deletes
 * the part through the view model's repository and posts a notice. It reloads the order,
 * reception, bike, parts, services and form fields through reloadRepairScreen, clears the pending
 * deletion and starts a sync. Whether it succeeds or fails, it lowers the deletingCharge flag at
 * the end.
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

@Suppress("unused")
private class RepairPartDeleteTask(
    private val vm: WorkshopViewModel,
    private val item: WorkOrderPartEntity,
    private val context: Context,
    private val actionNotice: MutableState<String>,
    private val orderId: String,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>,
    private val paymentMethod: MutableState<String>,
    private val servicePhotos: MutableState<List<PhotoEntity>>,
    private val partToDelete: MutableState<WorkOrderPartEntity?>,
    private val deletingCharge: MutableState<Boolean>,
) {
    /**
     * If the removal or reload throws, the later steps are skipped and the exception reaches the
     * caller. The finally block still clears the busy flag.
     */
    suspend fun run() {
        try {
            // If this throws, no notice is set and partToDelete keeps its value.
            vm.repo.removeOrderPart(item)
            actionNotice.value = "Refacción eliminada del desglose."
            reloadRepairScreen(
                vm,
                orderId,
                order,
                reception,
                bike,
                orderParts,
                services,
                diagnostic,
                discountText,
                paymentMethod,
                servicePhotos,
            )
            // Cleared only after the reload succeeds, so a failure leaves the part still marked
            // for deletion.
            partToDelete.value = null
            // Sync starts only after the local removal and reload have both completed.
            SyncScheduler.runNow(context)
        } finally {
            deletingCharge.value = false
        }
    }
}
