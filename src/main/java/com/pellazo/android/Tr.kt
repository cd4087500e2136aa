package com.pellazo.android

import java.util.Locale

/** Picks the Persian text when the app runs in Persian, the English text otherwise. */
fun tr(fa: String, en: String): String = if (Locale.getDefault().language == "fa") fa else en
