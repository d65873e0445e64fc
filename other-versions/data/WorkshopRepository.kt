/*
 * Keeps the workshop's local records through WorkshopDao and, for each local write, adds one JSON
 * record to a sync queue tagged with an entity type and id so the change can be sent on later.
 * Reads come from DAO streams taken once at construction and from one-shot suspend lookups.
 * Writers trim and check their input. Several writers look for a matching row first and return it,
 * so repeated calls do not insert duplicates. Four mutexes serialize customer, catalog, motorcycle
 * and stock writes; the other writers take no lock. Photos, signatures and the logo are queued as
 * "media" records that point to a local file path.
 */
package com.ralderel.mototaller.data

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class WorkshopRepository(private val dao: WorkshopDao) {
    /**
     * Each lock covers only its own group. Brands and models share catalogMutex, so addBrand and
     * addModel wait for each other. addMotorcycle holds only motorcycleMutex, even though it reads
     * brands and models.
     */
    private val customerMutex = Mutex()
    private val catalogMutex = Mutex()
    private val motorcycleMutex = Mutex()
    private val stockMutex = Mutex()

    /**
     * These are taken from the DAO once, when the repository is built. seedDefaults reads brands
     * as a Flow and takes its first emission.
     */
    val customers = dao.customers()
    val brands = dao.brands()
    val models = dao.models()
    val motorcycles = dao.motorcycles()
    val parts = dao.parts()
    val receptions = dao.receptions()
    val orders = dao.orders()
    val photos = dao.allPhotos()
    val settings = dao.settings()

    /**
     * Each call adds one queue row whose payload is the JSON text of obj. The type string tells
     * what kind of record entityId refers to.
     */
    private suspend fun queue(type: String, id: String, obj: JSONObject) {
        dao.queue(SyncQueueEntity(entityType = type, entityId = id, payload = obj.toString()))
    }
    /**
     * The lookup matches on the trimmed name, phone and whatsapp only. A second call with the same
     * three values but a different address returns the stored customer unchanged. A blank name
     * throws IllegalArgumentException before the DAO is touched.
     */
    suspend fun addCustomer(name: String, phone: String, whatsapp: String, address: String = ""): CustomerEntity {
        customerMutex.withLock {
            val cleanName = name.trim()
            val cleanPhone = phone.trim()
            val cleanWhatsapp = whatsapp.trim()

            require(cleanName.isNotBlank()) { "El nombre es obligatorio" }

            // Si el cliente ya existe se devuelve sin guardarlo ni encolarlo otra vez.
            val existing = dao.findCustomer(cleanName, cleanPhone, cleanWhatsapp)
            if (existing != null) return existing

            val c = CustomerEntity(
                name = cleanName,
                phone = cleanPhone,
                whatsapp = cleanWhatsapp,
                address = address.trim()
            )
            dao.saveCustomer(c)
            queue("customer", c.id, JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone).put("whatsapp", c.whatsapp).put("address", c.address))
            return c
        }
    }
    /**
     * Unlike addCustomer, a brand that already exists is queued again on each call. For example,
     * calling twice with " Honda " saves one row named "Honda" and adds two queue entries.
     */
    suspend fun addBrand(name: String): BrandEntity {
        catalogMutex.withLock {
            val cleanName = name.trim()
            require(cleanName.isNotBlank()) { "La marca es obligatoria" }
            val existing = dao.findBrand(cleanName)
            if (existing != null) {
                queue("brand", existing.id, JSONObject().put("id", existing.id).put("name", existing.name))
                return existing
            }
            val b = BrandEntity(name = cleanName)
            dao.saveBrand(b)
            queue("brand", b.id, JSONObject().put("id", b.id).put("name", b.name))
            return b
        }
    }
    /**
     * A match needs both brandId and the trimmed name, so the same model name under two brands
     * gives two rows. brandId is used as given; nothing checks that the brand exists.
     */
    suspend fun addModel(brandId: String, name: String): ModelEntity {
        catalogMutex.withLock {
            val cleanName = name.trim()
            require(cleanName.isNotBlank()) { "El modelo es obligatorio" }
            val existing = dao.findModel(brandId, cleanName)
            if (existing != null) {
                queue("model", existing.id, JSONObject().put("id", existing.id).put("brandId", existing.brandId).put("name", existing.name))
                return existing
            }
            val m = ModelEntity(brandId = brandId, name = cleanName)
            dao.saveModel(m)
            queue("model", m.id, JSONObject().put("id", m.id).put("brandId", m.brandId).put("name", m.name))
            return m
        }
    }
    /**
     * Plate and VIN are trimmed and upper-cased before the lookup, so "abc12 " and "ABC12" find
     * the same row. Color is not part of the match, and blank values are accepted.
     */
    suspend fun addMotorcycle(customerId: String, brandId: String, modelId: String, year: String, color: String, plate: String, vin: String): MotorcycleEntity {
        motorcycleMutex.withLock {
            val cleanYear = year.trim()
            val cleanColor = color.trim()
            val cleanPlate = plate.trim().uppercase()
            val cleanVin = vin.trim().uppercase()
            val existing = dao.findMotorcycle(customerId, brandId, modelId, cleanYear, cleanPlate, cleanVin)
            if (existing != null) return existing

            // The brand and model are queued just before the motorcycle that refers to their ids.
            // This is the only path that queues brands saved by seedDefaults, which stores them
            // without queueing. An id with no row is skipped without error.
            dao.brand(brandId)?.let { brand -> queue("brand", brand.id, JSONObject().put("id", brand.id).put("name", brand.name)) }
            dao.model(modelId)?.let { model -> queue("model", model.id, JSONObject().put("id", model.id).put("brandId", model.brandId).put("name", model.name)) }

            val m = MotorcycleEntity(
                customerId = customerId,
                brandId = brandId,
                modelId = modelId,
                year = cleanYear,
                color = cleanColor,
                plate = cleanPlate,
                vin = cleanVin
            )
            dao.saveMotorcycle(m)
            queue(
                "motorcycle",
                m.id,
                JSONObject()
                    .put("id", m.id)
                    .put("customerId", m.customerId)
                    .put("brandId", m.brandId)
                    .put("modelId", m.modelId)
                    .put("year", m.year)
                    .put("color", m.color)
                    .put("plate", m.plate)
                    .put("vin", m.vin)
            )
            return m
        }
    }
    /**
     * There is no lock, no validation and no duplicate check here. The queued record carries the
     * full stock and both prices.
     */
    suspend fun addPart(part: PartEntity) {
        dao.savePart(part)
        queue(
            "part",
            part.id,
            JSONObject()
                .put("id", part.id)
                .put("code", part.code)
                .put("name", part.name)
                .put("stock", part.stock)
                .put("purchasePrice", part.purchasePrice)
                .put("salePrice", part.salePrice)
        )
    }
    /**
     * The entity id is fixed per workshop, so every logo change is queued under
     * "workshop-logo-<workshopId>". A blank id or path queues nothing.
     */
    suspend fun queueWorkshopLogo(workshopId: String, localPath: String) {
        if (workshopId.isBlank() || localPath.isBlank()) return
        queue(
            "media",
            "workshop-logo-$workshopId",
            JSONObject()
                .put("ownerType", "workshop_logo")
                .put("ownerId", workshopId)
                .put("category", "LOGO_TALLER")
                .put("localPath", localPath)
        )
    }
    /**
     * Settings are treated as a single record. It is queued with the string id "1", and its
     * payload carries the number 1 as "id".
     */
    suspend fun saveSettings(entity: SettingsEntity) {
        dao.saveSettings(entity)
        queue(
            "settings",
            "1",
            JSONObject()
                .put("id", 1)
                .put("workshopName", entity.workshopName)
                .put("owner", entity.owner)
                .put("address", entity.address)
                .put("phone", entity.phone)
                .put("whatsapp", entity.whatsapp)
                .put("rfc", entity.rfc)
                .put("email", entity.email)
                .put("warrantyText", entity.warrantyText)
                .put("deliveryMessage", entity.deliveryMessage)
        )
    }
    /**
     * Default settings and the ten brands are written straight to the DAO and nothing is queued.
     * The brands are added only when the brand list is empty or the stream emits nothing; if even
     * one brand exists, none are added.
     */
    suspend fun seedDefaults() {
        if (dao.settingsOnce() == null) {
            dao.saveSettings(SettingsEntity())
        }
        if ((brands.firstOrNull() ?: emptyList()).isEmpty()) {
            listOf("Honda","Yamaha","Italika","Suzuki","Kawasaki","KTM","Vento","Bajaj","BMW","Harley-Davidson").forEach {
                dao.saveBrand(BrandEntity(name = it))
            }
        }
    }
    /**
     * Both folios share one stamp, so a reception and its work order carry the same number. For
     * example, the default with millis 1700000012345 keeps the last eight digits, giving
     * "REC-00012345" and "OT-00012345".
     */
    suspend fun createReception(customerId: String, motorcycleId: String, mileage: Int, fuel: Int, keys: Int, fault: String, requested: String, condition: String, signaturePath: String, photoPaths: List<Pair<String,String>>, folioStamp: String = System.currentTimeMillis().toString().takeLast(8)): Pair<ReceptionEntity, WorkOrderEntity> {
        // A missing motorcycle throws IllegalStateException, and one owned by another customer
        // throws IllegalArgumentException. Both checks run before anything is saved.
        val motorcycle = dao.motorcycle(motorcycleId) ?: error("La motocicleta ya no existe")
        require(motorcycle.customerId == customerId) { "La motocicleta no corresponde al cliente" }
        val r = ReceptionEntity(folio = "REC-$folioStamp", customerId = customerId, motorcycleId = motorcycle.id, mileage = mileage, fuelLevel = fuel, keysCount = keys, reportedFault = fault.trim(), requestedWork = requested.trim(), conditionNotes = condition.trim(), receptionSignaturePath = signaturePath)
        dao.saveReception(r)
        // Each pair is (category, localPath). Photo media is queued ahead of the reception record,
        // and the reception ahead of its work order.
        photoPaths.forEach { (cat, path) ->
            val p = PhotoEntity(receptionId = r.id, category = cat, localPath = path)
            dao.savePhoto(p)
            queue("media", p.id, JSONObject().put("ownerType","reception").put("ownerId", r.id).put("category", p.category).put("localPath", p.localPath))
        }
        // The signature has no PhotoEntity row; it exists only as a queued media record keyed
        // "<receptionId>-signature".
        if (signaturePath.isNotBlank()) {
            queue("media", "${r.id}-signature", JSONObject()
                .put("ownerType","reception_signature")
                .put("ownerId", r.id)
                .put("category","FIRMA_RECEPCION")
                .put("localPath", signaturePath))
        }
        // The work order gets only its folio and receptionId; every other field keeps the entity's
        // default.
        val o = WorkOrderEntity(folio = "OT-$folioStamp", receptionId = r.id)
        dao.saveOrder(o)
        queue("reception", r.id, JSONObject().put("id", r.id).put("folio", r.folio).put("customerId", r.customerId).put("motorcycleId", r.motorcycleId).put("mileage", r.mileage).put("fuelLevel", r.fuelLevel).put("keysCount", r.keysCount).put("reportedFault", r.reportedFault).put("requestedWork", r.requestedWork).put("conditionNotes", r.conditionNotes).put("receivedAt", r.receivedAt).put("status", r.status))
        queue("work_order", o.id, JSONObject().put("id", o.id).put("folio", o.folio).put("receptionId", o.receptionId).put("status", o.status))
        return r to o
    }
    /**
     * The order is saved with a fresh updatedAt, but that field is not in the queued payload. Once
     * a delivery signature path is set, each later update queues that media record again under the
     * same id.
     */
    suspend fun updateOrder(order: WorkOrderEntity) {
        val updated = order.copy(updatedAt=now())
        dao.saveOrder(updated)
        queue("work_order", updated.id, JSONObject().put("id", updated.id).put("folio", updated.folio).put("receptionId", updated.receptionId).put("diagnostic", updated.diagnostic).put("status", updated.status).put("discount", updated.discount).put("paymentStatus", updated.paymentStatus).put("paymentMethod", updated.paymentMethod).put("deliveredAt", updated.deliveredAt))
        if (updated.deliverySignaturePath.isNotBlank()) {
            queue("media", "${updated.id}-delivery-signature", JSONObject()
                .put("ownerType","delivery_signature")
                .put("ownerId", updated.id)
                .put("category","FIRMA_ENTREGA")
                .put("localPath", updated.deliverySignaturePath))
        }
    }
    suspend fun order(id: String) = dao.order(id)
    suspend fun reception(id: String) = dao.reception(id)
    suspend fun motorcycle(id: String) = dao.motorcycle(id)
    suspend fun photos(id: String) = dao.photos(id)
    suspend fun orderParts(id:String)=dao.orderParts(id); suspend fun orderServices(id:String)=dao.orderServices(id)
    /**
     * When no settings row exists, this returns a default SettingsEntity without saving it.
     */
    suspend fun settingsOnce() = dao.settingsOnce() ?: SettingsEntity()
    /**
     * An unknown partId returns silently. qty must be positive and no larger than the current
     * stock: with stock 5, qty 3 leaves 2, and qty 6 throws. The line stores the part's name and
     * purchase price, while the sale price is whatever the caller passes.
     */
    suspend fun addStockPart(orderId: String, partId: String, qty: Int, salePrice: Double) { stockMutex.withLock {
        val part = dao.part(partId) ?: return; require(qty > 0 && part.stock >= qty) { "Stock insuficiente" }
        val item = WorkOrderPartEntity(workOrderId=orderId, partId=part.id, description=part.name, quantity=qty, salePrice=salePrice, purchasePrice=part.purchasePrice, external=false)
        dao.saveOrderPart(item)
        queue("order_part", item.id, JSONObject().put("id", item.id).put("workOrderId", orderId).put("partId", part.id).put("description", item.description).put("quantity", qty).put("salePrice", salePrice).put("external", false))
        // The new stock is computed from the value read above; stockMutex keeps a concurrent call
        // on the same part from writing over it.
        dao.setStock(part.id, part.stock-qty)
        // Each deduction is recorded as an OUT movement that references the order.
        dao.saveMovement(StockMovementEntity(partId=part.id, type="OUT", quantity=qty, referenceId=orderId, note="Orden de trabajo"))
        // This part record carries only the id, name, new stock and sale price, not the full set
        // that addPart queues.
        queue("part", part.id, JSONObject().put("id", part.id).put("name", part.name).put("stock", part.stock-qty).put("salePrice", part.salePrice))
    } }
    /**
     * External parts have no partId and never change stock. The description is trimmed before it
     * is stored and queued.
     */
    suspend fun addExternalPart(orderId: String, description: String, qty: Int, purchase: Double, sale: Double) {
        require(description.trim().isNotBlank()) { "La descripción de la refacción es obligatoria" }
        require(qty > 0) { "La cantidad debe ser mayor a cero" }
        val item = WorkOrderPartEntity(workOrderId=orderId, description=description.trim(), quantity=qty, purchasePrice=purchase, salePrice=sale, external=true)
        dao.saveOrderPart(item)
        queue("order_part", item.id, JSONObject().put("id", item.id).put("workOrderId", orderId).put("description", item.description).put("quantity", qty).put("purchasePrice", purchase).put("salePrice", sale).put("external", true))
    }
    /**
     * Unlike parts, services are not checked. The description is stored and queued exactly as
     * given.
     */
    suspend fun addService(orderId: String, description: String, price: Double) {
        val item = WorkOrderServiceEntity(workOrderId=orderId, description=description, price=price)
        dao.saveService(item)
        queue("order_service", item.id, JSONObject().put("id", item.id).put("workOrderId", orderId).put("description", description).put("price", price))
    }

    /**
     * The line is read again by id, so the stored quantity, not the caller's copy, decides how
     * much stock comes back. With stock 2 and a line quantity of 3, stock becomes 5. Stock is
     * restored only for a non-external line whose part still exists.
     */
    suspend fun removeOrderPart(item: WorkOrderPartEntity) { stockMutex.withLock {
        val current = dao.orderPart(item.id) ?: return
        val partId = current.partId
        if (!current.external && partId != null) {
            dao.part(partId)?.let { part ->
                val stock = part.stock + current.quantity
                dao.setStock(part.id, stock)
                dao.saveMovement(StockMovementEntity(partId = part.id, type = "IN", quantity = current.quantity, referenceId = current.workOrderId, note = "Devolución por corrección de orden"))
                queue("part", part.id, JSONObject().put("id", part.id).put("name", part.name).put("stock", stock).put("salePrice", part.salePrice))
            }
        }
        // The removal is queued as a record with "deleted" set to true, since the row itself is
        // gone. If the line was already gone, the method returned earlier and nothing is queued.
        dao.deleteOrderPart(current.id)
        queue("order_part", current.id, JSONObject().put("id", current.id).put("workOrderId", current.workOrderId).put("deleted", true))
    } }

    /**
     * Works like removeOrderPart, with no stock to restore; an item that no longer exists is
     * ignored.
     */
    suspend fun removeService(item: WorkOrderServiceEntity) {
        val current = dao.orderService(item.id) ?: return
        dao.deleteOrderService(current.id)
        queue("order_service", current.id, JSONObject().put("id", current.id).put("workOrderId", current.workOrderId).put("deleted", true))
    }

    /**
     * Repair photos are tied to the work order id rather than the reception, and are queued with
     * the "work_order" owner type.
     */
    suspend fun addRepairPhoto(orderId: String, category: String, path: String) {
        val photo = PhotoEntity(workOrderId = orderId, category = category, localPath = path)
        dao.savePhoto(photo)
        queue("media", photo.id, JSONObject().put("ownerType", "work_order").put("ownerId", orderId).put("category", category).put("localPath", path))
    }

    /**
     * Receptions without a work order are left out. Photos are looked up under both the reception
     * id and the order id, and distinctBy drops any photo returned by both. motorcycle is null
     * when that row is gone.
     */
    suspend fun customerHistory(customerId: String): List<CustomerRepairHistory> {
        val receptions = dao.receptionsForCustomer(customerId)
        return receptions.mapNotNull { reception ->
            val order = dao.orderForReception(reception.id) ?: return@mapNotNull null
            val orderPhotos = dao.photos(reception.id) + dao.photos(order.id)
            CustomerRepairHistory(
                reception = reception,
                order = order,
                motorcycle = dao.motorcycle(reception.motorcycleId),
                parts = dao.orderParts(order.id),
                services = dao.orderServices(order.id),
                photos = orderPhotos.distinctBy { it.id }
            )
        }
    }

    /**
     * Only customers are counted; a database holding just parts or settings reports false.
     */
    suspend fun hasBusinessData(): Boolean = dao.customerCount() > 0
    suspend fun pendingSyncCount(): Int = dao.pendingSyncCount()

    /**
     * The sync queue is cleared first, so changes not yet sent are dropped and nothing is queued
     * for the deletions. Each table is cleared before the tables it refers to: payments, services
     * and parts before orders, photos before receptions, and motorcycles before models, brands and
     * customers.
     */
    suspend fun clearLocalData() {
        dao.clearSyncQueue()
        dao.clearPayments()
        dao.clearOrderServices()
        dao.clearOrderParts()
        dao.clearOrders()
        dao.clearPhotos()
        dao.clearReceptions()
        dao.clearMovements()
        dao.clearParts()
        dao.clearMotorcycles()
        dao.clearModels()
        dao.clearBrands()
        dao.clearCustomers()
        dao.clearSettings()
    }

    /**
     * Every payment stored for the order is deleted and queued as deleted, then one new payment is
     * added. With no earlier payments this is the same as pay.
     */
    suspend fun replacePayment(orderId: String, amount: Double, method: String) {
        dao.paymentsForOrder(orderId).forEach { payment ->
            dao.deletePayment(payment.id)
            queue("payment", payment.id, JSONObject().put("id", payment.id).put("workOrderId", orderId).put("deleted", true))
        }
        pay(orderId, amount, method)
    }

    /**
     * The amount is not checked, and each call adds another payment, so calling it twice records
     * two payments for the order.
     */
    suspend fun pay(orderId: String, amount: Double, method: String) {
        val p = PaymentEntity(workOrderId=orderId, amount=amount, method=method)
        dao.savePayment(p)
        queue("payment", p.id, JSONObject().put("id", p.id).put("workOrderId", orderId).put("amount", amount).put("method", method))
    }
}
