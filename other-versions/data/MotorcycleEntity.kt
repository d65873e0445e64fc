package com.ralderel.mototaller.data

/**
 * Only id and updatedAt fill themselves in, each copy gets its own values, and customerId, brandId
 * and modelId must always be given.
 */
data class MotorcycleEntity(
    val id: String = uuid(),
    val customerId: String,
    val brandId: String,
    val modelId: String,
    val year: String = "",
    val color: String = "",
    val plate: String = "",
    val vin: String = "",
    val engineNumber: String = "",
    val updatedAt: Long = now(),
)
