/*
 * Draws a round user tile: a blue disc, an optional status ring in the given colour, and the
 * name's first letter or, with no usable name, a head-and-shoulders outline. The setters only
 * store the value and invalidate; onDraw reads the latest values.
 */
package com.pellazo.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Round user tile: the first letter of the name (or a person's outline when logged out) and a status ring. */
class AvatarView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var name: String? = null
    private var status: Int? = null

    fun setName(name: String?) { this.name = name; invalidate() }

    fun setStatus(color: Int?) { status = color; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // r is half the shorter side, so the tile stays round in a non-square view. For a 100 px
        // view, r is 50 and ring is 6: the disc has radius 44, and the ring's stroke, centred at
        // 47, covers 44 to 50.
        val r = minOf(width, height) / 2f
        val ring = r * 0.12f
        paint.style = Paint.Style.FILL
        paint.color = 0xFF1F6FD0.toInt()
        canvas.drawCircle(width / 2f, height / 2f, r - ring, paint)
        status?.let {
            paint.style = Paint.Style.STROKE; paint.strokeWidth = ring; paint.color = it
            canvas.drawCircle(width / 2f, height / 2f, r - ring / 2, paint)
        }
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        // A null, empty or all-blank name gives no letter, so the outline is drawn.
        val letter = name?.trim()?.firstOrNull()?.uppercase()
        if (letter == null) {
            canvas.drawCircle(width / 2f, height * 0.4f, r * 0.22f, paint)
            canvas.drawCircle(width / 2f, height * 0.4f + r * 0.6f, r * 0.36f, paint)
        } else {
            paint.textSize = r
            paint.textAlign = Paint.Align.CENTER
            // Moving the baseline by half of ascent plus descent centres the glyph vertically on
            // the tile.
            canvas.drawText(letter, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        }
    }
}
