package com.ralderel.mototaller.ui

import kotlin.jvm.functions.Function1

/**
 * Maps a list position to its item's content type; an index outside items throws.
 */
private class GalleryItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> { override fun invoke(index: Int): Any? = contentType(items[index]) }
