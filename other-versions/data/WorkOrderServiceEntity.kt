/*
 * Room row in table work_order_service holding one priced service line, tied to its work order
 * through workOrderId.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "work_order_service")
data class WorkOrderServiceEntity(
    @PrimaryKey val id: String = uuid(),
    val workOrderId: String,
    val description: String,
    val price: Double,
    val createdAt: Long = now(),
)
