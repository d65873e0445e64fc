/*
 * Groups a title, an action string and a description into one value.
 */
package com.ralderel.mototaller.ui

internal data class MenuEntry(
    val title: String,
    val action: String,
    val description: String,
)
