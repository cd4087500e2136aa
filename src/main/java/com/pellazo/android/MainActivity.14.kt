/*
 * Runs the main connect screen: it keeps the server list, the selected index and cached
 * subscription figures in fields, shows them in a details bottom sheet, and starts a VPN
 * connection for the chosen server. Connecting begins in requestPermissionAndConnect, which either
 * asks for the system VPN permission and then calls startConnection, or, for IKEv2 without a
 * strongSwan preference, provisions a system profile and dials it in startProvisionedIkev2. The
 * IKEv2 path shares pendingIkev2Provider between provisioning, the confirmation launcher and the
 * dialing coroutine, so it must be set before the system prompt is launched. serviceEndedReason
 * turns account JSON into a reason the service has stopped, or null.
 */
package com.pellazo.android

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.Ikev2Provider
import com.pellazo.android.vpn.StrongSwanProvider
import com.pellazo.android.vpn.TrafficMonitor
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val apiClient = PortalApiClient.getInstance()

    /**
     * Servers are picked by index into this list, through the stored index or the spinner
     * position; when it is empty no connection can start.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()

    /**
     * Doubles as the status key: the details sheet matches it against fixed values to choose the
     * badge text and also paints the badge with it, so it must stay a string Color.parseColor
     * accepts.
     */
    private var subStatusColorHex = "#00E676"
    private var subStatusLabel = tr("فعال", "Active")

    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Connect only once the VPN permission has actually been granted.
        val granted = result.resultCode == RESULT_OK && VpnService.prepare(this) == null
        if (granted) {
            startConnection()
        } else {
            // Turns the switch back off without animation so it does not show a connection that
            // never started.
            binding.powerSwitch.setCheckedNoAnimate(false)
            setStatus(getString(R.string.permission_denied))
        }
    }

    /**
     * Result of the system prompt launched when [Ikev2Provider.provision]
     * returns an intent for registering the profile.
     */
    private val ikev2ProvisionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val registered = result.resultCode == RESULT_OK
        if (registered) {
            startProvisionedIkev2()
        } else {
            // Clearing it makes any later startProvisionedIkev2 call return at once instead of
            // dialing a profile the user refused.
            pendingIkev2Provider = null
            binding.powerSwitch.setCheckedNoAnimate(false)
            setStatus(getString(R.string.ikev2_profile_rejected))
            Toast.makeText(this, getString(R.string.ikev2_profile_rejected), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Null means no expiry and shows the unlimited text; values of 3 or less are drawn in the
     * status color.
     */
    private var subDaysRemaining: Long? = null
    /**
     * Zero is read as unlimited traffic, but only when subFairUse is null.
     */
    private var subTotalBytes: Long = 0L
    private var subUsedBytes: Long = 0L

    /**
     * When set, its figures replace the byte-based traffic display in the details sheet.
     */
    private var subFairUse: FairUse? = null
    /**
     * Can point past the end after the list changes; getEffectiveSelectedPosition checks and
     * repairs it before use.
     */
    private var currentSelectedConfigIndex: Int = 0
    /**
     * Set before provisioning; cleared on rejection, on a provisioning exception, and in the
     * finally block of startProvisionedIkev2.
     */
    private var pendingIkev2Provider: Ikev2Provider? = null
    private var activeProvider: VpnConnectionProvider? = null

    /**
     * Builds the sheet from the cached fields only, with no network call, so it shows whatever
     * figures were last stored.
     */
    private fun showSubscriptionDetailsBottomSheet() {
        val bottomSheet = createCleanBottomSheet()
        val sheetView = layoutInflater.inflate(R.layout.dialog_subscription_details, null)
        bottomSheet.setContentView(sheetView)
        val tvUsername = sheetView.findViewById<TextView>(R.id.subDetailUsername)
        val tvStatusBadge = sheetView.findViewById<TextView>(R.id.subDetailStatusBadge)
        val tvPlanType = sheetView.findViewById<TextView>(R.id.subDetailPlanType)
        val tvRemainingDays = sheetView.findViewById<TextView>(R.id.subDetailRemainingDays)
        val tvRemainingTraffic = sheetView.findViewById<TextView>(R.id.subDetailRemainingTraffic)
        val tvTrafficRatio = sheetView.findViewById<TextView>(R.id.subDetailTrafficRatio)
        val progressTraffic = sheetView.findViewById<ProgressBar>(R.id.subDetailProgressBar)
        val btnBuyExtraVolume = sheetView.findViewById<Button>(R.id.btnBuyExtraVolume)
        val btnRenewSubscription = sheetView.findViewById<Button>(R.id.btnRenewSubscription)
        if (!resources.getBoolean(R.bool.show_renew_button)) {
            btnRenewSubscription.visibility = View.GONE
        }
        val btnLogout = sheetView.findViewById<Button>(R.id.btnLogoutSubscription)
        val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        tvUsername.text = prefs.getString("username", tr("کاربر گرامی", "User"))
        // A fourth color value shows the stored label with a prefix; any value not listed falls
        // through to the expired text.
        tvStatusBadge.text = when (subStatusColorHex) {
            "#00E676" -> getString(R.string.sub_detail_status_active)
            "#FFD600" -> getString(R.string.sub_detail_status_expiring)
            "#FFA726" -> "\uD83D\uDFE0 $subStatusLabel"
            else -> getString(R.string.sub_detail_status_expired)
        }
        tvStatusBadge.setTextColor(Color.parseColor(subStatusColorHex))
        tvRemainingDays.text = if (subDaysRemaining != null) {
            getString(R.string.sub_detail_days_format, subDaysRemaining)
        } else {
            getString(R.string.unlimited)
        }
        // For example 2 days uses the status color, while 10 days or null uses hl_cyan.
        tvRemainingDays.setTextColor(
            if (subDaysRemaining != null && subDaysRemaining!! <= 3) Color.parseColor(subStatusColorHex) else getColor(R.color.hl_cyan)
        )
        val totalBytes = subTotalBytes
        val usedBytes = subUsedBytes
        // Clamped so overuse never goes negative: total 5 GB and used 6 GB gives 0.
        val remainingBytes = if (totalBytes > usedBytes) totalBytes - usedBytes else 0L
        val fup = subFairUse
        // Three cases in order: fair-use data wins, then a total of zero means unlimited, else
        // metered bytes.
        if (fup != null) {
            // Fair-use plan: show usage against the included limit.
            tvPlanType?.let { it.text = "${it.text}  •  FUP" }
            tvRemainingTraffic.text = if (fup.throttled) {
                tr("کاهش سرعت", "Reduced")
            } else {
                FairUse.formatBytes(fup.remainingBytes)
            }
            if (fup.throttled) {
                tvRemainingTraffic.setTextColor(Color.parseColor("#FFA726"))
            }
            tvTrafficRatio.text = "${FairUse.formatBytes(fup.usedBytes)} / ${FairUse.formatBytes(fup.limitBytes)}"
            // The fraction is truncated, not rounded: 0.456 becomes 45.
            progressTraffic.progress = (fup.usedFraction * 100.0).toInt()
            if (fup.throttled) {
                progressTraffic.progressTintList =
                    ColorStateList.valueOf(Color.parseColor("#FFA726"))
            }
            val hideContacts = resources.getBoolean(R.bool.hide_contact_links)
            if (fup.throttled) {
                val tvFupNote = sheetView.findViewById<TextView>(R.id.subDetailFupNote)
                tvFupNote.text = fup.throttledNote(hideContacts)
                tvFupNote.visibility = View.VISIBLE
            }
            // Without packs for sale the button keeps the visibility the layout gives it.
            if (fup.sellsPacks) {
                btnBuyExtraVolume.text = tr("خرید حجم اضافه", "Buy extra volume")
                btnBuyExtraVolume.visibility = View.VISIBLE
                btnBuyExtraVolume.setOnClickListener {
                    showExtraVolumeInfo(fup, hideContacts)
                }
            }
        } else if (totalBytes == 0L) {
            tvRemainingTraffic.text = getString(R.string.unlimited)
            tvTrafficRatio.text = getString(R.string.sub_detail_unlimited_traffic)
            progressTraffic.progress = 100
        } else {
            // Divides by 2^30 bytes per GB: total 10,737,418,240 and used 2,684,354,560 give 10.0
            // GB total, 2.5 GB used, 7.5 GB left and 25 percent.
            val totalGb = totalBytes.toDouble() / 1_073_741_824.0
            val usedGb = usedBytes.toDouble() / 1_073_741_824.0
            val remainingGb = remainingBytes.toDouble() / 1_073_741_824.0
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            tvRemainingTraffic.text = String.format(Locale.US, "%.1f GB", remainingGb)
            tvTrafficRatio.text = String.format(Locale.US, "%.1f GB / %.1f GB", usedGb, totalGb)
            // coerceIn caps overuse: used 12 GB of 10 GB gives 120, shown as 100.
            val pct = ((usedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt().coerceIn(0, 100)
            progressTraffic.progress = pct
        }
        bindEmergencyCharge(sheetView, bottomSheet)
        btnRenewSubscription.setOnClickListener {
            bottomSheet.dismiss()
            showRenewalOptionsDialog()
        }
        // Manual re-sync: clear the cached servers and reload the dashboard.
        sheetView.findViewById<Button>(R.id.btnResyncServers).setOnClickListener {
            bottomSheet.dismiss()
            apiClient.clearServerCache()
            Toast.makeText(this, R.string.resync_started, Toast.LENGTH_SHORT).show()
            fetchDashboardData()
        }
        btnLogout.setOnClickListener {
            bottomSheet.dismiss()
            confirmLogout()
        }
        bottomSheet.show()
    }

    /**
     * Falls back in order: the stored index, then the spinner position, then the first server,
     * then -1 for an empty list. For example stored 5, list size 3 and spinner at 1 returns 1 and
     * stores 1 so later calls agree.
     */
    private fun getEffectiveSelectedPosition(): Int {
        val size = serverConfigs.size
        var pos = currentSelectedConfigIndex
        if (pos in 0 until size) return pos
        pos = binding.protocolSpinner.selectedItemPosition
        if (pos in 0 until serverConfigs.size) {
            currentSelectedConfigIndex = pos
            return pos
        }
        if (serverConfigs.isNotEmpty()) {
            currentSelectedConfigIndex = 0
            return 0
        }
        return -1
    }

    /**
     * Asks for the system VPN permission when needed, then starts the
     * connection for the selected server.
     */
    private fun requestPermissionAndConnect() {
        val position = getEffectiveSelectedPosition()
        // Any negative result means the list is empty, so nothing is connected and only a toast is
        // shown.
        if (position < 0 || position >= serverConfigs.size) {
            Toast.makeText(
                this,
                getString(R.string.please_select_server),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // IKEv2 goes through the system profile flow unless strongSwan is preferred.
        val selected = serverConfigs[position]
        // An IKEv2 server with strongSwan preferred skips this branch and goes through the
        // VpnService permission path like other protocols.
        if (selected.protocol == "ikev2" && !com.pellazo.android.vpn.StrongSwanProvider.isPreferred(this)) {
            provisionAndConnectIkev2()
            return
        }

        // prepare returns null once permission is already held, so the launcher is only used on
        // first use or after revocation.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startConnection()
        }
    }

    /**
     * Provisions the IKEv2 profile through [Ikev2Provider.provision], asking the
     * user to confirm via [ikev2ProvisionLauncher] when the system needs it.
     */
    private fun provisionAndConnectIkev2() {
        // Returns before any state is touched, so an older device leaves the providers as they
        // were.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            setStatus(getString(R.string.error_ikev2_version))
            return
        }
        val profile = createProfile()
        // createProfile has already shown the message, so this only stops.
        if (profile == null) return
        // Fresh connect attempt: forget the previous traffic session.
        TrafficMonitor.forgetSession()

        // Both fields are set before provision runs so the launcher callback can find the provider
        // after the system prompt.
        val provider = Ikev2Provider(this)
        activeProvider = provider
        VpnSystemState.remember(profile)
        pendingIkev2Provider = provider
        try {
            val intent = provider.provision(profile)
            if (intent == null) {
                // Nothing to confirm: connect straight away.
                startProvisionedIkev2()
            } else {
                setStatus(getString(R.string.please_confirm_ikev2))
                ikev2ProvisionLauncher.launch(intent)
            }
        } catch (e: Exception) {
            // Dropping the pending provider keeps a half-provisioned profile from being dialed
            // later.
            pendingIkev2Provider = null
            setStatus(getString(R.string.error_ikev2_profile, e.message))
        }
    }

    /** Second half of the IKEv2 flow: dial the already-provisioned profile. */
    private fun startProvisionedIkev2() {
        // Without a pending provider there is nothing to dial, so it returns without a status
        // change.
        val provider = pendingIkev2Provider ?: return
        // Runs in lifecycleScope, so the dial is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            setStatus(getString(R.string.connecting))
            try {
                val ok = provider.startProvisioned()
                if (ok) {
                    setStatus(getString(R.string.connected))
                } else if (provider.authFailed) {
                    handleAuthRejected()
                } else {
                    showConnectError(getString(R.string.connection_failed))
                }
            } catch (e: Exception) {
                // With the switch still on only the status text shows the error.
                if (getPowerSwitch()) {
                    setStatus(getString(R.string.error_generic, userError(e)))
                } else {
                    showConnectError(userError(e))
                }
            } finally {
                // Cleared on success, failure or exception, so each provisioned provider is dialed
                // at most once.
                pendingIkev2Provider = null
            }
        }
    }

    /** Builds an IKEv2 [VpnProfile] from the selected server, or null when none is selected. */
    private fun createProfile(): VpnProfile? {
        val position = getEffectiveSelectedPosition()
        if (position < 0 || position >= serverConfigs.size) {
            setStatus(getString(R.string.please_select_server))
            Toast.makeText(this, getString(R.string.please_select_server), Toast.LENGTH_SHORT).show()
            return null
        }
        // Forces protocol to ikev2 and systemIkev2 to true whatever protocol the stored server
        // has.
        return serverConfigs[position].copy(protocol = "ikev2", systemIkev2 = true)
    }

    /** Why the account can no longer carry traffic, or null while it can. */
    private fun serviceEndedReason(account: org.json.JSONObject): String? {
        // Lowercased with Locale.US so "SUSPENDED" or "Expired" from the server still match.
        val status = account.optString("status", "").lowercase(Locale.US)
        val totalBytes = account.optLong("totalTrafficBytes", 0)
        val usedBytes = account.optLong("usedTrafficBytes", 0)
        val expiresAt = parseIsoDate(account.optString("expireAt", ""))
        // Checked in order: suspension first, then expiry by status or date, then traffic. For
        // example status active with total 1000 and used 1000 bytes gives the used-up reason,
        // while a total of 0 is never treated as used up.
        return when {
            status == "suspended" ->
                tr("اشتراک شما غیرفعال شده است", "Your subscription is suspended")
            // && binds tighter than ||, so a past expiry date counts as expired on its own; a null
            // date skips the date check.
            status == "expired" || expiresAt != null && expiresAt <= System.currentTimeMillis() ->
                tr("مدت اشتراک شما به پایان رسیده است", "Your subscription has expired")
            totalBytes > 0 && usedBytes >= totalBytes ->
                tr("حجم اشتراک شما تمام شده است", "Your subscription data is used up")
            else -> null
        }
    }
}
