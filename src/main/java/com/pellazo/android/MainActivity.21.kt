/*
 * Sizes and positions the home screen's power halo and its inner connect button so they stay clear
 * of the bottom card area, and routes new intents. layoutFixedPower measures how far the halo
 * would overlap the cards and stores that in fixedNeed. It passes a clamped part of it to
 * setWaveLift, then resizes the halo and button, either at once or through a 220 ms animator kept
 * in powerAnim. setHomeCompact and a layout listener on the cards both trigger a new pass by
 * posting layoutHomeTop.
 */
package com.pellazo.android

import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pellazo.android.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    /**
     * Being lateinit, this must be assigned before layoutFixedPower or any posted layoutHomeTop
     * call touches it, or access throws.
     */
    internal lateinit var binding: ActivityMainBinding

    /**
     * Latest size animator; it is cancelled before a new one starts, and while it runs
     * layoutFixedPower does not skip matching targets.
     */
    private var powerAnim: ValueAnimator? = null
    // Set once the layout listener on the bottom cards has been installed.
    private var fixedCardsWatch = false
    /**
     * Pixels the halo overlaps the cards; in compact mode it only grows, through maxOf and +=.
     */
    private var fixedNeed = 0
    private var homeCompact = false

    /**
     * May be null, in which case it adds nothing to the status height.
     */
    private var parsErrorHint: TextView? = null

    // Places the power button halo and lifts the wave so the button clears the bottom cards.
    private fun layoutFixedPower(d: Float) {
        // Extra top margin used while the details graph is shown.
        val fixedCap = ((18f * d).toInt())
        // Falls back to the screen width until the drawer layout has been measured.
        val layoutWidth = binding.drawerLayout.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // Only measure once both the title and the cards have been laid out.
        val titleMeasured = binding.appTitle.height != 0
        // Bottom estimate, for example at width 1080 and d 3: half of 480 plus 280 plus 18 gives
        // powerTop + 538, minus the cards' top.
        val power0 =
            if (binding.bottomCardsContainer.height != 0 && titleMeasured) {
                val powerTop = binding.appTitle.bottom +
                    resources.getDimensionPixelSize(R.dimen.home_power_margin_top)
                val wrapperH = layoutWidth * 174f / 391.5f
                val powerBottom = powerTop + wrapperH / 2f + layoutWidth * 101.5f / 391.5f + 6f * d
                (powerBottom - binding.bottomCardsContainer.top).toInt().coerceAtLeast(0)
            } else {
                0
            }
        // The flag ensures only one layout listener is ever added.
        if (!fixedCardsWatch) {
            fixedCardsWatch = true
            // Relayout whenever the cards container moves vertically.
            binding.bottomCardsContainer.addOnLayoutChangeListener { _, _, t, _, _, _, oldT, _, _ ->
                if (t != oldT) binding.root.post { layoutHomeTop() }
            }
        }
        // Compact mode keeps the largest need seen so far; otherwise take the fresh measurement.
        fixedNeed = if (homeCompact) maxOf(fixedNeed, power0) else power0
        // Runs only when powerSwitch is false and both views have been measured; compact growth is
        // skipped in this branch.
        if (!powerSwitch && binding.bottomCardsContainer.height > 0 && binding.appTitle.height > 0) {
            // Stable anchor: title, power circle and the status lines below it.
            val statusH = binding.sessionDurationText.lineHeight +
                resources.getDimensionPixelSize(R.dimen.home_timer_margin_top) +
                resources.getDimensionPixelSize(R.dimen.home_status_margin_top) +
                binding.connectionStateBadge.lineHeight +
                (parsErrorHint?.let { h -> h.lineHeight + h.paddingTop } ?: 0)
            // Uses the full circle height plus the status lines, not half the circle plus the
            // lower ratio used for power0.
            val stablePower0 = (binding.appTitle.bottom +
                resources.getDimensionPixelSize(R.dimen.home_power_margin_top) +
                layoutWidth * 174f / 391.5f +
                statusH + 8f * d -
                binding.bottomCardsContainer.top).toInt().coerceAtLeast(0)
            // Takes the larger measurement, so this discards any compact-mode maximum kept above.
            fixedNeed = maxOf(power0, stablePower0)
        } else if (homeCompact && powerAnim?.isRunning == true) {
            // Remeasure after the running size animation.
            binding.root.postDelayed({ layoutHomeTop() }, 260L)
        } else if (homeCompact && binding.bottomCardsContainer.height > 0) {
            // Lowest on-screen bottom edge of the visible card panels.
            val visibleBottom = listOf(
                binding.activeStatsContainer,
                binding.homeDetailsToggle,
                binding.homeDetailsPanel,
            )
                .filter { it.isShown && it.height > 0 }
                .maxOfOrNull { view ->
                    val loc = IntArray(2)
                    view.getLocationOnScreen(loc)
                    loc[1] + view.height
                }
                ?: 0
            val containerLoc = IntArray(2)
            binding.bottomCardsContainer.getLocationOnScreen(containerLoc)
            // The overlap includes an 8 dp gap; a bottom at 1500 against a container top at 1480
            // with d 3 gives 44.
            val overlap = visibleBottom - containerLoc[1] + (8f * d).toInt()
            if (visibleBottom > 0 && overlap > 0) {
                fixedNeed += overlap
                // Adds the overlap, then remeasures after the same 260 ms delay as above.
                binding.root.postDelayed({ layoutHomeTop() }, 260L)
            }
        }
        val powerMarginTop = resources.getDimensionPixelSize(R.dimen.home_power_margin_top)
        // With a 60 px power margin and d 3, the lift is capped at 48 so the halo keeps at least 4
        // dp of its margin.
        val lift = fixedNeed.coerceIn(0, powerMarginTop - (4f * d).toInt())
        setWaveLift(lift)
        // The flag is 1 only when compact, the details panel is visible and the graph resource is
        // true; it adds fixedCap to the margin.
        val info = if (
            homeCompact &&
            binding.homeDetailsPanel.visibility == View.VISIBLE &&
            resources.getBoolean(R.bool.home_details_graph)
        ) 1 else 0
        val wrapW = binding.drawerLayout.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // The ratios match power0's: at width 1080 the halo is 480 and the button 401.
        val circleSz = (wrapW * 174f / 391.5f).toInt()
        val btnSz = (wrapW * 145.6f / 391.5f).toInt()
        // Target top margin of the halo wrapper.
        val toMargin = powerMarginTop - lift + info * fixedCap
        val wasLayout = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // Already at target: returns unless an animation is still running, so a running one is
        // replaced by a fresh pass.
        if (wasLayout.width == circleSz && wasLayout.topMargin == toMargin) {
            val r = powerAnim
            if (r == null || !r.isRunning) return
        }
        val wasSz = wasLayout.width
        val wasMain = binding.connectButtonWrapper.layoutParams.width
        val wasTop = wasLayout.topMargin

        powerAnim?.cancel()
        // Interpolates halo and button sizes and the halo top margin; t runs from 0 to 1.
        fun applyL(t: Float) {
            val lp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = (wasSz + (circleSz - wasSz) * t).toInt()
            lp.height = lp.width
            lp.topMargin = (wasTop + (toMargin - wasTop) * t).toInt()
            binding.powerButtonHaloWrapper.layoutParams = lp
            val mlp = binding.connectButtonWrapper.layoutParams
            mlp.width = (wasMain + (btnSz - wasMain) * t).toInt()
            mlp.height = mlp.width
            binding.connectButtonWrapper.layoutParams = mlp
        }
        // Applies the final sizes at once when the width is unchanged or the halo has never been
        // laid out.
        if (wasSz == circleSz || !binding.powerButtonHaloWrapper.isLaidOut) {
            applyL(1f)
            return
        }
        // Animate size changes once the halo has been laid out.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 220L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { applyL(it.animatedValue as Float) }
        animator.start()
        powerAnim = animator
    }

    /**
     * Repeating the current value is ignored, so no relayout is posted.
     */
    internal fun setHomeCompact(compact: Boolean) {
        if (homeCompact == compact) return
        homeCompact = compact
        binding.root.post { layoutHomeTop() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the intent first lets later getIntent calls see it before the handlers run.
        setIntent(intent)
        handleTileIntent(intent)
        handleResumeIntent(intent)
    }

}
