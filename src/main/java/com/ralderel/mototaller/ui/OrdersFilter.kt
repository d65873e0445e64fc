/*
 * Three filter states for orders: ALL, ACTIVE and FINISHED.
 */
package com.ralderel.mototaller.ui

internal enum class OrdersFilter {
    ALL,
    ACTIVE,
    FINISHED,
}
