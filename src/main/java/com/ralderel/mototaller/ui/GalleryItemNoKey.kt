/*
 * Key function that ignores its item and always returns null.
 */
package com.ralderel.mototaller.ui

private object GalleryItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
