package com.ralderel.mototaller.ui

import kotlin.jvm.functions.Function1

private object GalleryItemNoKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so no item gets a key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
