/*
 * Click handler that stores the given owner as the current selection.
 */
package com.ralderel.mototaller.ui

import androidx.compose.runtime.MutableState

private class SelectOwnerAction(
    private val owner: MutableState<LanOwner?>,
    private val item: LanOwner,
) : () -> Unit {

    override fun invoke() {
        owner.value = item
    }
}
