/*
 * Renders the delivery section of a work order: a discount field, a payment-method picker and two
 * action buttons, all of which read and write MutableState holders owned by the caller. Each
 * button sets its busy flag and launches a coroutine in the given scope. That coroutine validates
 * the discount text, makes one repository write, then reloads the order, reception, motorcycle,
 * parts, services, diagnostic notes and checkout photo into the shared states. The busy flag is
 * cleared in invokeOnCompletion, so it resets after success, an early return or an exception. Only
 * the delivery path requests an immediate sync.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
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

// "Entrega" section of the repair screen: discount, payment method and checkout of the order.
internal class DeliveryItem(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val entity: WorkOrderEntity,
    private val orderId: String, private val context: Context,
    private val discountText: MutableState<String>, private val applyingDiscount: MutableState<Boolean>, private val delivering: MutableState<Boolean>,
    private val paymentMethod: MutableState<String>,
    private val actionNotice: MutableState<String?>, private val order: MutableState<WorkOrderEntity?>, private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>, private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>, private val diagnostic: MutableState<String>,
    private val servicePhotos: MutableState<List<PhotoEntity>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = Section("Entrega") {
        // Editing is disabled while either job runs, so the text cannot change between validation
        // and parsing.
        LabeledField(
            label = "Descuento",
            value = discountText.value,
            onValueChange = { discountText.value = it },
            enabled = !applyingDiscount.value && !delivering.value
        )
        // The label returns each option unchanged, so the stored value equals the shown text. Only
        // the delivery button reads this choice.
        Picker(
            title = "Método de pago",
            options = listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA", "OTRO"),
            selected = paymentMethod.value,
            label = { it },
            onSelected = { paymentMethod.value = it },
            enabled = !delivering.value
        )
        BusyButton(
            label = "Aplicar descuento",
            busy = applyingDiscount.value,
            onClick = {
                if (!applyingDiscount.value) {
                    // The flag is set synchronously before the launch, so a second tap before the
                    // coroutine starts finds it true and does nothing.
                    applyingDiscount.value = true
                    scope.launch {
                        // Blank text is checked as "0", so "" passes while "abc" stops here with a
                        // notice. The early return still completes the job, so invokeOnCompletion
                        // clears the busy flag.
                        if (discountText.value.ifBlank { "0" }.toDoubleOrNull() == null) { actionNotice.value = "Escribe un descuento válido."; return@launch }
                        suspend {
                            actionNotice.value = null
                            // Blank text becomes a discount of 0.0; text that does not parse, such
                            // as a comma decimal "12,5", was refused above.
                            val discount = discountText.value.toDoubleOrNull() ?: 0.0
                            // On this path the payment method is sent as null, and the picker's
                            // value is not used.
                            vm.repo.applyDiscountAndRefreshStock(
                                orderId = orderId,
                                discountTotal = discount,
                                paymentMethod = null,
                                updatedBy = AppSession.currentUser?.id
                            )
                            order.value = vm.repo.workOrder(orderId)
                            // The reception must load first, because the next line reads the
                            // motorcycle id from reception.value. A null receptionId leaves both
                            // values null.
                            reception.value = entity.receptionId?.let { vm.repo.reception(it) }
                            bike.value = reception.value?.motorcycleId?.let { vm.repo.motorcycle(it) }
                            orderParts.value = vm.repo.parts(orderId)
                            services.value = vm.repo.services(orderId)
                            diagnostic.value = vm.repo.latestDiagnostic(orderId)?.receptionNotes.orEmpty()
                            // Wraps the single nullable checkout photo in a list, which is empty
                            // when there is no photo.
                            servicePhotos.value = listOf(vm.repo.latestCheckoutPhoto(orderId)).filterNotNull()
                        }.invoke()
                        // This line runs only if every call above returned without throwing.
                        actionNotice.value = "Descuento aplicado correctamente."
                    }.invokeOnCompletion { applyingDiscount.value = false }
                }
            }
        )
        BusyButton(
            label = "Cobrar y entregar",
            busy = delivering.value,
            onClick = {
                if (!delivering.value) {
                    delivering.value = true
                    scope.launch {
                        // Same check as the discount button: "15.5" passes as 15.5, while "15,5"
                        // stops here.
                        if (discountText.value.ifBlank { "0" }.toDoubleOrNull() == null) { actionNotice.value = "Escribe un descuento válido."; return@launch }
                        suspend {
                            actionNotice.value = null
                            // Passes the entity captured at construction, not the refreshed
                            // order.value, along with the parsed discount and the selected payment
                            // method.
                            vm.repo.deliverAndRefreshStock(entity, discountText.value.toDoubleOrNull() ?: 0.0, paymentMethod.value, AppSession.currentUser?.id)
                            order.value = vm.repo.workOrder(orderId)
                            reception.value = entity.receptionId?.let { vm.repo.reception(it) }
                            bike.value = reception.value?.motorcycleId?.let { vm.repo.motorcycle(it) }
                            orderParts.value = vm.repo.parts(orderId)
                            services.value = vm.repo.services(orderId)
                            diagnostic.value = vm.repo.latestDiagnostic(orderId)?.receptionNotes.orEmpty()
                            servicePhotos.value = listOf(vm.repo.latestCheckoutPhoto(orderId)).filterNotNull()
                        }.invoke()
                        actionNotice.value = "Orden cobrada y entregada correctamente."
                        // Sync is requested only after a successful delivery, never after a
                        // discount.
                        SyncScheduler.runNow(context)
                    }.invokeOnCompletion { delivering.value = false }
                }
            }
        )
    }
}
