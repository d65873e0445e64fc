/*
 * Renders a delete button for one part charge on a repair order. When tapped, it removes the part
 * through the view model and posts a notice. It then hands every screen state holder to
 * reloadRepairScreen, clears the selected part and requests an immediate sync.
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
 * Every state holder comes from the caller, so any value this button changes shows wherever the
 * caller reads that holder.
 */
@Composable
fun RepairScreenDeleteChargeButton(scope: CoroutineScope, vm: WorkshopViewModel, item: WorkOrderPartEntity, orderId: String, context: Context, deletingCharge: MutableState<Boolean>, actionNotice: MutableState<String>, order: MutableState<WorkOrderEntity?>, reception: MutableState<ReceptionEntity?>, bike: MutableState<MotorcycleEntity?>, orderParts: MutableState<List<WorkOrderPartEntity>>, services: MutableState<List<WorkOrderServiceEntity>>, diagnostic: MutableState<String>, discountText: MutableState<String>, paymentMethod: MutableState<String>, servicePhotos: MutableState<List<PhotoEntity>>, partToDelete: MutableState<WorkOrderPartEntity?>) {
// Checking the flag and setting it before launch keeps a second tap from starting another removal
// while one runs. The finally block clears the flag even if a step throws. In that case every
// later step is skipped, so partToDelete stays set and no sync runs.
BusyButton(text="Eliminar",busy=deletingCharge.value,onClick={if(!deletingCharge.value){deletingCharge.value=true;scope.launch{try{vm.removePart(item);actionNotice.value="Item eliminado del desglose.";reloadRepairScreen(vm,orderId,order,reception,bike,orderParts,services,diagnostic,discountText,paymentMethod,servicePhotos);partToDelete.value=null;SyncScheduler.runNow(context)}finally{deletingCharge.value=false}}}},modifier=Modifier.widthIn(min=140.dp))
}
