/*
 * Shows a form for adding an external part to a work order and handles its submission. invoke
 * draws four text fields and a button, all bound to MutableState holders passed into the
 * constructor. The click handler starts a coroutine on scope that parses the fields, calls
 * vm.repo.addExternalPart, clears the form, reloads the repair screen's states and asks
 * SyncScheduler to sync. addingExternal works as a busy flag: while it is set, the fields are
 * disabled and new clicks are ignored, and it is cleared in finally.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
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
 * The constructor holds the form fields, the busy flag, the notice text and every screen state
 * that reloadRepairScreen refills after a part is saved.
 */
class ExternalPartSectionContent(
    private val scope: CoroutineScope,
    private val vm: WorkshopViewModel,
    private val workOrder: WorkOrderEntity,
    private val orderId: String,
    private val context: Context,
    private val extDesc: MutableState<String>,
    private val addingExternal: MutableState<Boolean>,
    private val extQty: MutableState<String>,
    private val extBuy: MutableState<String>,
    private val extSale: MutableState<String>,
    private val actionNotice: MutableState<String>,
    private val order: MutableState<WorkOrderEntity?>,
    private val reception: MutableState<ReceptionEntity?>,
    private val bike: MutableState<MotorcycleEntity?>,
    private val orderParts: MutableState<List<WorkOrderPartEntity>>,
    private val services: MutableState<List<WorkOrderServiceEntity>>,
    private val diagnostic: MutableState<String>,
    private val discountText: MutableState<String>,
    private val paymentMethod: MutableState<String>,
    private val servicePhotos: MutableState<List<PhotoEntity>>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        section: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // The part is stored under workOrder.id, while orderId is used only for the reload and as
        // a cache key.
        val realOrderId = workOrder.id
        // Each field is disabled while addingExternal is set, so the inputs cannot change while
        // the save is running.
        LabeledField("Descripción", extDesc.readText(), extDesc::writeText, enabled = !addingExternal.readFlag(), composer = composer)
        LabeledField("Cantidad", extQty.readText(), extQty::writeText, enabled = !addingExternal.readFlag(), composer = composer)
        LabeledField("Precio de compra (opcional)", extBuy.readText(), extBuy::writeText, enabled = !addingExternal.readFlag(), composer = composer)
        LabeledField("Precio de venta unitario", extSale.readText(), extSale::writeText, enabled = !addingExternal.readFlag(), composer = composer)
        // Enabled only for a non-blank description and a quantity that parses above zero. For
        // example, "0" or "abc" gives 0, which disables the button, and "2" enables it.
        BusyButton(
            "Agregar refacción",
            loading = addingExternal.readFlag(),
            enabled = extDesc.readText().isNotBlank() && (extQty.readText().toIntOrNull() ?: 0) > 0,
            onClick =
                composer.cache(composer.changed(this.scope) or composer.changed(this.vm) or composer.changed(workOrder) or composer.changed(orderId) or composer.changed(context)) {
                    {
                        // Ignores a click while a save is already running.
                        if (!addingExternal.readFlag() && extDesc.readText().isNotBlank()) {
                            // Set before launching, so a second click that arrives before the
                            // coroutine starts is already rejected.
                            addingExternal.writeFlag(true)
                            this.scope.launch {
                                try {
                                    // The button requires a quantity above zero, but here an
                                    // unparsable quantity becomes 1. A blank purchase price is 0.0;
                                    // a price that does not parse is refused, not stored as 0.0.
                                    this.vm.repo.addExternalPart(
                                        realOrderId,
                                        extDesc.readText().trim(),
                                        extQty.readText().toIntOrNull() ?: 1,
                                        extBuy.readText().ifBlank { "0" }.toDoubleOrNull() ?: throw IllegalArgumentException("Escribe un precio de compra válido."),
                                        extSale.readText().toDoubleOrNull() ?: throw IllegalArgumentException("Escribe un precio de venta válido."),
                                    )
                                    // Reached only if addExternalPart returns without throwing.
                                    // Quantity goes back to its default "1", and the other fields
                                    // are cleared.
                                    extDesc.writeText("")
                                    extQty.writeText("1")
                                    extBuy.writeText("")
                                    extSale.writeText("")
                                    actionNotice.writeText("Refacción agregada correctamente al desglose.")
                                    // Refresh the screen state so the new part shows up in the breakdown
                                    reloadRepairScreen(this.vm, orderId, this.order, this.reception, this.bike, this.orderParts, this.services, this.diagnostic, this.discountText, this.paymentMethod, this.servicePhotos)
                                    // Skipped if the save or the reload throws.
                                    SyncScheduler.runNow(context)
                                } catch (e: Exception) {
                                    // Shows the thrown message, such as a price-validation
                                    // message. The fields keep their values so the user can
                                    // correct them.
                                    actionNotice.writeText(e.message ?: "No fue posible agregar la refacción.")
                                } finally {
                                    // Runs on success and on failure, so the fields and button are
                                    // always re-enabled.
                                    addingExternal.writeFlag(false)
                                }
                            }
                        }
                    }
                },
            composer = composer,
        )
    }
}
