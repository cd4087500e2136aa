/*
 * Draws two sample lists as lines across the full width, download first and upload over it, both
 * scaled to one shared maximum so their heights compare; setData swaps the lists and asks for a
 * redraw.
 */
package com.pellazo.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** The home details' traffic graph: upload and download per sample, scaled to the largest. */
class TrafficGraphView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f }
    private var up: List<Float> = emptyList()
    private var down: List<Float> = emptyList()

    fun setData(up: List<Float>, down: List<Float>) { this.up = up; this.down = down; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // Both lists share one maximum, so nothing is drawn when there is no data or every sample
        // is zero or below, and the division below never meets zero.
        val max = (up + down).maxOrNull()?.takeIf { it > 0f } ?: return
        for ((line, color) in listOf(down to 0xFF1AAFE0.toInt(), up to 0xFFF5A623.toInt())) {
            if (line.size < 2) continue
            val path = Path()
            line.forEachIndexed { i, v ->
                val x = i * width / (line.size - 1f); val y = height - v / max * height
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            paint.color = color
            canvas.drawPath(path, paint)
        }
    }
}
