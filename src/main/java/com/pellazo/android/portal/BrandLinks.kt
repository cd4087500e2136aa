package com.pellazo.android.portal

/** The panel's Telegram channel and support links; an empty string means none. */
data class BrandLinks(val channel: String, val support: String)
