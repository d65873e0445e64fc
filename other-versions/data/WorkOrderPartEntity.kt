/*
 * Room row in table work_order_part for one part line on a work order, giving its quantity,
 * purchase price and sale price.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * partId is nullable, so a line can have no part reference; quantity defaults to 1 and external to
 * false.
 */
@Entity(tableName = "work_order_part")
data class WorkOrderPartEntity(
    @PrimaryKey val id: String = uuid(),
    val workOrderId: String,
    val partId: String? = null,
    val description: String,
    val quantity: Int = 1,
    val purchasePrice: Double = 0.0,
    val salePrice: Double = 0.0,
    val external: Boolean = false,
    val createdAt: Long = now(),
)
