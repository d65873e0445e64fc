/*
 * Holds an id, a name and a phone as one immutable value.
 */
package com.ralderel.mototaller.ui

internal data class LanOwner(
    val id: String,
    val name: String,
    val phone: String,
)
