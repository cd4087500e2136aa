package com.pellazo.android.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pellazo.android.R

/** What the app changes on a TV: D-pad focus on every control and a centred column. */
object TvSupport {
    fun isTv(ctx: Context): Boolean =
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            Configuration.UI_MODE_TYPE_TELEVISION ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * Makes each clickable view under [root] focusable and outlines it in [accent] while focused;
     * views tagged tv_focus_done handle their own focus and are left alone.
     */
    fun enableDpad(root: View, accent: Int) {
        if (root.isClickable && root.getTag(R.id.tv_focus_done) == null) {
            root.isFocusable = true
            root.setTag(R.id.tv_focus_done, true)
            val ring = GradientDrawable().apply {
                setStroke((3 * root.resources.displayMetrics.density).toInt(), accent)
                cornerRadius = 12 * root.resources.displayMetrics.density
            }
            root.setOnFocusChangeListener { v, hasFocus -> v.foreground = if (hasFocus) ring else null }
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) enableDpad(root.getChildAt(i), accent)
    }

    /** Narrows [content] to a centred column of at most 720dp. */
    fun centerColumn(content: View) {
        val max = (720 * content.resources.displayMetrics.density).toInt()
        val lp = content.layoutParams
        if (content.resources.displayMetrics.widthPixels <= max) return
        lp.width = max
        if (lp is FrameLayout.LayoutParams) lp.gravity = android.view.Gravity.CENTER_HORIZONTAL
        content.layoutParams = lp
    }
}
