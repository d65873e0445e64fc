/*
 * Shows a busy-aware button, labelled for sending a note by WhatsApp, that starts sendRepairNote
 * in a coroutine. The sharingNote flag both drives the button's busy display and blocks repeat
 * taps. A tap sets it and launches the work on the supplied scope, passing along the shared
 * mutable states so the launched code can read and write them. Content needs a ColumnScope
 * receiver.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class SharingNoteSection(
    private val scope: CoroutineScope,
    private val model: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val reception: ReceptionEntity?,
    private val customers: State<List<CustomerEntity>>,
    private val brands: State<List<BrandEntity>>,
    private val models: State<List<ModelEntity>>,
    private val context: Context,
    private val sharingNote: MutableState<Boolean>,
    private val bike: MutableState<MotorcycleEntity>,
    private val paymentMethod: MutableState<String>,
    private val actionNotice: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        // The click lambda is remembered with scope, model, workOrder, reception, the three list
        // states and context as keys, and it reads sharingNote.value at tap time rather than at
        // composition.
        BusyButton(
            label = "Generar / enviar nota por WhatsApp",
            busy = sharingNote.value,
            onClick = remember(scope, model, workOrder, reception, customers, brands, models, context) {
                {
                    // Ignore taps while a note is already being generated
                    if (!sharingNote.value) {
                        // Raised before launching, so a second tap that arrives before the
                        // coroutine runs is already rejected and the button shows busy at once.
                        sharingNote.value = true
                        // The click handler returns straight away while the note work runs on the
                        // given scope; nothing in this method clears sharingNote afterwards.
                        scope.launch {
                            // The state holders themselves are passed, not their current values,
                            // so sendRepairNote can update bike, paymentMethod, actionNotice and
                            // sharingNote.
                            sendRepairNote(
                                model,
                                workOrder,
                                reception,
                                context,
                                bike,
                                customers,
                                brands,
                                models,
                                paymentMethod,
                                actionNotice,
                                sharingNote
                            )
                        }
                    }
                }
            }
        )
    }
}
