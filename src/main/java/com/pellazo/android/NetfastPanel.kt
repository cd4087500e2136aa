package com.pellazo.android

/**
 * Tells whether this build is configured for the official panel origin.
 */
object NetfastPanel {
    private const val URL = "https://control.example"

    fun isOurs(): Boolean = "https://storefront.example".trimEnd(*charArrayOf()) == URL
}
