/*
 * Updates the main screen's subscription readout, builds the app's bottom sheets, and switches the
 * home screen between an error look and the idle look. updateSidebarUserInfo stores the figures in
 * the sub fields, picks a status colour and label from days left, bytes left and throttling, then
 * writes them to the sidebar and the nav header. showConnectError records a reason in connectError
 * and applyConnectError hides the visible stats rows into errorHidden; clearConnectError makes
 * exactly those rows visible again and empties the list, so the two calls work as a pair.
 * setCradleGlow and setParsRing both reach the page CradleWave as layer index 2 of the drawer's
 * first child background.
 */
package com.pellazo.android

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.tv.TvSupport
import com.pellazo.android.ui.CradleWave
import java.util.Locale
import java.util.concurrent.TimeUnit

// This file is one excerpt of MainActivity. It holds the code that updates the
// subscription and sidebar text, builds the bottom sheet, drives the cradle glow
// and the power ring, and shows or clears connection errors.
// Members used here but declared in other parts of the class:
//   private fun isTv(): Boolean
//   private fun syncAvatar()
//   fun setPowerLook(bg: Int)
//   val powerSwitch: Boolean
//   fun setHaloBg(res: Int)
//   fun setStatus(text: String)
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding

    /**
     * Non-null while the error look is active; applyConnectError reads it, and clearConnectError
     * does nothing while it is null.
     */
    internal var connectError: String? = null

    /**
     * While this is null, showConnectError only sets the status text and never enters the error
     * look.
     */
    private var parsErrorHint: TextView? = null

    /**
     * Rows hidden by applyConnectError; clearConnectError restores them and then clears the list.
     */
    private val errorHidden = mutableListOf<View>()

    /**
     * The sub fields hold the figures from the last updateSidebarUserInfo call and keep these
     * defaults until the first call.
     */
    private var subTotalBytes: Long = 0L
    private var subUsedBytes: Long = 0L
    private var subFairUse: FairUse? = null
    private var subDaysRemaining: Long? = null
    private var subStatusColorHex: String = "#00E676"
    private var subStatusLabel: String = tr("فعال", "Active")

    /** Update the sidebar subscription SECTION (username + traffic line + status dot) using real backend data. */
    private fun updateSidebarUserInfo(expireAtMillis: Long?, totalBytes: Long, usedBytes: Long, fairUse: FairUse? = null) {
        try {
            this@MainActivity.subTotalBytes = totalBytes
            this@MainActivity.subUsedBytes = usedBytes
            this@MainActivity.subFairUse = fairUse

            // Clamped at zero, so overuse counts as nothing left: a total of 10 GB with 12 GB used
            // gives 0.
            val remainingBytes = if (totalBytes > usedBytes) totalBytes - usedBytes else 0L
            // Throttling wins, then the fair-use figure, then unlimited when the total is 0,
            // otherwise GiB to one decimal: 1610612736 bytes gives "1.5 GB".
            val remainingStr = if (fairUse?.throttled == true) {
                tr("سرعت کاهش یافته", "Speed reduced")
            } else if (fairUse != null) {
                FairUse.formatBytes(fairUse.remainingBytes)
            } else {
                if (totalBytes == 0L) getString(R.string.unlimited)
                else String.format(Locale.US, "%.1f GB", remainingBytes / (1024.0 * 1024.0 * 1024.0))
            }
            // Days
            val daysRemaining: Long? = expireAtMillis?.let { exp ->
                val diff = exp - System.currentTimeMillis()
                // toDays truncates, so 2.9 days left gives 2; a past expiry gives 0, which is
                // treated as expired below, and a null expiry shows as unlimited.
                if (diff > 0) TimeUnit.MILLISECONDS.toDays(diff) else 0L
            }
            subDaysRemaining = daysRemaining
            val daysStr = daysRemaining?.toString() ?: getString(R.string.unlimited)
            // Username: prefer the value the login flow saved to SharedPreferences,
            // otherwise fall back to a generic "Account".
            val savedUser = getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("username", null)
            val userStr = savedUser?.takeIf { it.isNotBlank() } ?: tr("حساب کاربری", "Account")
            binding.subscriptionStatusText.text = userStr

            // Status colour: expired, throttled, expiring soon or active
            val (colorHex, color) = when {
                // Order matters: expiry first, then an exhausted quota (only when the total is
                // above 0, so unlimited never hits it), then throttling, then a warning for 1 to 3
                // days or 1 byte up to 2 GiB left. For example, 5 days and 1 GiB left falls into
                // the warning branch.
                daysRemaining != null && daysRemaining <= 0 -> "#EF4444" to getColor(R.color.state_error)
                totalBytes > 0 && remainingBytes <= 0 -> "#EF4444" to getColor(R.color.state_error)
                fairUse?.throttled == true -> "#FFA726" to Color.parseColor("#FFA726")
                (daysRemaining != null && daysRemaining in 1L..3L) || (totalBytes > 0 && remainingBytes in 1..(2L * 1024 * 1024 * 1024)) ->
                    "#FFD600" to Color.parseColor("#FFD600")
                else -> "#00E676" to Color.parseColor("#00E676")
            }
            subStatusColorHex = colorHex

            // Status word (active/expiring/expired) plus the throttled case
            subStatusLabel = when {
                // Follows the same branch order as the colour so that label and colour always
                // agree; the emoji is removed from the resource string and the rest is trimmed.
                daysRemaining != null && daysRemaining <= 0 -> getString(R.string.sub_detail_status_expired).replace("🔴", "").trim()
                totalBytes > 0 && remainingBytes <= 0 -> getString(R.string.sub_detail_status_expired).replace("🔴", "").trim()
                fairUse?.throttled == true -> tr("سرعت کاهش یافته", "Speed reduced")
                (daysRemaining != null && daysRemaining in 1L..3L) || (totalBytes > 0 && remainingBytes in 1..(2L * 1024 * 1024 * 1024)) ->
                    getString(R.string.sub_detail_status_expiring).replace("🟡", "").trim()
                else -> getString(R.string.sub_detail_status_active).replace("🟢", "").trim()
            }

            // Only the dot takes the colour value; the hex string is kept for the nav header
            // below.
            binding.subscriptionStatusDot.backgroundTintList = ColorStateList.valueOf(color)

            // Sync the avatar
            syncAvatar()

            // Sync Status to Nav Header
            val navUserStatus = binding.navView.getHeaderView(0).findViewById<TextView>(R.id.navUserStatus)
            if (navUserStatus != null) {
                // If the first header view has no such text view, the header is left as it was.
                navUserStatus.text = getString(R.string.status_days_remaining_format, subStatusLabel, daysStr) + "\n" + getString(R.string.nav_remaining_traffic, remainingStr)

                // The resource boolean picks a fixed header colour in place of the status colour.
                val navSubColor = if (resources.getBoolean(R.bool.nav_header_on_color)) getColor(R.color.nav_header_sub) else Color.parseColor(subStatusColorHex)
                navUserStatus.setTextColor(navSubColor)
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so fields assigned before the failure keep
            // their new values.
            e.printStackTrace()
        }
    }

    /**
     * Creates a BottomSheetDialog with a transparent container.
     * On TV it opens fully expanded, without window animation and with D-pad support.
     */
    private fun createCleanBottomSheet(): BottomSheetDialog {
        // The dialog is returned without being shown; the caller shows it.
        return BottomSheetDialog(this, R.style.TransparentBottomSheetDialogTheme).apply {
            if (isTv()) {
                // On TV, cap the width, open expanded and skip the window animation.
                behavior.maxWidth = (720 * resources.displayMetrics.density).toInt()
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                window?.setWindowAnimations(0)
            }
            // The design_bottom_sheet view is looked up only once the dialog shows, so its
            // transparency is set in the show listener.
            setOnShowListener { di ->
                val sheet = (di as? BottomSheetDialog)?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                // Make the design_bottom_sheet container itself transparent.
                sheet?.setBackgroundColor(Color.TRANSPARENT)
                if (isTv() && sheet != null) {
                    // On TV, the sheet and the accent colour are passed to TvSupport.enableDpad.
                    TvSupport.enableDpad(sheet, getColor(R.color.accent_blue))
                }
            }
        }
    }

    /** Turn the glow of the CradleWave backgrounds (page layer 2 and the nav header wave) on or off. */
    private fun setCradleGlow(on: Boolean) {
        // Passes two glow colours when on and null when off, to both drawables below.
        val colors = if (on) intArrayOf(0xFFFF8B85.toInt(), 0xFFE5393D.toInt()) else null
        (binding.drawerLayout.getChildAt(0).background as? LayerDrawable)?.let { bg ->
            val cradle = if (bg.numberOfLayers >= 3) bg.getDrawable(2) as? CradleWave.Drawable else null
            cradle?.setGlow(colors)
        }

        // Also push to the navWave header background
        val navWave = binding.navView.getHeaderView(0)?.findViewById<View>(R.id.navWave)
        (navWave?.background as? CradleWave.Drawable)?.setGlow(colors)
    }

    /** Set the power ring gradient of the page CradleWave layer to match the given halo background. */
    private fun setParsRing(haloRes: Int) {
        // Only the idle and connected halos get a ring gradient, connected at alpha 128; any other
        // halo, including the error one, passes null with alpha 255.
        val (ringColors, alpha) = when (haloRes) {
            R.drawable.bg_power_outer_ring_idle -> intArrayOf(0xFFB7C1D4.toInt(), 0xFF95A6BB.toInt()) to 255
            R.drawable.bg_power_outer_ring_connected -> intArrayOf(0xFF57DEC5.toInt(), 0xFF1AAFE0.toInt()) to 128
            else -> null to 255
        }
        val drawable = binding.drawerLayout.getChildAt(0).background as? LayerDrawable
        // Same layer lookup as setCradleGlow; if no CradleWave is found, nothing changes.
        val cradle = if (drawable != null && drawable.numberOfLayers >= 3) drawable.getDrawable(2) as? CradleWave.Drawable else null
        cradle?.setRingGradient(ringColors, alpha)
    }

    /** Wraps a String mapping function. */
    internal class TextMap(private val map: (String) -> String) {
        /**
         * The invoke operator lets a TextMap be called like a function.
         */
        operator fun invoke(s: String): String = map(s)
    }

    private fun textMap(map: (String) -> String) = TextMap(map)

    /** Show the error hint and error look while switched off; otherwise just show the reason as status. */
    fun showConnectError(reason: String) {
        // When switched on, or with no hint view, the reason goes only to the status and
        // connectError stays unchanged.
        if (powerSwitch || parsErrorHint == null) { setStatus(reason); return }
        connectError = reason
        applyConnectError()
    }

    fun applyConnectError() {
        // Nothing happens without a stored reason.
        val reason = connectError ?: return
        binding.activeStatsContainer.visibility = View.VISIBLE

        // Hide the visible stats rows, except the badge row and the error hint.
        for (i in 0 until binding.activeStatsContainer.childCount) {
            val child = binding.activeStatsContainer.getChildAt(i)
            // The badge row and the hint are skipped so they stay on screen during the error.
            if (child == binding.statusBadgeRow || child == parsErrorHint) continue
            // Only rows that are visible now are hidden and recorded. On a second call they are
            // already hidden, so they are not added again.
            if (child.visibility == View.VISIBLE) {
                // The session duration text keeps its space
                if (child == binding.sessionDurationText) child.visibility = View.INVISIBLE
                else child.visibility = View.GONE
                errorHidden.add(child)
            }
        }

        binding.connectionStateBadge.text = "FAILED"
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_error))

        parsErrorHint?.let {
            it.text = reason + " • " + tr("برای تلاش دوباره بزنید", "Tap to retry")
            it.visibility = View.VISIBLE
        }
        // Error visuals: icon tint, power button, halo, and the glow turned on.
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.pars_power_error)
        setHaloBg(R.drawable.pars_halo_error)
        setCradleGlow(true)
    }

    /** Revert the screen to the normal idle look after an error. */
    fun clearConnectError() {
        // Repeated calls are ignored once the error is cleared.
        if (connectError == null) return
        connectError = null
        parsErrorHint?.visibility = View.GONE
        for (v in errorHidden) {
            // Every recorded row, including the session duration text that was only made
            // invisible, becomes visible again.
            v.visibility = View.VISIBLE
        }
        errorHidden.clear()
        setCradleGlow(false)
        // The whole stats container is hidden after its rows are restored.
        binding.activeStatsContainer.visibility = View.GONE

        binding.connectionStateBadge.setTextColor(getColor(R.color.state_idle))
        binding.connectionStateBadge.text = "DISCONNECTED"
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon_idle))
        setPowerLook(R.drawable.bg_connect_button_idle)
        setHaloBg(R.drawable.bg_power_outer_ring_idle)
    }

    /** Home-screen location label: the location while switched on, otherwise "Choose Server". */
    private fun locationLabel(): String {
        // The label depends only on powerSwitch at the time of the call.
        return if (powerSwitch) getString(R.string.location_label) else tr("انتخاب سرور", "Choose Server")
    }

    /** Timer text colour: the given colour while switched on, otherwise a fixed dark blue. */
    fun timerColor(res: Int): Int {
        // While switched off, the res argument is ignored.
        if (!powerSwitch) return 0xFF0E2A47.toInt()
        return getColor(res)
    }

}
