/*
 * Saves a workshop reception from form state and shares it as a PDF. First it gets the customer,
 * either created or already selected, and then the motorcycle with its brand and model. Photos are
 * filed next, and the reception record is created from all of these. Each step needs an id from
 * the step before it. Any failure before the PDF step ends up in the catch, where its message
 * becomes the user notice.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.ralderel.mototaller.auth.AuthManager
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.sync.SyncScheduler
import com.ralderel.mototaller.util.FileUtils
import com.ralderel.mototaller.util.PdfGenerator
import com.ralderel.mototaller.util.ShareUtils

suspend fun saveReception(
    creatingCustomer: Boolean,
    vm: WorkshopViewModel,
    creatingBike: Boolean,
    context: Context,
    serviceStamp: String,
    photos: SnapshotStateList<Pair<String, String>>,
    onSaved: () -> Unit,
    customerNameState: MutableState<String>,
    customerPhoneState: MutableState<String>,
    customerWhatsappState: MutableState<String>,
    customerAddressState: MutableState<String>,
    customerState: MutableState<CustomerEntity?>,
    bikeBrandState: MutableState<String>,
    bikeModelState: MutableState<String>,
    bikeYearState: MutableState<String>,
    bikeColorState: MutableState<String>,
    bikePlateState: MutableState<String>,
    bikeVinState: MutableState<String>,
    motorcycleState: MutableState<MotorcycleEntity?>,
    brandsState: State<List<BrandEntity>>,
    modelsState: State<List<ModelEntity>>,
    kmState: MutableState<String>,
    fuelState: MutableFloatState,
    keysState: MutableState<String>,
    faultState: MutableState<String>,
    requestedState: MutableState<String>,
    conditionState: MutableState<String>,
    noticeState: MutableState<String?>,
    savingState: MutableState<Boolean>
) {
    try {
        val repo = vm.repo

        // When a new customer is created, a blank WhatsApp number falls back to the phone, so
        // blank WhatsApp and phone "555" stores "555" for both.
        val customer = if (creatingCustomer) {
            repo.addCustomer(
                customerNameState.value,
                customerPhoneState.value,
                customerWhatsappState.value.ifBlank { customerPhoneState.value },
                customerAddressState.value
            )
        } else {
            // error() throws an IllegalStateException, and the catch below shows its Spanish
            // message as the notice.
            customerState.value ?: error("Selecciona un cliente")
        }

        val motorcycle: MotorcycleEntity
        val brand: BrandEntity
        val model: ModelEntity

        // A new bike is built from the typed text: the brand id feeds the model, and both ids plus
        // the customer id feed the motorcycle.
        if (creatingBike) {
            brand = repo.addBrand(bikeBrandState.value)
            model = repo.addModel(brand.id, bikeModelState.value)
            motorcycle = repo.addMotorcycle(
                customer.id,
                brand.id,
                model.id,
                bikeYearState.value,
                bikeColorState.value,
                bikePlateState.value,
                bikeVinState.value
            )
        } else {
            motorcycle = motorcycleState.value ?: error("Selecciona una motocicleta")
            // An existing bike's brand and model are looked up only in the currently loaded lists.
            // If either id is missing from them, saving stops with a notice.
            brand = brandsState.value.firstOrNull { it.id == motorcycle.brandId }
                ?: error("No se encontró la marca de la motocicleta")
            model = modelsState.value.firstOrNull { it.id == motorcycle.modelId }
                ?: error("No se encontró el modelo de la motocicleta")
        }

        // Photos are organized under the same "OT-" stamp that is passed as the folio stamp,
        // so the files and the reception share one number.
        val organizedPhotos = FileUtils.organizeServicePhotos(
            context = context,
            customerName = customer.name,
            otNumber = "OT-$serviceStamp",
            photos = photos.toList()
        )

        // Bad input falls back to defaults: mileage "12a" becomes 0, unparsable keys become 1, and
        // fuel 3.7 is truncated to 3. No signature path is stored.
        val reception = repo.createReception(
            customerId = customer.id,
            motorcycleId = motorcycle.id,
            mileage = kmState.value.toIntOrNull() ?: 0,
            fuel = fuelState.floatValue.toInt(),
            keys = keysState.value.toIntOrNull() ?: 1,
            fault = faultState.value,
            requested = requestedState.value,
            condition = conditionState.value,
            signaturePath = "",
            photoPaths = organizedPhotos,
            folioStamp = serviceStamp
        ).first

        val settings = repo.settingsOnce()
        // Evidence is read back by the new reception id, so the PDF uses the stored photo records
        // rather than the in-memory list.
        val evidence = repo.photos(reception.id)

        // A failure while building or sharing the PDF does not undo the saved reception
        runCatching {
            val pdf = PdfGenerator.reception(
                context,
                settings,
                reception,
                customer,
                motorcycle,
                brand.name,
                model.name,
                evidence
            )

            // The settings name is rejected when it is blank or matches either default name
            // ignoring case ("mototaller" counts). Next comes the stored login profile's non-blank
            // name, and then a generic label.
            val workshopName = settings.workshopName
                .takeUnless { it.isBlank() || it.equals("Moto Taller", true) || it.equals("MotoTaller", true) }
                ?: AuthManager(context).load()?.workshopName?.ifBlank { null }
                ?: "Taller de motocicletas"

            // The PDF goes to the customer's WhatsApp number, or to the phone when WhatsApp is
            // blank.
            ShareUtils.sharePdf(
                context,
                pdf,
                "Recepción ${reception.folio} - $workshopName",
                customer.whatsapp.ifBlank { customer.phone }
            )
        }

        // This runs even when the PDF step failed, because runCatching swallows that error and the
        // reception is already saved.
        noticeState.value = "Recepción guardada correctamente. Cliente y motocicleta quedaron registrados."
        SyncScheduler.runNow(context)
        onSaved()
    } catch (e: Exception) {
        noticeState.value = e.message ?: "No fue posible guardar la recepción."
    } finally {
        // The saving flag is cleared on both success and failure, so the form is not left stuck in
        // its saving state.
        savingState.value = false
    }
}
