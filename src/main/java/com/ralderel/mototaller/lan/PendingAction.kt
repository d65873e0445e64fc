package com.ralderel.mototaller.lan

/**
 * state and error are plain strings. Error is non-null, so an entry with no error has to carry
 * some string value.
 */
data class PendingAction(
    val id: String,
    val action: String,
    val json: String,
    val state: String,
    val error: String,
    val timestamp: Long
)
