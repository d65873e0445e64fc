/*
 * Seven screen constants, from DASHBOARD through SETTINGS, with no extra data.
 */
package com.ralderel.mototaller.ui

internal enum class Screen { DASHBOARD, RECEPTION, CUSTOMERS, MOTORCYCLES, ORDERS, GALLERY, SETTINGS }
