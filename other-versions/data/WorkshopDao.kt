/*
 * Declares the Room data-access interface for the workshop database: live Flow queries for the
 * list screens, one-shot suspend lookups by id or by parent id, upserts, and narrow updates and
 * deletes. A Flow query re-emits whenever Room sees its table change, so a save through any method
 * here refreshes the lists that read that table. The sync_queue writes and pendingSync form an
 * outbox. Rows come out oldest first and are then removed or have their attempt count raised by
 * id. Each clear method empties exactly one table.
 */
package com.ralderel.mototaller.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkshopDao {
    /**
     * Newest customers come first. While the table is empty the flow emits an empty list, not
     * null.
     */
    @Query("SELECT * FROM customer ORDER BY created_at DESC")
    fun customers(): Flow<List<CustomerEntity>>

    @Query("SELECT * FROM brand ORDER BY name")
    fun brands(): Flow<List<BrandEntity>>

    @Query("SELECT * FROM model ORDER BY name")
    fun models(): Flow<List<ModelEntity>>

    @Query("SELECT * FROM motorcycle ORDER BY created_at DESC")
    fun motorcycles(): Flow<List<MotorcycleEntity>>

    @Query("SELECT * FROM reception ORDER BY created_at DESC")
    fun receptions(): Flow<List<ReceptionEntity>>

    @Query("SELECT * FROM work_order ORDER BY created_at DESC")
    fun orders(): Flow<List<WorkOrderEntity>>

    /**
     * The query sets no order, so the rows come back in no fixed order. An unknown order id yields
     * an empty list.
     */
    @Query("SELECT * FROM work_order_part WHERE work_order_id = :id")
    suspend fun orderParts(id: String): List<WorkOrderPartEntity>

    @Query("SELECT * FROM work_order_service WHERE work_order_id = :id")
    suspend fun orderServices(id: String): List<WorkOrderServiceEntity>

    @Query("SELECT * FROM photo WHERE reception_id = :id")
    suspend fun photos(id: String): List<PhotoEntity>

    @Query("SELECT * FROM photo ORDER BY created_at DESC")
    fun allPhotos(): Flow<List<PhotoEntity>>

    /**
     * Returns null when no photo has that id. The other single-row lookups by id below behave the
     * same way.
     */
    @Query("SELECT * FROM photo WHERE id = :id")
    suspend fun photo(id: String): PhotoEntity?

    @Query("SELECT * FROM part ORDER BY name")
    fun parts(): Flow<List<PartEntity>>

    @Query("SELECT * FROM part WHERE id = :id")
    suspend fun part(id: String): PartEntity?

    @Query("SELECT * FROM model WHERE id = :id")
    suspend fun model(id: String): ModelEntity?

    @Query("SELECT * FROM brand WHERE id = :id")
    suspend fun brand(id: String): BrandEntity?

    @Query("SELECT * FROM motorcycle WHERE id = :id")
    suspend fun motorcycle(id: String): MotorcycleEntity?

    @Query("SELECT * FROM reception WHERE id = :id")
    suspend fun reception(id: String): ReceptionEntity?

    @Query("SELECT * FROM reception WHERE customer_id = :customerId ORDER BY created_at DESC")
    suspend fun receptionsForCustomer(customerId: String): List<ReceptionEntity>

    /**
     * Newest first. Returns an empty list when the customer has no motorcycles.
     */
    @Query("SELECT * FROM motorcycle WHERE customer_id = :customerId ORDER BY created_at DESC")
    suspend fun motorcyclesForCustomer(customerId: String): List<MotorcycleEntity>

    @Query("SELECT * FROM work_order WHERE id = :id")
    suspend fun order(id: String): WorkOrderEntity?

    @Query("SELECT * FROM work_order WHERE reception_id = :receptionId LIMIT 1")
    suspend fun orderForReception(receptionId: String): WorkOrderEntity?

    @Query("SELECT * FROM work_order_part WHERE id = :id")
    suspend fun orderPart(id: String): WorkOrderPartEntity?

    @Query("SELECT * FROM work_order_service WHERE id = :id")
    suspend fun orderService(id: String): WorkOrderServiceEntity?

    @Query("SELECT * FROM payment WHERE work_order_id = :workOrderId ORDER BY created_at DESC")
    suspend fun paymentsForOrder(workOrderId: String): List<PaymentEntity>

    /**
     * Oldest entry first, so queued changes are replayed in the order they were recorded.
     */
    @Query("SELECT * FROM sync_queue ORDER BY created_at")
    suspend fun pendingSync(): List<SyncQueueEntity>

    /**
     * The table holds a single row keyed 1. The flow emits null until that row is saved.
     */
    @Query("SELECT * FROM settings WHERE id = 1")
    fun settings(): Flow<SettingsEntity?>

    /**
     * Reads the same single row as settings(), but once, for code that needs the value now rather
     * than a stream.
     */
    @Query("SELECT * FROM settings WHERE id = 1")
    suspend fun settingsOnce(): SettingsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCustomer(x: CustomerEntity)

    /**
     * With REPLACE, a row that clashes on the primary key or another unique constraint is deleted
     * and the new one inserted. Every save method here except saveMovement therefore works as an
     * upsert that overwrites all columns.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveBrand(x: BrandEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveModel(x: ModelEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMotorcycle(x: MotorcycleEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveReception(x: ReceptionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrder(x: WorkOrderEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveOrderPart(x: WorkOrderPartEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveService(x: WorkOrderServiceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePhoto(x: PhotoEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePart(x: PartEntity)

    /**
     * This is a plain insert with the default ABORT strategy, so a movement whose primary key
     * already exists makes the call throw instead of overwriting.
     */
    @Insert
    suspend fun saveMovement(x: StockMovementEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePayment(x: PaymentEntity)

    /**
     * The row must carry id 1, because settings() and settingsOnce() only read that key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSettings(x: SettingsEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun queue(x: SyncQueueEntity)

    /**
     * Called once an entry has been delivered. An id with no matching row deletes nothing.
     */
    @Query("DELETE FROM sync_queue WHERE id = :id")
    suspend fun deleteSync(id: String)

    /**
     * The increment happens inside SQLite, so the current count never has to be read first. An
     * unknown id leaves the table unchanged.
     */
    @Query("UPDATE sync_queue SET attempts = attempts + 1 WHERE id = :id")
    suspend fun incrementSyncAttempt(id: String)

    /**
     * Changes only this column and keeps the rest of the reception row, unlike saveReception,
     * which rewrites the whole row.
     */
    @Query("UPDATE reception SET reception_signature_path = :path WHERE id = :id")
    suspend fun setReceptionSignaturePath(id: String, path: String)

    @Query("UPDATE work_order SET delivery_signature_path = :path WHERE id = :id")
    suspend fun setDeliverySignaturePath(id: String, path: String)

    /**
     * Writes an absolute stock value, not a delta. When updatedAt is omitted, the current clock
     * time in milliseconds is stored.
     */
    @Query("UPDATE part SET stock = :stock, updated_at = :updatedAt WHERE id = :id")
    suspend fun setStock(id: String, stock: Int, updatedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM work_order_part WHERE id = :id")
    suspend fun deleteOrderPart(id: String)

    @Query("DELETE FROM work_order_service WHERE id = :id")
    suspend fun deleteOrderService(id: String)

    @Query("DELETE FROM payment WHERE id = :id")
    suspend fun deletePayment(id: String)

    /**
     * All three values must match exactly. If several customers match, the query sets no order, so
     * which one comes back is not fixed.
     */
    @Query("SELECT * FROM customer WHERE name = :name AND phone = :phone AND whatsapp = :whatsapp LIMIT 1")
    suspend fun findCustomer(name: String, phone: String, whatsapp: String): CustomerEntity?

    @Query("SELECT * FROM motorcycle WHERE customer_id = :customerId AND brand_id = :brandId AND model_id = :modelId AND year = :year AND plate = :plate AND vin = :vin LIMIT 1")
    suspend fun findMotorcycle(customerId: String, brandId: String, modelId: String, year: String, plate: String, vin: String): MotorcycleEntity?

    @Query("SELECT * FROM brand WHERE name = :name LIMIT 1")
    suspend fun findBrand(name: String): BrandEntity?

    @Query("SELECT * FROM model WHERE brand_id = :brandId AND name = :name LIMIT 1")
    suspend fun findModel(brandId: String, name: String): ModelEntity?

    @Query("SELECT COUNT(*) FROM sync_queue")
    suspend fun pendingSyncCount(): Int

    /**
     * Returns 0 on an empty table.
     */
    @Query("SELECT COUNT(*) FROM customer")
    suspend fun customerCount(): Int

    /**
     * Each clear runs as its own statement. Callers that need several tables emptied together must
     * group the calls themselves.
     */
    @Query("DELETE FROM customer") suspend fun clearCustomers()
    @Query("DELETE FROM brand") suspend fun clearBrands()
    @Query("DELETE FROM model") suspend fun clearModels()
    @Query("DELETE FROM motorcycle") suspend fun clearMotorcycles()
    @Query("DELETE FROM reception") suspend fun clearReceptions()
    @Query("DELETE FROM work_order") suspend fun clearOrders()
    @Query("DELETE FROM work_order_part") suspend fun clearOrderParts()
    @Query("DELETE FROM work_order_service") suspend fun clearOrderServices()
    @Query("DELETE FROM photo") suspend fun clearPhotos()
    @Query("DELETE FROM part") suspend fun clearParts()
    @Query("DELETE FROM stock_movement") suspend fun clearMovements()
    @Query("DELETE FROM payment") suspend fun clearPayments()
    @Query("DELETE FROM sync_queue") suspend fun clearSyncQueue()
    @Query("DELETE FROM settings") suspend fun clearSettings()
}
