package com.pellazo.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The home screen's world map: a grid of meridians and parallels with a mark at the exit location.
 * The power button's round hole and the cradle's clip are kept free of it.
 */
class WorldMapView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var mark: Pair<Double, Double>? = null
    private var label: String? = null
    private var hole: FloatArray? = null
    private var clip: Path? = null

    /** Places the mark; a null coordinate clears it. */
    fun setLocation(lat: Double?, lon: Double?, cc: String?, city: String?) {
        mark = if (lat != null && lon != null) lat to lon else null
        label = listOfNotNull(city, cc).joinToString(", ").ifEmpty { null }
        invalidate()
    }

    fun setHole(cx: Float, cy: Float, radius: Float) { hole = floatArrayOf(cx, cy, radius); invalidate() }

    fun setClip(path: Path?) { clip = path; invalidate() }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        clip?.let { canvas.clipPath(it) }
        hole?.let { canvas.clipOutPath(Path().apply { addCircle(it[0], it[1], it[2], Path.Direction.CW) }) }
        val dot = 2f * resources.displayMetrics.density
        paint.color = 0x553D8BFD
        paint.style = if (rectStyle) Paint.Style.FILL else Paint.Style.STROKE
        for (lon in -180 until 180 step 15) for (lat in -60 until 75 step 15) {
            val x = xOf(lon.toDouble()); val y = yOf(lat.toDouble())
            if (rectStyle) canvas.drawRect(RectF(x - dot, y - dot, x + dot, y + dot), paint)
            else canvas.drawCircle(x, y, dot, paint)
        }
        mark?.let { (lat, lon) ->
            paint.style = Paint.Style.FILL
            paint.color = 0xFFE5393D.toInt()
            canvas.drawCircle(xOf(lon), yOf(lat), dot * 3, paint)
            label?.let { text ->
                paint.textSize = 12f * resources.displayMetrics.scaledDensity
                canvas.drawText(text, xOf(lon) + dot * 4, yOf(lat), paint)
            }
        }
        canvas.restore()
    }

    private fun xOf(lon: Double) = ((lon + 180) / 360 * width).toFloat()
    private fun yOf(lat: Double) = ((90 - lat) / 180 * height).toFloat()

    companion object {
        /** Square dots instead of round ones; read by every map drawn after it is set. */
        private var rectStyle = false

        fun setRectStyle(on: Boolean) { rectStyle = on }
    }
}
