/*
 * Adds a Compose lazy-list item for correcting the account of a finished work order. All state
 * lives in MutableState holders owned by the caller; the correction-mode flag switches the item
 * between a single entry button and the edit controls for discount and payment method. Saving
 * launches a coroutine on the supplied scope that calls updateFinishedOrderAccount and then
 * reloads order, reception, bike, parts, services, diagnostic and photos into those same holders.
 * A busy flag disables the inputs and blocks repeat saves until that work ends. Discount and total
 * arrive already computed as editedDiscount and editedTotal, so this item only shows and submits
 * them.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.PhotoEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.data.WorkOrderPartEntity
import com.ralderel.mototaller.data.WorkOrderServiceEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * editedDiscount and editedTotal are plain values captured by the save lambda, so a save submits
 * whatever the caller passed at the last composition.
 */
private fun LazyListScope.finishedAccountItem(
    scope: CoroutineScope,
    order: WorkOrderEntity,
    viewModel: WorkshopViewModel,
    orderId: String,
    context: Context,
    correctionModeState: MutableState<Boolean>,
    discountTextState: MutableState<String>,
    editedDiscount: Double,
    paymentMethodState: MutableState<String>,
    savingCorrectionState: MutableState<Boolean>,
    editedTotal: Double,
    actionNoticeState: MutableState<String>,
    orderState: MutableState<WorkOrderEntity?>,
    receptionState: MutableState<ReceptionEntity?>,
    bikeState: MutableState<MotorcycleEntity?>,
    orderPartsState: MutableState<List<WorkOrderPartEntity>>,
    servicesState: MutableState<List<WorkOrderServiceEntity>>,
    diagnosticState: MutableState<String>,
    servicePhotosState: MutableState<List<PhotoEntity>>,
) {
    item {
        Section(
            "Cuenta terminada",
            if (correctionModeState.value) "Modo de corrección activo. Ajusta refacciones, mano de obra, descuento o método de pago y guarda la corrección." else "La cuenta está cerrada. Si detectas un error puedes abrir una corrección sin cambiar la fecha ni la firma de entrega."
        ) {
            // Outside correction mode only the entry button shows; setting the flag recomposes the
            // item into the edit branch.
            if (!correctionModeState.value) {
                BusyButton("Corregir cuenta terminada", false, {
                    correctionModeState.value = true
                    actionNoticeState.value =
                        "Modo de corrección activado. Las refacciones y servicios se actualizan al agregarlos o eliminarlos; al terminar pulsa Guardar corrección para recalcular el total y el pago."
                })
            } else {
                // The discount is kept as raw typed text; this item never parses it, and the
                // Double actually saved comes in through editedDiscount.
                LabeledField(
                    "Descuento",
                    discountTextState.value,
                    { discountTextState.value = it },
                    enabled = !savingCorrectionState.value
                )
                // The identity label lambda shows each option string unchanged; the picker, like
                // the field, is locked while a save runs.
                Picker(
                    "Método de pago",
                    listOf("EFECTIVO", "TRANSFERENCIA", "TARJETA", "OTRO"),
                    paymentMethodState.value,
                    { it },
                    { paymentMethodState.value = it },
                    enabled = !savingCorrectionState.value
                )
                Text(
                    "Total corregido: ${money.format(editedTotal)}",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                BusyButton("Guardar corrección de cuenta", savingCorrectionState.value, {
                    // Checking the flag again inside the click keeps a second tap from launching
                    // another save while one is still in progress.
                    if (!savingCorrectionState.value) {
                        savingCorrectionState.value = true
                        scope.launch { try {
                            viewModel.updateFinishedOrderAccount(
                                orderId = orderId,
                                discount = editedDiscount,
                                total = editedTotal,
                                paymentMethod = paymentMethodState.value,
                                context = context
                            )
                            // Correction mode is left only after the update returns without
                            // throwing; on failure the user stays in it and sees the error
                            // message.
                            correctionModeState.value = false
                            actionNoticeState.value =
                                "Cuenta corregida y PDF de recibo actualizado."
                            // Reload the order data after saving the correction
                            orderState.value = viewModel.order(orderId)
                            receptionState.value = viewModel.reception(orderId)
                            // The bike is looked up from the freshly loaded order, so it becomes
                            // null when no order is found.
                            bikeState.value =
                                orderState.value?.let { viewModel.bike(it.bikeId) }
                            // first() takes the flow's current emission once instead of collecting
                            // it, so later changes are not observed here.
                            orderPartsState.value =
                                viewModel.orderParts(orderId).first()
                            servicesState.value =
                                viewModel.orderServices(orderId).first()
                            // Diagnostic notes fall back from the order to the reception, then to
                            // an empty string.
                            diagnosticState.value = orderState.value?.diagnosticNotes
                                ?: receptionState.value?.diagnosticNotes.orEmpty()
                            // The discount text is reset from the saved order, or "0" when there
                            // is none.
                            discountTextState.value =
                                orderState.value?.discount?.toString() ?: "0"
                            // A blank or missing payment method becomes EFECTIVO, the first picker
                            // option.
                            paymentMethodState.value =
                                orderState.value?.paymentMethod?.ifBlank { "EFECTIVO" }
                                    ?: "EFECTIVO"
                            // Without a reception the photo list becomes empty.
                            servicePhotosState.value =
                                receptionState.value?.let {
                                    viewModel.photos(it.id)
                                        .first()
                                        .filter { photo ->
                                            runCatching {
                                                // Only photos whose phase decodes to something other
                                                // than RECEPTION are kept; a phase that fails to
                                                // decode counts as RECEPTION and the photo is
                                                // dropped.
                                                json
                                                    .decodeFromString<Phase>(photo.phase)
                                                    .name
                                            }.getOrDefault("RECEPTION") != "RECEPTION"
                                        }
                                }.orEmpty()
                        } catch (e: Exception) {
                            // The exception's own message is shown when present, otherwise a fixed
                            // fallback text.
                            actionNoticeState.value = e.message ?: "No fue posible corregir la cuenta."
                        } finally {
                            // The busy flag is cleared after every reload finishes, or after the
                            // update or a reload throws, so the fields and buttons come back.
                            savingCorrectionState.value = false
                        } }
                    }
                })
                // Closing without saving restores only the discount text and payment method from
                // the order passed in; parts and services are not touched here.
                OutlinedButton(
                    onClick = {
                        correctionModeState.value = false
                        discountTextState.value = order.discount.toString()
                        paymentMethodState.value =
                            order.paymentMethod.ifBlank { "EFECTIVO" }
                        actionNoticeState.value =
                            "Modo de corrección cerrado. Los conceptos ya agregados o eliminados permanecen aplicados."
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !savingCorrectionState.value
                ) {
                    Text("Cerrar corrección sin cambios adicionales")
                }
            }
        }
    }
}
