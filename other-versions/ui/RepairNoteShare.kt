/*
 * Builds a WhatsApp-style text summary of a work order, renders a matching PDF and passes both to
 * the share helper, addressed to the customer's number. It reloads the order from the repository,
 * then resolves the customer, brand and model by id from lists the UI already holds. It fetches
 * settings, parts, services and photos from the repository, and derives totals, the payment label
 * and the workshop name locally. The sharing flag is reset on every exit, including the early
 * return when no reception is supplied.
 */
package com.ralderel.mototaller.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralderel.mototaller.auth.AuthManager
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.util.PdfGenerator
import com.ralderel.mototaller.util.ShareUtils

suspend fun sendRepairNote(
    vm: WorkshopViewModel,
    order: WorkOrderEntity,
    receptionOrNull: ReceptionEntity?,
    context: Context,
    bikeState: MutableState<MotorcycleEntity?>,
    customersState: State<List<CustomerEntity>>,
    brandsState: State<List<BrandEntity>>,
    modelsState: State<List<ModelEntity>>,
    paymentMethodState: MutableState<String>,
    actionNoticeState: MutableState<String>,
    sharingNoteState: MutableState<Boolean>
) {
    try {
        // If the repository has no stored order for this id, the caller's copy is used, so its
        // discount and payment fields drive the totals.
        val freshOrder = vm.repo.order(order.id) ?: order
        val reception = receptionOrNull ?: return
        val bike = bikeState.value
        val customer = customersState.value.firstOrNull { it.id == reception.customerId }
        // With no bike, the comparison is against null, so no brand or model with a non-null id is
        // found.
        val brand = brandsState.value.firstOrNull { it.id == bike?.brandId }
        val model = modelsState.value.firstOrNull { it.id == bike?.modelId }
        val settings = vm.repo.settingsOnce()
        val parts = vm.repo.orderParts(order.id)
        val services = vm.repo.orderServices(order.id)
        val partsTotal = parts.sumOf { it.quantity * it.salePrice }
        val servicesTotal = services.sumOf { it.price }
        // The total is clamped at zero: parts of 2 x 150 = 300 plus services of 200, less a
        // discount of 600, gives -100 and becomes 0.0.
        val total = (partsTotal + servicesTotal - freshOrder.discount).coerceAtLeast(0.0)
        val bikeLine = listOf(brand?.name.orEmpty(), model?.name.orEmpty(), bike?.plate.orEmpty())
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        // A method stored on the order takes priority over the one picked in the UI. Known codes
        // become Spanish labels, and any other value is shown as it is.
        val paymentText = when (freshOrder.paymentMethod.ifBlank { paymentMethodState.value }) {
            "EFECTIVO" -> "Efectivo"
            "TARJETA" -> "Tarjeta"
            "TRANSFERENCIA" -> "Transferencia"
            "OTRO" -> "Otro"
            else -> freshOrder.paymentMethod.ifBlank { paymentMethodState.value }
        }
        // The generic names "Moto Taller" and "MotoTaller" count as unset, in any letter case. The
        // name then comes from the saved login profile, and from a fixed generic name if that is
        // missing or blank.
        val workshopName = settings.workshopName
            .takeIf { it.isNotBlank() && !it.equals("Moto Taller", true) && !it.equals("MotoTaller", true) }
            ?: AuthManager(context).load()?.workshopName?.ifBlank { "Taller de motocicletas" } ?: "Taller de motocicletas"
        val message = buildString {
            appendLine("*$workshopName*")
            appendLine("Nota de servicio ${freshOrder.folio}")
            appendLine()
            customer?.name?.takeIf { it.isNotBlank() }?.let { appendLine("Cliente: $it") }
            if (bikeLine.isNotBlank()) appendLine("Moto: $bikeLine")
            appendLine()
            if (parts.isNotEmpty()) {
                appendLine("*REFACCIONES*")
                parts.forEach { appendLine("• ${it.quantity} x ${it.description} — ${money.format(it.quantity * it.salePrice)}") }
                appendLine("Subtotal refacciones: ${money.format(partsTotal)}")
                appendLine()
            }
            if (services.isNotEmpty()) {
                appendLine("*MANO DE OBRA / SERVICIOS*")
                services.forEach { appendLine("• ${it.description} — ${money.format(it.price)}") }
                appendLine("Subtotal mano de obra: ${money.format(servicesTotal)}")
                appendLine()
            }
            if (freshOrder.discount > 0) appendLine("Descuento: -${money.format(freshOrder.discount)}")
            appendLine("*TOTAL: ${money.format(total)}*")
            // A method chosen only in the UI state does not print this line unless the order is
            // marked PAID.
            if (freshOrder.paymentStatus == "PAID" || freshOrder.paymentMethod.isNotBlank()) {
                appendLine("Método de pago: $paymentText")
            }
            appendLine()
            appendLine("La nota detallada en PDF se incluye en el enlace de este mensaje.")
            settings.deliveryMessage?.takeIf { it.isNotBlank() }?.let { appendLine(it) }
        }.trim()
        // Photos found under both ids are kept once, and the reception copy wins because it comes
        // first in the merged list.
        val receptionPhotos = vm.repo.photos(reception.id)
        val orderPhotos = vm.repo.photos(freshOrder.id)
        // Signature photos are left out of the repair evidence
        val notePhotos = (receptionPhotos + orderPhotos)
            .distinctBy { it.id }
            .filterNot { it.category.startsWith("FIRMA", ignoreCase = true) }
        val pdfFile = PdfGenerator.delivery(
            context,
            settings,
            freshOrder,
            reception,
            customer,
            bike,
            brand?.name.orEmpty(),
            model?.name.orEmpty(),
            parts,
            services,
            notePhotos
        )
        // WhatsApp is preferred, a blank WhatsApp value falls back to the phone number, and a
        // missing customer gives an empty string.
        val phone = customer?.whatsapp?.ifBlank { customer.phone }.orEmpty()
        ShareUtils.sharePdf(context, pdfFile, message, phone)
        actionNoticeState.value = "Chat del cliente abierto directamente en WhatsApp."
    } finally {
        // This runs even when the repository, PDF or share call throws, so the UI leaves its
        // sharing state while the exception still reaches the caller.
        sharingNoteState.value = false
    }
}
