/*
 * Shows the labour or service entry fields for a repair and, when the button is tapped, adds that
 * service to the work order. The two LabeledFields write straight into svc and svcPrice. The
 * BusyButton reads them and sets addingService, which locks the fields and further taps. In a
 * coroutine it then parses the price, stores the service through vm.repo, clears the inputs,
 * reloads the screen states and calls SyncScheduler.runNow. addingService is the shared lock and
 * is reset in every outcome.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import com.ralderel.mototaller.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RepairScreenServiceContent(
    scope: CoroutineScope,
    vm: WorkshopViewModel,
    workOrder: WorkOrderEntity,
    orderId: String,
    context: Context,
    svc: MutableState<String>,
    addingService: MutableState<Boolean>,
    svcPrice: MutableState<String>,
    actionNotice: MutableState<String?>,
    order: MutableState<WorkOrderEntity?>,
    reception: MutableState<ReceptionEntity?>,
    bike: MutableState<MotorcycleEntity?>,
    orderParts: MutableState<List<WorkOrderPartEntity>>,
    services: MutableState<List<WorkOrderServiceEntity>>,
    diagnostic: MutableState<String>,
    discountText: MutableState<String>,
    paymentMethod: MutableState<String>,
    servicePhotos: MutableState<List<PhotoEntity>>,
) {
    // Both fields are disabled while addingService is true, so the values being saved cannot
    // change while the coroutine runs.
    LabeledField(
        "Servicio",
        svc.value,
        { value: String -> svc.value = value },
        enabled = !addingService.value
    )
    LabeledField(
        "Precio",
        svcPrice.value,
        { value: String -> svcPrice.value = value },
        enabled = !addingService.value
    )
    // The button is enabled only when the description is not blank; the price may be left empty.
    BusyButton(
        text = "Agregar servicio",
        busy = addingService.value,
        enabled = svc.value.isNotBlank(),
        onClick = {
            // Ignore taps while a previous add is still running
            if (!addingService.value && svc.value.isNotBlank()) {
                // The flag is set before launching, so a second tap before the coroutine starts
                // already fails the guard above.
                addingService.value = true
                scope.launch {
                    try {
                        // The description is trimmed. A blank price becomes 0.0 and "150.5" gives
                        // 150.5; a price that is not a number, such as "abc", is refused.
                        val price = svcPrice.value.ifBlank { "0" }.toDoubleOrNull()
                        // An invalid price leaves both inputs as typed so they can be corrected.
                        // return@launch still passes through finally, which clears the busy flag.
                        if (price == null) { actionNotice.value = "Escribe un precio válido."; return@launch }
                        vm.repo.addService(
                            workOrder.id,
                            svc.value.trim(),
                            price
                        )
                        // Inputs are cleared only after addService returns, so a failed add keeps
                        // what the user typed.
                        svc.value = ""
                        svcPrice.value = ""
                        actionNotice.value = "Mano de obra / servicio agregado correctamente."
                        // The reload runs only after the service has been stored. It receives the
                        // order, reception, bike, parts, services, diagnostic, discount, payment
                        // and photo states.
                        reloadRepairScreen(
                            vm = vm,
                            orderId = orderId,
                            orderState = order,
                            receptionState = reception,
                            bikeState = bike,
                            orderPartsState = orderParts,
                            servicesState = services,
                            diagnostic = diagnostic,
                            discountText = discountText,
                            paymentMethod = paymentMethod,
                            servicePhotos = servicePhotos,
                        )
                        // Runs last, after both the local save and the reload have completed.
                        SyncScheduler.runNow(context)
                    } finally {
                        // Runs whether the block finishes, returns early or throws, so the fields
                        // and button never stay locked.
                        addingService.value = false
                    }
                }
            }
        }
    )
}
