/*
 * Lays out the home screen's top area and its layered background. updateHomeDetails shows or hides
 * the details panel, fills the traffic graph from TrafficMonitor's history and then calls
 * layoutHomeTop. layoutHomeTop sizes the power button and header logo and sets the power button's
 * top margin from dimension resources and the on-screen positions of the details panel and bottom
 * cards. It also registers, once, layout listeners that post another run of itself. State kept
 * between calls (homeCompact, connectedTop, the captured base sizes) makes results depend on
 * earlier calls, and setWaveLift reshapes background layers 1 and 2 and the world map around sizes
 * captured on its first effective call.
 */
package com.pellazo.android

import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.TrafficMonitor

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private var baseHeaderH  = 0   // background layer-1 height before any lift
    private var baseWaveTop  = 0   // background layer-2 inset-top before any lift
    private var waveLift     = -1  // lift currently applied (-1 = not yet measured)
    private var homeCompact  = false         // cache: whether home layout is currently compact — for layoutHomeTop()
    private var homeLayoutWatch = false      // guard: watch home sub-panels' size changes and re-run layoutHomeTop() (once only)
    private var connectedTop: Int? = null    // while compact: lowest top margin of the power button reached so far

    /** Show/hide the home details panel; → layoutHomeTop() moves the power button accordingly. */
    private fun updateHomeDetails(open: Boolean) {
        // the details panel is only shown when the power switch is on.
        binding.homeDetailsPanel.visibility =
            if (open && getPowerSwitch()) View.VISIBLE else View.GONE
        binding.homeDetailsToggle.text = getString(
            if (open) R.string.details_open else R.string.details_closed
        )
        if (open) {
            // draw the graph from the traffic history.
            val (up, down) = TrafficMonitor.history()
            // The graph is only refreshed when opening, so a closed panel keeps the last data it
            // was given.
            binding.homeTrafficGraph.setData(up, down)
        }
        layoutHomeTop() // open/close → header size + power button shift to match
    }

    /** Sizes the header logo and the power button, and sets the power button's top margin so that it
     *  and the details panel fit above the bottom cards. No animation. */
    private fun layoutHomeTop() {
        // Every pixel size below is dp times this density, e.g. at density 2 the full 190dp halo
        // is 380px.
        val d = resources.displayMetrics.density
        val logoH = resources.getDimensionPixelSize(R.dimen.header_logo_height)   // full size (R)
        val minLogoH = resources.getDimensionPixelSize(R.dimen.header_logo_height_connected) // compact size (r)
        val targetLogoH = if (homeCompact) minLogoH else logoH

        // the power switch and the fixed power button have their own layouts.
        if (getPowerSwitch()) { layoutSwitchPower(d); return }
        if (resources.getBoolean(R.bool.home_power_fixed)) { layoutFixedPower(d); return }

        // power button size: full 190dp, compact 156dp.
        val powerSize = ((if (homeCompact) 156 else 190) * d).toInt()
        // Width alone is compared, and the inner button is resized only inside this branch, so the
        // two sizes always change together and an unchanged size triggers no relayout.
        if (binding.powerButtonHaloWrapper.layoutParams.width != powerSize) {
            binding.powerButtonHaloWrapper.layoutParams = binding.powerButtonHaloWrapper.layoutParams.apply {
                width = powerSize; height = powerSize
            }
            binding.connectButtonWrapper.layoutParams = binding.connectButtonWrapper.layoutParams.apply {
                width = ((if (homeCompact) 116 else 140) * d).toInt()  // inner connect button shrinks with the halo (140 → 116)
                height = width
            }
        }

        if (binding.headerLogo.layoutParams.height != targetLogoH) {
            binding.headerLogo.layoutParams =
                binding.headerLogo.layoutParams.apply { height = targetLogoH }
        }

        // top margin of the power button: home_power_margin_top minus the amount the logo shrank.
        var top = resources.getDimensionPixelSize(R.dimen.home_power_margin_top) - (logoH - targetLogoH)
        val connectedScreenTop = homeCompact

        if (connectedScreenTop && binding.homeDetailsPanel.isShown && binding.bottomCardsContainer.height > 0) {
            // pull the power button up by how far the details panel (+8dp) reaches into the bottom cards.
            val powerLp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams

            val loc = IntArray(2)
            binding.homeDetailsPanel.getLocationOnScreen(loc)
            val detailsBottom = loc[1] + binding.homeDetailsPanel.height

            val loc2 = IntArray(2)
            binding.bottomCardsContainer.getLocationOnScreen(loc2)
            // Example at density 2: panel bottom 900, cards top 880 gives overlap 20 + 16 = 36, so
            // top becomes at most the current margin − 36; a negative overlap can only lower top
            // if the current margin is already smaller than it.
            val overlap = detailsBottom - loc2[1] + (8 * d).toInt()

            top = minOf(top, powerLp.topMargin - overlap)

            // If there is no room left, hide the graph.
            val graphEl = binding.homeTrafficGraph.parent as View
            // Once hidden here the graph stays hidden while compact; the branch below shows it
            // again only after leaving compact mode.
            if (top < (4 * d).toInt() && graphEl.visibility == View.VISIBLE) {
                graphEl.visibility = View.GONE
            }
        } else if (!homeCompact) {
            (binding.homeTrafficGraph.parent as View).visibility = View.VISIBLE
        }

        // The 4dp floor is applied after the graph check above, so that check sees the unclamped
        // value.
        top = top.coerceAtLeast((4 * d).toInt())
        // while compact the power button only ever moves up; reset when not compact.
        if (connectedScreenTop) {
            // Ratchet: a later, larger computed top never moves the button back down while
            // compact; e.g. stored 40 and new 60 keeps 40.
            connectedTop?.let { top = minOf(top, it) }
            connectedTop = top
        } else {
            connectedTop = null
        }

        // shrink the header logo by however much the power button was pulled above its normal margin.
        val shrinkH = targetLogoH -
            (resources.getDimensionPixelSize(R.dimen.home_power_margin_top) - (logoH - targetLogoH) - top).coerceAtLeast(0)
        // Shrinking or hiding applies only to logos of at least 60dp full height; smaller logos
        // always keep targetLogoH and full opacity.
        val bigLogo = logoH >= (60 * d).toInt()
        val finalH = if (bigLogo && shrinkH >= (40 * d).toInt()) shrinkH else targetLogoH
        if (binding.headerLogo.layoutParams.height != finalH) {
            binding.headerLogo.layoutParams = binding.headerLogo.layoutParams.apply { height = finalH }
        }
        // hide the logo when it would have to shrink below 40dp.
        binding.headerLogo.alpha =
            if (bigLogo && shrinkH < (40 * d).toInt()) 0f else 1f

        // Connection badge color depends on its on-screen position relative to the colored header.
        if (homeCompact && resources.getBoolean(R.bool.nav_header_on_color) && !resources.getBoolean(R.bool.home_cradle_wave)) {
            val trigPx = (290 * d).toInt()
            if (binding.connectionStateBadge.height > 0) {
                val loc = IntArray(2)
                binding.connectionStateBadge.getLocationInWindow(loc)
                // Vertical centre of the badge in window coordinates, compared with a fixed 290dp
                // boundary.
                val badgeY = (loc[1]) + binding.connectionStateBadge.height / 2

                if (badgeY < trigPx) {
                    binding.connectionStateBadge.setTextColor(
                        android.graphics.Color.WHITE
                    )
                } else {
                    if (binding.connectionStateBadge.text == "CONNECTED") {
                        binding.connectionStateBadge.setTextColor(
                            getColor(R.color.state_connected)
                        )
                    }
                }
                // Compares the old margin with the new top before it is assigned below, so the
                // badge colour is re-evaluated 80ms after the button actually moves.
                if (((binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams).topMargin != top)) {
                    // the power button is about to move; re-check the badge color once it has.
                    binding.root.postDelayed({
                        layoutHomeTop()
                    }, 80L)
                }
            }
        }

        val pLp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        if (pLp.topMargin != top) { pLp.topMargin = top; binding.powerButtonHaloWrapper.layoutParams = pLp }

        // Once: watch the home sub-panels' layout changes and re-run layoutHomeTop (height changes for the
        // details panel and active stats, position changes for the bottom cards).
        if (!homeLayoutWatch) {
            homeLayoutWatch = true
            // The ninth lambda parameter is the old bottom, so this fires only when the panel's
            // height changes, not on a mere shift; posting runs the relayout after the current
            // layout pass.
            binding.homeDetailsPanel.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, oob ->
                if ((b - t) != (oob - ot)) binding.root.post { layoutHomeTop() }
            }
            binding.activeStatsContainer.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, oob ->
                if ((b - t) != (oob - ot)) binding.root.post { layoutHomeTop() }
            }
            // For the bottom cards only the top edge is compared, since their position decides the
            // overlap computed above.
            binding.bottomCardsContainer.addOnLayoutChangeListener { _, _, t, _, _, _, ot, _, _ ->
                if (t != ot) binding.root.post { layoutHomeTop() }
            }
        }
    }

    /** Lifts the wave's upper edge by [lift] px: shortens background layer 1, raises layer 2 and
     *  shrinks the world map by the same amount. Applied only when the lift changes. */
    private fun setWaveLift(lift: Int) {
        // waveLift starts at −1, so a call with −1 before any lift has been applied returns here
        // without doing anything.
        if (lift == waveLift) return
        // Requires the first child's background to be a LayerDrawable with at least three layers;
        // otherwise nothing changes and waveLift stays as it was.
        val bg = binding.drawerLayout.getChildAt(0).background as? LayerDrawable
        if (bg == null || bg.numberOfLayers < 3) return
        // Base sizes are captured only on the first effective call, so each lift is measured from
        // the original layout, not added to the previous one: lift 30 then 10 leaves layer 1 at
        // base − 10.
        if (waveLift < 0) {
            baseHeaderH = bg.getLayerHeight(1)
            baseWaveTop = bg.getLayerInsetTop(2)
        }
        waveLift = lift
        bg.setLayerHeight(1, baseHeaderH - lift)
        // the world map height follows the lift.
        val mapH = resources.getDimensionPixelSize(R.dimen.home_world_map_height) - lift
        binding.worldMap.run {
            // Clamped to 1px so a lift at or above the map's dimension never yields a zero or
            // negative height.
            layoutParams = layoutParams.apply { height = mapH.coerceAtLeast(1) }
        }
        bg.setLayerInsetTop(2, baseWaveTop - lift)
        // reset the bounds so the layers are laid out again, then redraw.
        val frame = Rect(bg.bounds)
        // Setting empty bounds first makes the following setBounds an actual change, so the layers
        // are placed again with the new height and inset.
        bg.setBounds(0, 0, 0, 0)
        bg.setBounds(frame)
        bg.invalidateSelf()
    }

}
