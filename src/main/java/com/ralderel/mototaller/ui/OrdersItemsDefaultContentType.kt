package com.ralderel.mototaller.ui

// Default content type for list items: none.
object OrdersItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}
