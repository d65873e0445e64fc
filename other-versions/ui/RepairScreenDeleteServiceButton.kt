/*
 * Renders a delete button for one labour or service line on a repair order. When tapped, it calls
 * the repository's removeService directly instead of a view model method and posts a notice. It
 * then refreshes the screen state through reloadRepairScreen, clears serviceToDelete and requests
 * an immediate sync.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import com.ralderel.mototaller.sync.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The busy flag and all state holders are owned by the caller, and orderId selects which order
 * reloadRepairScreen loads into them.
 */
@Composable
fun RepairScreenDeleteServiceButton(scope: CoroutineScope, vm: WorkshopViewModel, item: WorkOrderServiceEntity, orderId: String, context: Context, deletingCharge: MutableState<Boolean>, actionNotice: MutableState<String>, order: MutableState<WorkOrderEntity?>, reception: MutableState<ReceptionEntity?>, bike: MutableState<MotorcycleEntity?>, orderParts: MutableState<List<WorkOrderPartEntity>>, services: MutableState<List<WorkOrderServiceEntity>>, diagnostic: MutableState<String>, discountText: MutableState<String>, paymentMethod: MutableState<String>, servicePhotos: MutableState<List<PhotoEntity>>, serviceToDelete: MutableState<WorkOrderServiceEntity?>) {
// The removal finishes before the reload, so the refreshed services list is read after the item is
// gone. serviceToDelete is cleared only once both steps succeed. The finally block re-enables the
// button even when a step fails.
BusyButton(text="Eliminar",busy=deletingCharge.value,onClick={if(!deletingCharge.value){deletingCharge.value=true;scope.launch{try{vm.repo.removeService(item);actionNotice.value="Mano de obra / servicio eliminado del desglose.";reloadRepairScreen(vm,orderId,order,reception,bike,orderParts,services,diagnostic,discountText,paymentMethod,servicePhotos);serviceToDelete.value=null;SyncScheduler.runNow(context)}finally{deletingCharge.value=false}}}},modifier=Modifier.widthIn(min=140.dp))
}
