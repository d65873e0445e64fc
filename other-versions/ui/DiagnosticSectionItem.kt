/*
 * Renders a lazy-list section where the repair diagnostic is edited and the work order's repair
 * status is advanced. The class holds the screen's shared MutableState holders and passes them,
 * with the view model, order and context, into suspend repair helpers launched on the given scope.
 * Each button sets its busy flag before launching and hands that same flag to the helper, so
 * Compose state alone guards against overlapping requests. When delivered is true, the actions
 * give way to a read-only notice.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * delivered is a constructor val, so the section changes to its closed form only when the caller
 * builds a new instance with a new value.
 */
class DiagnosticSectionItem(
    private val delivered: Boolean,
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val order: WorkOrderEntity?,
    private val orderId: String,
    private val context: Context,
    private val diagnostic: MutableState<String>,
    private val savingDiagnostic: MutableState<Boolean>,
    private val actionNotice: MutableState<String?>,
    private val orderState: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val discountText: MutableState<String>,
    private val paymentMethod: MutableState<String>,
    private val servicePhotos: MutableState<List<PhotoEntity>>,
    private val updatingStatus: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Section("Diagnóstico y estado") {
            // The helper receives the diagnostic holder rather than a copy of its text, so
            // disabling the field while saving keeps the text from changing while that call may
            // still read it.
            LabeledField("Diagnóstico", diagnostic.value, { diagnostic.value = it }, singleLine = false, enabled = !delivered && !savingDiagnostic.value)
            if (!delivered) {
                BusyButton("Guardar diagnóstico / En reparación", savingDiagnostic.value, {
                    // Re-checks the flag inside the click handler because a second tap can arrive
                    // before recomposition disables the button. Setting it to true before
                    // launching closes that window. The flag is passed into repairDiagnosticSave,
                    // which is left to reset it.
                    if (!savingDiagnostic.value) {
                        savingDiagnostic.value = true
                        scope.launch {
                            repairDiagnosticSave(vm, order, context, diagnostic, actionNotice, orderId, orderState, reception, bike, orderParts, services, discountText, paymentMethod, servicePhotos, savingDiagnostic)
                        }
                    }
                })
                // Both status buttons share updatingStatus, so tapping either shows both as busy
                // and blocks the other until the flag clears; saving uses its own flag and can
                // overlap a status change.
                BusyButton("Esperando refacción", updatingStatus.value, {
                    if (!updatingStatus.value) {
                        updatingStatus.value = true
                        scope.launch {
                            repairWaitingPart(vm, order, context, actionNotice, orderId, orderState, reception, bike, orderParts, services, diagnostic, discountText, paymentMethod, servicePhotos, updatingStatus)
                        }
                    }
                })
                BusyButton("Marcar lista para entrega", updatingStatus.value, {
                    if (!updatingStatus.value) {
                        updatingStatus.value = true
                        scope.launch {
                            repairReady(vm, order, context, actionNotice, orderId, orderState, reception, bike, orderParts, services, diagnostic, discountText, paymentMethod, servicePhotos, updatingStatus)
                        }
                    }
                })
            } else {
                // Replaces all three buttons; the field above stays visible but disabled because
                // its enabled check also tests delivered.
                Text("La reparación está cerrada. El diagnóstico se conserva como historial.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
