package com.pellazo.android.ui

import android.content.res.Configuration

/** Largest system font scale the layouts take; larger settings are brought down to it. */
private const val MAX_FONT_SCALE = 1.3f

fun capFontScale(config: Configuration) {
    if (config.fontScale > MAX_FONT_SCALE) config.fontScale = MAX_FONT_SCALE
}
