package com.pellazo.android.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import java.util.WeakHashMap
import kotlin.math.sqrt

/**
 * The page's lower background: a flat edge at the power button's centre line that dips in a half
 * circle around the button (the cradle), filled down to [path]'s bottom.
 */
object CradleWave {
    private val shapes = WeakHashMap<Path, FloatArray>()

    /** The cradle for a page [width] wide around the button at ([cx], [cy]) of half-width [radius]. */
    fun path(width: Int, cx: Float, cy: Float, radius: Float, bottom: Float): Path = Path().apply {
        moveTo(0f, cy)
        lineTo(cx - radius, cy)
        arcTo(cx - radius, cy - radius, cx + radius, cy + radius, 180f, -180f, false)
        lineTo(width.toFloat(), cy)
        lineTo(width.toFloat(), bottom)
        lineTo(0f, bottom)
        close()
        shapes[this] = floatArrayOf(cx, cy, radius)
    }

    /** The top edge's y at [x] of a path made by [path]. */
    fun yAt(path: Path, x: Float): Float {
        val (cx, cy, r) = shapes[path] ?: return 0f
        val dx = x - cx
        return if (dx * dx < r * r) cy + sqrt(r * r - dx * dx) else cy
    }

    /** Fills the cradle in [color], with an optional glow along its edge and a ring around the hole. */
    class Drawable(color: Int) : android.graphics.drawable.Drawable() {
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private var path = Path()
        private var ring: FloatArray? = null
        private var ringColors: IntArray? = null
        private var ringAlpha = 255
        private var glow: IntArray? = null

        fun set(path: Path) { this.path = path; invalidateSelf() }

        fun setRing(cx: Float, cy: Float, hole: Float, density: Float) {
            ring = floatArrayOf(cx, cy, hole, density); invalidateSelf()
        }

        fun setRingGradient(colors: IntArray?, alpha: Int) { ringColors = colors; ringAlpha = alpha; invalidateSelf() }

        fun setGlow(colors: IntArray?) { glow = colors; invalidateSelf() }

        override fun draw(canvas: Canvas) {
            canvas.drawPath(path, fill)
            glow?.let {
                line.strokeWidth = 4f; line.alpha = 255
                line.shader = LinearGradient(0f, 0f, bounds.width().toFloat(), 0f, it, null, Shader.TileMode.CLAMP)
                canvas.drawPath(path, line)
            }
            val (cx, cy, hole, d) = ring ?: return
            val colors = ringColors ?: return
            if (hole <= 0f) return
            line.strokeWidth = 3f * d
            line.shader = LinearGradient(cx - hole, cy, cx + hole, cy, colors, null, Shader.TileMode.CLAMP)
            line.alpha = ringAlpha
            canvas.drawCircle(cx, cy, hole, line)
        }

        override fun setAlpha(alpha: Int) { fill.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { fill.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
