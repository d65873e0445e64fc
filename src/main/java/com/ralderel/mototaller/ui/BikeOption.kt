/*
 * Immutable bike choice with id, title, owner id and detail strings.
 */
package com.ralderel.mototaller.ui

internal data class BikeOption(
    val id: String,
    val title: String,
    val ownerId: String,
    val detail: String
)
