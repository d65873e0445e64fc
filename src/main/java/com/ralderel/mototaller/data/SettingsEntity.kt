/*
 * Room table row holding workshop contact details, warranty and delivery texts, and an API key.
 */
package com.ralderel.mototaller.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id of 1 gives every instance built without an id the same primary key.
 */
@Entity(tableName = "settings")
data class SettingsEntity(
    @PrimaryKey val id: Int = 1,
    val workshopName: String = "Moto Taller",
    val owner: String = "",
    val address: String = "",
    val phone: String = "",
    val whatsapp: String = "",
    val rfc: String = "",
    val email: String = "",
    val warrantyText: String = "Garantía sujeta a las condiciones del servicio realizado.",
    val deliveryMessage: String = "Gracias por confiar en nuestro taller.",
    val apiKey: String = ""
)
