package com.pellazo.android.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/** Draws another view's current look in its own place (the drawer header shows the power button and logo this way). */
class MirrorView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private var source: View? = null

    fun setSource(view: View) { source = view }

    override fun onDraw(canvas: Canvas) {
        val src = source ?: return
        if (src.width > 0 && src.height > 0) {
            canvas.scale(width / src.width.toFloat(), height / src.height.toFloat())
            src.draw(canvas)
        }
    }
}
