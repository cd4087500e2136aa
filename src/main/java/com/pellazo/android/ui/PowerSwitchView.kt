package com.pellazo.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The power control as a wide switch: a track in the state's colour and a knob that sits left when
 * off and right when on. It takes no touches itself: taps reach the halo wrapper it sits in.
 */
class PowerSwitchView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    enum class State(val color: Int) {
        IDLE(0xFF95A6BB.toInt()), CONNECTING(0xFFF5A623.toInt()), CONNECTED(0xFF1AAFE0.toInt())
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var state = State.IDLE
    private var tapMode = false
    private var focusRing = false

    fun setState(state: State) {
        this.state = state
        invalidate()
    }

    fun setCheckedNoAnimate(checked: Boolean) {
        if (!checked) state = State.IDLE
        invalidate()
    }

    /** On TV the knob only follows taps (no drag hint arrows). */
    fun setTapMode(on: Boolean) { tapMode = on; invalidate() }

    fun setFocusRing(on: Boolean) { focusRing = on; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat(); val r = h / 2
        paint.style = Paint.Style.FILL
        paint.color = state.color
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), r, r, paint)
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawCircle(if (state != State.IDLE) width - r else r, r, r * 0.8f, paint)
        if (!tapMode) {
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = r * 0.6f
            canvas.drawText(if (state != State.IDLE) "‹‹" else "››", width / 2f, r + paint.textSize / 3, paint)
        }
        if (focusRing) {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = r * 0.1f
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), h), r, r, paint)
        }
    }
}
