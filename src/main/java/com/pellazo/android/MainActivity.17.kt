/*
 * Drives the home screen's power control in one of two modes, picked by the `home_power_switch`
 * boolean resource: a round connect button that can flip over to show a globe, or a
 * `PowerSwitchView` placed inside the halo wrapper. `showConnectingUi` colours the status badge
 * and then calls `setPowerLook` and `setHaloBg`. `setPowerLook` switches the connecting pulse on
 * or off and flips the button only when the globe's visibility has to change. `setHaloBg` either
 * sets the wrapper's ring background or maps the ring drawable onto a switch state, using a null
 * `switchView` to tell the two modes apart. `setupPowerSwitch` must run before the switch exists;
 * it rewires constraints, and later layout changes re-post `layoutHomeTop`, while
 * `layoutSwitchPower` sizes the switch.
 */
package com.pellazo.android

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.ui.PowerSwitchView
import kotlin.math.min

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding

    /**
     * While this is non-null, `setHaloBg` skips `setParsRing` but still updates the wrapper or the
     * switch.
     */
    var connectError: String? = null

    // True while the globe is shown in place of the connect button background.
    var globeShown = false

    // Compact home layout: the traffic graph may be hidden so the details panel does not run into the bottom cards.
    private var homeCompact = false

    // Set once the layout listener on the details panel is installed.
    private var homeLayoutWatch = false

    // true if power button is in switch mode
    val powerSwitch by lazy { resources.getBoolean(R.bool.home_power_switch) }
    /**
     * Assigned only in `setupPowerSwitch`; while it is null, `setHaloBg` treats the wrapper
     * background as the ring.
     */
    private var switchView: PowerSwitchView? = null

    // Pulsing circle shown while connecting, added below the other children of the halo wrapper.
    private var pulseView: View? = null
    /**
     * A non-null value means a pulse is running, which keeps `setConnectingPulse(true)` from
     * stacking a second animator set.
     */
    private var pulseAnim: android.animation.AnimatorSet? = null

    private fun setConnectingPulse(on: Boolean) {
        // With the pulse disabled by resource, or in switch mode, the call does nothing at all.
        if (!resources.getBoolean(R.bool.power_connecting_pulse) || powerSwitch) return
        if (!on) {
            // The animator set is dropped but the view is only hidden, so the next connecting
            // state reuses it.
            pulseAnim?.cancel(); pulseAnim = null
            pulseView?.visibility = View.INVISIBLE
            return
        }
        if (pulseAnim != null) return
        val host = binding.powerButtonHaloWrapper
        val pv = pulseView ?: View(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(getColor(R.color.state_connecting))
            }
            // An explicit width in the layout params wins; `MATCH_PARENT` and `WRAP_CONTENT` are
            // negative, so they fall back to the measured width, e.g. -1 uses the current `width`.
            val sz = binding.connectButtonWrapper.layoutParams.width.takeIf { it > 0 }
                ?: binding.connectButtonWrapper.width
            // Index 0 places the pulse beneath the wrapper's other children, so it is drawn behind
            // the button.
            host.addView(this, 0, android.widget.FrameLayout.LayoutParams(sz, sz, Gravity.CENTER))
            pulseView = this
        }
        pv.visibility = View.VISIBLE
        // Each property animator loops forever over 1300ms, so the pulse runs until it is
        // cancelled.
        fun anim(p: android.util.Property<View, Float>, vararg v: Float) =
            ObjectAnimator.ofFloat(pv, p, *v).apply {
                repeatCount = ObjectAnimator.INFINITE; duration = 1300
            }
        // The circle grows to 1.32x while fading from 0.55 to 0 alpha, all three running in step.
        pulseAnim = android.animation.AnimatorSet().apply {
            playTogether(
                anim(View.SCALE_X, 1f, 1.32f), anim(View.SCALE_Y, 1f, 1.32f),
                anim(View.ALPHA, 0.55f, 0f),
            )
            interpolator = android.view.animation.DecelerateInterpolator()
            start()
        }
    }

    // Swaps between the plain button background and the globe with a 3D flip.
    fun setPowerLook(bg: Int) {
        // Only the connecting drawable keeps the pulse on; any other background stops it.
        setConnectingPulse(bg == R.drawable.bg_connect_button_connecting)
        // The globe is wanted only in button mode, only when the globe resource or
        // `NetfastPanel.isOurs()` allows it, and never in the idle state.
        val wantGlobe = (resources.getBoolean(R.bool.home_globe) || NetfastPanel.isOurs()) &&
                !powerSwitch &&
                bg != R.drawable.bg_connect_button_idle
        if (!wantGlobe) binding.globe.idle()
        else if (bg == R.drawable.bg_connect_button_connecting) binding.globe.spin()
        else binding.globe.settle()

        val v = binding.connectButtonWrapper
        // When no flip is needed, the plain button still gets the new background, so a change such
        // as connecting to connected shows without animation.
        if (wantGlobe == globeShown) {
            if (!globeShown) v.setBackgroundResource(bg)   // keep ring look in sync
            return
        }
        globeShown = wantGlobe

        val dp = resources.displayMetrics.density
        // Camera distance is scaled by density so the Y rotation keeps the same perspective on
        // every screen.
        v.cameraDistance = 8000f * dp
        // Cancelling stops a half-finished flip without running its end action, so only this
        // call's swap is applied.
        v.animate().cancel()
        // The view turns edge-on at 90° for 170ms, swaps content while it cannot be seen, then
        // turns back from -90° to 0°, so the whole flip takes 340ms.
        v.animate().rotationY(90f).setDuration(170)
            .withEndAction {
                if (wantGlobe) {
                    v.background = null
                    binding.powerIcon.visibility = View.INVISIBLE
                    binding.globe.visibility = View.VISIBLE
                } else {
                    v.setBackgroundResource(bg)
                    binding.powerIcon.visibility = View.VISIBLE
                    binding.globe.visibility = View.GONE
                }
                v.rotationY = -90f
                v.animate().rotationY(0f).setDuration(170).start()
            }.start()
    }

    private fun setupPowerSwitch() {
        val density = resources.displayMetrics.density

        // Resize and reposition the world map
        binding.worldMap.visibility = View.VISIBLE
        (binding.worldMap.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The values are in dp and scaled to pixels; at density 2 the map gets a 152px top
            // margin and a 340px height.
            topMargin = (76 * density).toInt()
            height = (170 * density).toInt()
            marginStart = (16 * density).toInt()
            marginEnd = (16 * density).toInt()
            binding.worldMap.layoutParams = this
        }

        // Hide the round connect button and the status badge row
        binding.connectButtonWrapper.visibility = View.GONE
        binding.statusBadgeRow.visibility = View.GONE
        binding.powerButtonHaloWrapper.background = null
        val sv = PowerSwitchView(this)
        // On TV the switch works in tap mode instead of its default interaction.
        sv.setTapMode(isTv())
        binding.powerButtonHaloWrapper.addView(
            sv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        if (isTv()) {
            binding.powerButtonHaloWrapper.apply {
                // The wrapper takes D-pad focus and forwards focus changes to the switch's focus
                // ring.
                isFocusable = true
                setTag(R.id.tv_focus_done, true)
                setOnFocusChangeListener { _, hasFocus -> sv.setFocusRing(hasFocus) }
            }
        }
        switchView = sv

        // Re-run the home layout when the world map moves vertically
        binding.worldMap.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top == oldTop && bottom == oldBottom) return@addOnLayoutChangeListener
            // Posting defers `layoutHomeTop` until after the current layout pass.
            binding.root.post { layoutHomeTop() }
        }

        (binding.powerButtonHaloWrapper.parent as ConstraintLayout).run {
            // The constraints are cloned from the live parent, edited, and then applied back in
            // one step.
            val cs = ConstraintSet().also { it.clone(this) }
            // The bottom cards now sit 14dp above the switch, not against the parent's bottom.
            cs.clear(R.id.bottomCardsContainer, ConstraintSet.BOTTOM)
            cs.connect(
                R.id.bottomCardsContainer, ConstraintSet.BOTTOM,
                R.id.powerButtonHaloWrapper, ConstraintSet.TOP, (14 * density).toInt(),
            )
            // power switch is anchored to the bottom of the parent
            cs.clear(R.id.powerButtonHaloWrapper, ConstraintSet.TOP)
            cs.connect(
                R.id.powerButtonHaloWrapper, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (28 * density).toInt(),
            )
            // activeStatsContainer goes right below the world map
            cs.connect(
                R.id.activeStatsContainer, ConstraintSet.TOP,
                R.id.worldMap, ConstraintSet.BOTTOM, 0,
            )
            cs.applyTo(this)
        }

        // Adjust margins of bottom tiles
        binding.protocolSelectorCard.layoutParams.let {
            (it as ViewGroup.MarginLayoutParams).bottomMargin = (10 * density).toInt()
        }
        // A 14dp margin here matches the 14dp gap given to the constraint above.
        binding.bottomCardsContainer.layoutParams.let {
            (it as ViewGroup.MarginLayoutParams).bottomMargin = (14 * density).toInt()
        }
    }

    fun setHaloBg(res: Int) {
        // The parsed ring follows only in button mode without an error; switch mode never calls
        // it.
        if (!powerSwitch && connectError == null) setParsRing(res)
        val sv = switchView
        if (sv == null) {
            // no switch: the ring is the halo wrapper's background
            binding.powerButtonHaloWrapper.setBackgroundResource(res)
            return
        }
        // Drawables other than the connected and connecting rings all map to `IDLE`.
        sv.setState(
            when (res) {
                R.drawable.bg_power_outer_ring_connected -> PowerSwitchView.State.CONNECTED
                R.drawable.bg_power_outer_ring_connecting -> PowerSwitchView.State.CONNECTING
                else -> PowerSwitchView.State.IDLE
            }
        )
    }

    // Sizes the power switch to the map width (at most 340dp) and 64dp high, and hides the traffic
    // graph in compact mode when the details panel would reach the bottom cards.
    private fun layoutSwitchPower(d: Float) {
        val worldMap = binding.worldMap
        // A width of 0 means the map has not been measured, so nothing is sized yet.
        if (worldMap.width == 0) return       // not laid out yet
        val lp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // At density 3, a 1000px map gives `min(1000, 1020) = 1000`, while a 1200px map is capped
        // at 1020.
        val size = min(worldMap.width, (340 * d).toInt())
        val h = (64 * d).toInt()              // switch height
        val graph = binding.homeTrafficGraph.parent as View
        val graphOn = !homeCompact && resources.getBoolean(R.bool.home_details_graph)
        if (homeCompact) {
            if (binding.homeDetailsPanel.isShown && binding.bottomCardsContainer.height > 0) {
                // Hide the graph when the details panel ends within 8dp of the bottom cards.
                val pl = IntArray(2).also { binding.homeDetailsPanel.getLocationOnScreen(it) }[1] +
                        binding.homeDetailsPanel.height
                val bl = IntArray(2).also { binding.bottomCardsContainer.getLocationOnScreen(it) }[1] -
                        (8 * d).toInt()
                if (pl > bl && graph.visibility == View.VISIBLE) graph.visibility = View.GONE
            }
        } else if (graphOn) graph.visibility = View.VISIBLE
        // The listener is installed once; it re-posts the layout whenever the panel's height
        // changes, such as after the graph is hidden.
        if (!homeLayoutWatch) {
            homeLayoutWatch = true
            binding.homeDetailsPanel.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) binding.root.post { layoutHomeTop() }
            }
        }
        // Layout params are reassigned only on a real change, since each reassignment requests
        // another layout.
        if (lp.width != size || lp.height != h) {
            lp.width = size; lp.height = h
            binding.powerButtonHaloWrapper.layoutParams = lp
        }
    }

    private fun showConnectingUi() {
        binding.connectionStatusDot.setBackgroundTintList(
            ColorStateList.valueOf(getColor(R.color.state_connecting))
        )
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_connecting))
        binding.connectionStateBadge.text = "CONNECTING..."

        // Restores the normal icon tint before the button shows the connecting look.
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.bg_connect_button_connecting)
        setHaloBg(R.drawable.bg_power_outer_ring_connecting)
    }

}
