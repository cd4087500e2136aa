/*
 * Restyles the inflated main screen at runtime rather than through layout XML. applyParsDesign
 * takes the views from binding and reorders them. It hides some, adds new labels, icons and an
 * error hint, and sets fonts, colors, margins and tile shapes. The views it creates are kept in
 * the error-hint, ping-text and mode-arrow fields. parsProtocolChosen decides which protocol icon
 * starts visible. Both binding and parsModeArrow are lateinit, so binding must be assigned before
 * applyParsDesign runs, and parsModeArrow cannot be read until it has run.
 */
package com.pellazo.android

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.ui.AvatarView
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and every
     * step of applyParsDesign reads it.
     */
    private lateinit var binding: ActivityMainBinding

    /**
     * Assigned only inside applyParsDesign, so it cannot be read before that method has run.
     */
    private lateinit var parsModeArrow: View
    private var headerAvatar: AvatarView? = null
    /**
     * Null until applyParsDesign creates the hint; it starts GONE and sits directly under the
     * status row.
     */
    private var parsErrorHint: TextView? = null
    /**
     * Picks which protocol icon starts visible: true shows selectedProtocolIcon and hides the mode
     * arrow, false does the opposite.
     */
    private var parsProtocolChosen: Boolean = false
    /**
     * Null until applyParsDesign adds it next to the geo-IP text.
     */
    private var parsPingText: TextView? = null

    /**
     * Works in place on the inflated hierarchy: it removes, re-inserts and adds views by index, so
     * it expects the children in their inflated order. Each call adds new views.
     */
    private fun applyParsDesign() {
        val density = resources.displayMetrics.density
        // Truncates toward zero; at density 2.75, px(38) is 104.5, stored as 104.
        fun px(dp: Int): Int = (dp * density).toInt()
        // The textSize setter takes scaled pixels (sp), so sizeSp is in sp, not px.
        fun style(view: TextView, typeface: Typeface?, sizeSp: Float, color: Int) {
            view.typeface = typeface
            view.textSize = sizeSp
            view.setTextColor(color)
        }
        // getFont can return null; a null typeface makes the TextView fall back to its default
        // font.
        val nunitoReg = ResourcesCompat.getFont(this, R.font.nunito_regular)
        val nunitoBold = ResourcesCompat.getFont(this, R.font.nunito_bold)

        // Gradient backdrop painted on the window itself.
        window.setBackgroundDrawable(GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF4EB6D7.toInt(), 0xFF2384D2.toInt(), 0xFF175BC3.toInt())))
        // The transparent status bar has no color of its own, so it lets the window gradient
        // behind it show through.
        window.statusBarColor = Color.TRANSPARENT

        // --- Header: avatar bubble + status row ---
        headerAvatar?.visibility = View.GONE
        // Adds a 32dp person icon, centred, inside the subscription badge.
        binding.userSubscriptionBadge.addView(ImageView(this).apply {
            setImageResource(R.drawable.pars_ic_person)
        }, LinearLayout.LayoutParams(px(32), px(32)).apply { gravity = Gravity.CENTER })
        binding.userSubscriptionBadge.gravity = Gravity.CENTER

        // Move the status row to the second slot of the stats container.
        val statsRow = binding.activeStatsContainer
        val statusRow = binding.statusBadgeRow
        // A view that still has a parent cannot be added elsewhere, so it is removed first. Index
        // 1 is counted after that removal.
        statsRow.removeView(statusRow)
        statsRow.addView(statusRow, 1)
        style(binding.sessionDurationText, nunitoBold, 32f, 0xFF0E2A47.toInt())
        binding.connectionStatusDot.visibility = View.GONE
        statusRow.setPadding(0, 0, 0, 0)

        // "Status:" label
        val statusLabel = TextView(this).apply {
            text = tr("وضعیت:", "Status:")
            style(this, nunitoReg, 14f, 0xFF4A5B70.toInt())
        }
        // Index 0 puts the label before the existing badge and duration views in the row.
        statusRow.addView(statusLabel, 0)

        style(binding.connectionStateBadge, nunitoBold, 14f,
            getColor(R.color.state_idle))
        // A transformation method changes only what is displayed; the text stored in the badge
        // keeps its original case.
        binding.connectionStateBadge.transformationMethod = textMap { it.toUpperCase(Locale.ROOT) }

        // Error hint, right under the status row, centred; hidden until needed.
        val errorHint = TextView(this).apply {
            style(this, nunitoReg, 12.3f, getColor(R.color.state_error))
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(px(24), px(2), px(24), 0)
            visibility = View.GONE
            // Tap to copy the full error text to the clipboard.
            setOnClickListener {
                // Copies the full stored text, which can be longer than the two ellipsized lines
                // on screen. An empty hint copies nothing and shows no toast.
                val shown = text?.toString().orEmpty()
                if (shown.isNotEmpty()) {
                    val clip = android.content.ClipData.newPlainText(
                        tr("متن خطا", "Error"), shown)
                    val clipboard = getSystemService(
                        android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@MainActivity,
                        tr("متن خطا کپی شد", "Error copied"),
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
        parsErrorHint = errorHint
        // statusRow sits at index 1, so the hint lands at index 2, right below it.
        statsRow.addView(errorHint,
            statsRow.indexOfChild(statusRow) + 1,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        // Hide the home details toggle.
        binding.homeDetailsToggle.visibility = View.GONE

        // --- Geo-IP + ping block: no tile background ---
        val geoContainer = binding.liveGeoIpContainer
        geoContainer.background = null
        // Collapse the flag and location views to zero width.
        for (slot in arrayOf<View>(binding.liveGeoFlagImg, binding.liveGeoFlagText,
            binding.liveGeoLocationText)) {
            // The views stay VISIBLE but take no horizontal space unless a layout weight gives
            // them some.
            slot.layoutParams = slot.layoutParams.apply { width = 0 }
        }
        binding.btnRefreshGeoIp.visibility = View.GONE
        style(binding.liveGeoIpText, nunitoReg, 14f, 0xFF4A5B70.toInt())
        binding.liveGeoIpText.transformationMethod = textMap { it.uppercase(Locale.ROOT) }

        // Ping text, appended after the geo-ip text in the same row.
        val geoIpIndex = geoContainer.indexOfChild(binding.liveGeoIpText)
        val pingText = TextView(this).apply {
            style(this, nunitoReg, 14f, 0xFF4A5B70.toInt())
        }
        parsPingText = pingText
        geoContainer.addView(pingText, geoIpIndex + 1)

        // Detach the geo-ip row from its parent.
        (geoContainer.parent as? ViewGroup)?.removeView(geoContainer)
        // The casts below throw ClassCastException if these views' layout params do not support
        // margins.
        val bottomWidgets = binding.bottomCardsContainer
        (binding.protocolSelectorCard.layoutParams as ViewGroup.MarginLayoutParams)
            .bottomMargin = px(10)
        (binding.serverSelectorCard.layoutParams as ViewGroup.MarginLayoutParams)
            .bottomMargin = px(10)
        (bottomWidgets.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = px(14)

        // --- Cards: protocol/server tiles ---
        for (card in arrayOf(binding.protocolSelectorCard, binding.serverSelectorCard)) {
            // The radius is given in pixels, so 20f * density makes it 20dp.
            card.radius = 20f * density
            card.strokeWidth = px(1)
            (card.getChildAt(0))?.setPadding(px(12), px(10), px(12), px(10))
        }
        for (frame in arrayOf(binding.protoIconFrame, binding.serverFlagFrame)) {
            frame.layoutParams = frame.layoutParams.apply {
                width = px(38); height = px(38)
            }
        }
        // Kept as the opposite of the mode arrow's visibility, so only one of the two shows at a
        // time.
        binding.selectedProtocolIcon.visibility = if (parsProtocolChosen) View.VISIBLE else View.INVISIBLE
        binding.protoIconFrame.background = null

        // Overlay the mode icon until a protocol is chosen.
        parsModeArrow = ImageView(this).apply {
            setImageResource(R.drawable.pars_ic_mode)
            visibility = if (parsProtocolChosen) View.GONE else View.VISIBLE
        }
        (binding.selectedProtocolIcon.parent as ViewGroup).addView(parsModeArrow,
            FrameLayout.LayoutParams(px(38), px(38)))
        // Main tiles go bolder; the tiny card labels stay regular.
        for (nm in arrayOf(binding.selectedProtocolName, binding.selectedServerName)) {
            style(nm, nunitoBold, 18f, 0xFF1F6FD0.toInt())
            (nm.parent as ViewGroup).getChildAt(0)?.let { if (it is TextView) style(it, nunitoReg, 12f, 0xFF4A5B70.toInt()) }
        }

        (binding.selectedProtocolName.parent as ViewGroup).getChildAt(0)
            .let { if (it is TextView) it.text = tr("انتخاب پروتکل", "Choose Protocol") }
        // The protocol caption is set through its parent's first child, while the server caption
        // has a binding of its own.
        binding.serverCardLabel.text = tr("انتخاب سرور", "Choose Server")

        // Arrow frames show only the icon, no tile background drawable.
        for (frame in arrayOf(binding.protoArrowFrame, binding.serverArrowFrame)) {
            frame.background = null
            (frame.getChildAt(0) as? ImageView)?.imageTintList =
                ColorStateList.valueOf(0xFF0E2A47.toInt())
        }

        // --- Move the traffic stats into the bottom cards container ---
        val trafficStats = binding.trafficStatsContainer
        val widgetsArea = bottomWidgets
        (trafficStats.parent as ViewGroup).removeView(trafficStats)
        widgetsArea.addView(trafficStats, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        trafficStats.setPadding(0, 0, 0, 0)
        trafficStats.background = null
        // Icons for the download and upload labels.
        val tileIconByLabel = mapOf(
            binding.downloadLabel to R.drawable.pars_ic_download,
            binding.uploadLabel to R.drawable.pars_ic_upload,
        )
        for (i in 0 until trafficStats.childCount) {
            val child = trafficStats.getChildAt(i)
            // Hidden children still count in i. With three LinearLayout tiles the margins come out
            // (0,3), (3,3), (3,0) dp, which gives 6dp gaps between tiles.
            if (child !is LinearLayout) { child.visibility = View.GONE; continue }
            val lp = (child.layoutParams as LinearLayout.LayoutParams).apply {
                marginStart = if (i == 0) 0 else px(3)
                marginEnd = if (i == trafficStats.childCount - 1) 0 else px(3)
            }
            child.layoutParams = lp
            child.background = ContextCompat.getDrawable(
                this, R.drawable.pars_tile)
            child.setPadding(px(5), px(10), px(5), px(10))

            val labelView = child.getChildAt(0) as? TextView
            val valueView = child.getChildAt(1) as? TextView
            // Labels sentence-case, values bold.
            if (labelView != null) {
                style(labelView, nunitoReg, 11f, 0xFF4A5B70.toInt())
                // For example, "DOWNLOAD" becomes "Download".
                labelView.text = labelView.text.toString().lowercase()
                    .replaceFirstChar { it.uppercase() }
            }
            if (valueView != null) {
                valueView.typeface = nunitoBold
                valueView.setTextColor(0xFF0E2A47.toInt())
            }
            // Rebuild the tile as icon + vertical(label, value).
            val iconId = labelView?.let { tileIconByLabel[it] } ?: continue
            val stack = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            // Detaches the label and value so they can be added to the stack without the
            // single-parent error.
            child.removeAllViews()
            stack.addView(labelView)
            valueView?.let { stack.addView(it) }
            child.orientation = LinearLayout.HORIZONTAL
            child.gravity = Gravity.CENTER_VERTICAL
            val iconView = ImageView(this).apply { setImageResource(iconId) }
            child.addView(iconView, LinearLayout.LayoutParams(px(13), px(19)))
            // Zero width with weight 1 lets the stack fill whatever the 13dp icon leaves.
            child.addView(stack, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Fit each tile's text views to one auto-sized line.
        for (idx in 0 until trafficStats.childCount) {
            val tile = trafficStats.getChildAt(idx) as? ViewGroup ?: continue
            // In rebuilt tiles the last child is the stack. Otherwise the last child is usually a
            // TextView, so the tile itself holds the text views.
            val holder = tile.getChildAt(tile.childCount - 1) as? ViewGroup ?: tile
            for (t in 0 until holder.childCount) {
                (holder.getChildAt(t) as? TextView)?.apply {
                    // One line, height capped at 1.4x the text size, autosized down
                    // from the current size.
                    val baseSp = (textSize / this@MainActivity.resources.displayMetrics.scaledDensity)
                        .toInt().coerceAtLeast(8)
                    maxLines = 1
                    gravity = Gravity.CENTER
                    layoutParams = layoutParams.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        // textSize here is in px, so 42px text gets a 58px line height (42 × 1.4 =
                        // 58.8, truncated).
                        height = (textSize * 1.4f).toInt()
                    }
                    // Shrinks the text in 1sp steps from baseSp down to 7sp until it fits on one
                    // line.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this, 7, baseSp, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
    }

}
