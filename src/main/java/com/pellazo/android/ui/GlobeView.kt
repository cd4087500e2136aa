/*
 * Draws a wireframe globe and turns the whole view to animate it. spin starts an endless turn of
 * one revolution per 2000 ms unless one is already running. settle stops it and animates the view
 * back to 0 degrees from wherever it stopped. idle stops it and snaps straight to 0.
 */
package com.pellazo.android.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/** The globe the connect button flips to: it spins while connecting and rests once connected. */
class GlobeView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF1AAFE0.toInt() }
    /**
     * The animator drives the view's rotation property, so onDraw always draws the same lines and
     * the view itself turns.
     */
    private val spinner = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
        duration = 2000; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
    }

    fun spin() { if (!spinner.isStarted) spinner.start() }

    fun settle() { spinner.cancel(); animate().rotation(0f).start() }

    fun idle() { spinner.cancel(); rotation = 0f }

    override fun onDraw(canvas: Canvas) {
        // The 0.9 leaves room for the stroke at the edge: for a 100 px view, r is 45 and the
        // stroke is 2.7 px wide.
        val r = minOf(width, height) / 2f * 0.9f
        val cx = width / 2f; val cy = height / 2f
        paint.strokeWidth = r * 0.06f
        canvas.drawCircle(cx, cy, r, paint)
        // The oval, half as wide as it is tall, draws the meridian that shows the globe's curve.
        canvas.drawOval(cx - r / 2, cy - r, cx + r / 2, cy + r, paint)
        canvas.drawLine(cx, cy - r, cx, cy + r, paint)
        canvas.drawLine(cx - r, cy, cx + r, cy, paint)
    }
}
