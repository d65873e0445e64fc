/*
 * Pairs an id and a label with a subtitle that defaults to empty.
 */
package com.ralderel.mototaller.ui

internal data class ParentOption(
    val id: String,
    val label: String,
    val subtitle: String = "",
)
