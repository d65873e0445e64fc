package com.ralderel.mototaller.ui

import androidx.compose.ui.text.input.KeyboardType

/**
 * key identifies the field's value; type defaults to plain text input.
 */
private data class FormField(
    val key: String,
    val label: String,
    val type: KeyboardType = KeyboardType.Text
)
