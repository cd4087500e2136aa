/*
 * Keeps a VPN tunnel running for as long as the user wants it, and recovers it after drops,
 * network switches and captive portals. observeProviderState collects the active provider's state
 * flow: Connected starts ConnectionHealth and resets the retry counters, while Disconnected or
 * Error hands off to maybeAutoReconnect. maybeAutoReconnect either gives up or schedules one
 * delayed retry from reconnectDelaysSec. A system network callback tracks the validated non-VPN
 * network, so a switch between networks triggers a delayed rebuild. On a captive portal the tunnel
 * is torn down, the login page opens, and the app reconnects once the network validates. The work
 * is coordinated through wantConnected, activeProvider, reconnectJob and reconnectAttempt, and it
 * runs on the main thread through runOnUiThread or lifecycleScope.
 */
package com.pellazo.android

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.PowerManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.ConnectionHealth
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object

    /**
     * Compared by identity (!==) in maybeAutoReconnect and in the state collector, so events from
     * a provider that is no longer active are ignored.
     */
    var activeProvider: VpnConnectionProvider? = null
    lateinit var binding: ActivityMainBinding
    /**
     * The pending delayed retry. While it is active, maybeAutoReconnect returns true without
     * scheduling another one, and a network-switch rebuild is skipped.
     */
    private var reconnectJob: Job? = null
    /**
     * Index of the next delay in reconnectDelaysSec. It is incremented for each scheduled retry
     * and reset to 0 on Connected, before a network-switch rebuild, and in cancelAutoReconnect.
     */
    private var reconnectAttempt = 0
    /** True until the user taps Disconnect; enables automatic reconnection. */
    var wantConnected = false
    /** Pending tunnel rebuild after an underlying-network switch. */
    private var switchJob: Job? = null
    private var captiveDialog: androidx.appcompat.app.AlertDialog? = null
    /**
     * Set only from the captive dialog's open button. It is consumed by the next VALIDATED non-VPN
     * network event, which then calls requestPermissionAndConnect.
     */
    private var reconnectAfterCaptive = false
    /**
     * Copied from provider.engineManagesReconnect on Connected. While it is true and
     * authentication has not failed, a scheduled retry leaves the tunnel to the engine.
     */
    var engineReconnecting = false
        private set

    /**
     * Wait before each retry, in seconds. The five entries allow at most five scheduled retries,
     * 3+6+12+20+30 = 71 s of waiting in total, before the next drop gives up.
     */
    private val reconnectDelaysSec = intArrayOf(3, 6, 12, 20, 30)
    private var providerObserverJob: Job? = null
    /**
     * Identity from currentUnderlying, such as "wifi:100". It is null until first captured and is
     * refreshed whenever the tunnel reaches Connected.
     */
    private var lastUnderlying: String? = null
    val apiClient = PortalApiClient.getInstance()

    /**
     * Clearing wantConnected here also makes any retry job or switch job that is already running
     * exit at its wantConnected check.
     */
    private fun cancelAutoReconnect() {
        ConnectionHealth.stop()
        wantConnected = false
        reconnectAttempt = 0
        engineReconnecting = false
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * The settings intent runs inside runCatching, so a device without that screen does not crash
     * the activity.
     */
    private fun showKillSwitchGuide() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.kill_switch_dialog_title)
            .setMessage(getString(R.string.kill_switch_dialog_msg, getString(R.string.app_name)))
            .setPositiveButton(R.string.open_settings) { _, _ ->
                runCatching { startActivity(Intent("android.settings.VPN_SETTINGS")) }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /** Asks once (not on TV) to exempt the app from battery optimizations. */
    fun askBatteryUnrestrictedOnce() {
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // The flag is stored before the dialog is shown, so the prompt appears at most once even
        // if the user dismisses it.
        if (prefs.getBoolean("battery_asked", false) || isTv()) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.battery_dialog_title)
            .setMessage(getString(R.string.battery_dialog_msg, getString(R.string.app_name)))
            .setPositiveButton(R.string.allow) { _, _ ->
                runCatching {
                    // Tries the app's own details screen first. Only if that launch throws does it
                    // open the general optimization list.
                    startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:$packageName")
                        )
                    )
                }.onFailure {
                    // Fall back to the general battery optimization list.
                    runCatching { startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) }
                }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    private fun showCaptivePortalDialog() {
        // Prevents a second dialog from stacking on one that is already visible, since both the
        // network callback and maybeAutoReconnect can call this.
        if (captiveDialog?.isShowing == true) return
        captiveDialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.captive_title)
            .setMessage(R.string.captive_msg)
            .setPositiveButton(R.string.captive_open) { _, _ ->
                // Tear down the tunnel before opening the login page.
                // Reconnection should happen whenever it was intended, not only if
                // the tunnel was already "Connected".
                val was = wantConnected || activeProvider?.state?.value == ConnState.Connected
                disconnect()
                reconnectAfterCaptive = was
                // Runs in lifecycleScope, so the launch is cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    com.pellazo.android.network.CaptivePortalBrowser
                        .openAuthenticated(this@MainActivity)
                }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /** Detects network validation changes and shows/resolves the Captive portal prompt. */
    private fun watchCaptivePortal() {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        // A default request excludes VPN networks. Removing NOT_VPN lets this callback also see
        // them, and onCapabilitiesChanged then filters out VPN transports itself.
        val req = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration throws, it is only logged, and neither captive nor network-switch
        // detection runs for this activity.
        try {
            cm.registerNetworkCallback(req, object : android.net.ConnectivityManager.NetworkCallback() {
                // Callbacks arrive off the main thread, so work is posted to the UI thread. If no
                // validated network remains, checkUnderlyingSwitch keeps the old baseline.
                override fun onLost(network: android.net.Network) {
                    runOnUiThread { checkUnderlyingSwitch() } // even on losing the network
                }
                override fun onCapabilitiesChanged(
                    network: android.net.Network,
                    caps: android.net.NetworkCapabilities
                ) {
                    // Events of VPN networks (our own tunnel included) are ignored.
                    if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return
                    runOnUiThread { checkUnderlyingSwitch() }
                    // Both flags are read on the callback thread. The decision that uses them is
                    // made later on the UI thread.
                    val captive = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                    val validated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    runOnUiThread {
                        // The prompt is shown only while a tunnel is wanted or connected.
                        if (captive && (wantConnected || activeProvider?.state?.value == ConnState.Connected)) {
                            // The captive branch wins over the validated branch for the same
                            // event, so a reconnect happens only once the portal capability is
                            // gone.
                            VpnLogManager.log("Captive", "Captive portal on underlying network")
                            showCaptivePortalDialog()
                        } else if (validated && reconnectAfterCaptive) {
                            // Cleared first so that later VALIDATED events for the same network do
                            // not start another connect.
                            reconnectAfterCaptive = false
                            captiveDialog?.dismiss()
                            VpnLogManager.log("Captive", "Network validated after login; reconnecting")
                            android.widget.Toast.makeText(
                                this@MainActivity, R.string.captive_done,
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            requestPermissionAndConnect()
                        }
                    }
                }
            })
        } catch (e: Throwable) {
            VpnLogManager.log("Captive", "Network callback failed: ${e.message}")
        }
    }

    /** Identity of the current non-VPN underlying network for diffing. */
    private fun currentUnderlying(): String? = try {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return null
        // Pairs each network with its capabilities, drops networks without capabilities, and keeps
        // only validated non-VPN ones.
        val best = cm.allNetworks.mapNotNull { n ->
            cm.getNetworkCapabilities(n)?.let { n to it }
        }.filter {
            !it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) &&
                it.second.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.let { c ->
            // Prefer Wi-Fi or Ethernet, otherwise take the first validated network.
            c.firstOrNull { it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) }
                ?: c.firstOrNull()
        }?.let { (n, caps) ->
            // The network id is part of the value, so a switch between two
            // networks of the same type is detected as well.
            (if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
                "cell" else "wifi") + ":" + n
        }
        best
    } catch (_: Throwable) { null }

    /**
     * When the underlying network changes while a tunnel is wanted, the tunnel
     * is rebuilt on the new network. OpenVPN and IKEv2 tunnels are left alone.
     */
    private fun checkUnderlyingSwitch() {
        // A null result keeps the old baseline. So going from wifi:100 to no network and back to
        // wifi:100 triggers no rebuild, while wifi:100 to cell:101 does.
        val cur = currentUnderlying() ?: return
        val prev = lastUnderlying
        // The baseline is updated before the wanted/protocol checks, so it follows the network
        // even while no tunnel is wanted.
        lastUnderlying = cur
        // 'prev==null' is the initial capture.
        if (prev == null || prev == cur) return
        val proto = com.pellazo.android.vpn.VpnSystemState.lastProtocol
        val native = proto == "openvpn" || proto == "ikev2"
        if (!wantConnected || native) return
        if (!getSharedPreferences("AppSettings", MODE_PRIVATE).getBoolean("auto_reconnect", true)) return
        // Wait a few seconds after the network handover so it can stabilize, and
        // do not start another cycle if an automatic recovery is already running.
        switchJob?.cancel()
        switchJob = lifecycleScope.launch {
            delay(2500)
            if (!wantConnected || reconnectJob?.isActive == true) return@launch
            VpnLogManager.log("Reconnect", "Underlying network changed (" + prev + " -> " + cur + "); rebuilding " + proto + " tunnel")
            // The counter is reset so the rebuild uses the first delay. maybeAutoReconnect then
            // waits 3 s more, disconnects the current tunnel and calls connectProfile.
            reconnectAttempt = 0
            activeProvider?.let { maybeAutoReconnect(it) }
        }
    }

    /** True when the system revoked this app's VPN permission. */
    fun lostVpnPermission(): Boolean = com.pellazo.android.vpn.VpnSystemState.revoked

    /**
     * Handle an unexpected disconnect while [wantConnected] is true. Returns true if a reconnect was scheduled.
     */
    fun maybeAutoReconnect(provider: VpnConnectionProvider): Boolean {
        // Nothing is scheduled for providers that have been replaced, or once the user no longer
        // wants the tunnel.
        if (!wantConnected || provider !== activeProvider) return false
        if (reconnectJob?.isActive == true) return true
        // The first matching condition wins. For example, a revoked permission is reported even
        // when the retries are also exhausted.
        val giveUpReason: String? = when {
            com.pellazo.android.vpn.VpnSystemState.revoked ->
                "permission revoked"
            com.pellazo.android.vpn.VpnSystemState.isForeignVpnActive(this) ->
                "another VPN is active"
            lostVpnPermission() ->
                "another VPN app took over"
            !getSharedPreferences("AppSettings", MODE_PRIVATE).getBoolean("auto_reconnect", true) ->
                "disabled in settings"
            provider.authFailed ->
                "authentication failed"
            // After five scheduled retries the counter is 5, which equals the array size.
            reconnectAttempt >= reconnectDelaysSec.size ->
                "gave up after $reconnectAttempt attempts"
            else -> null
        }
        if (giveUpReason != null) {
            VpnLogManager.log("Reconnect", "No auto reconnect: $giveUpReason")
            // This check must come before cancelAutoReconnect, which resets the counter to 0.
            if (reconnectAttempt >= reconnectDelaysSec.size) {
                android.widget.Toast.makeText(this, R.string.reconnect_gave_up, android.widget.Toast.LENGTH_LONG).show()
            }
            cancelAutoReconnect()
            // When another VPN took over, the tunnel is shut down through the same
            // path as the Disconnect button; wantConnected is already false here.
            if (giveUpReason.startsWith("another VPN") || giveUpReason == "permission revoked") {
                android.widget.Toast.makeText(
                    this,
                    tr(
                        "VPN دیگری روشن شد؛ اتصال ${getString(R.string.app_name)} قطع شد",
                        "Another VPN was turned on; ${getString(R.string.app_name)} disconnected"
                    ),
                    android.widget.Toast.LENGTH_LONG
                ).show()
                disconnect()
            }
            // Returns true only in the takeover/revoked cases, where disconnect() was called.
            // Every other give-up returns false.
            return giveUpReason.startsWith("another VPN") || giveUpReason == "permission revoked"
        }
        // Health checks stop while retrying. The next Connected state restarts them.
        com.pellazo.android.vpn.ConnectionHealth.stop()
        // Behind a captive portal reconnecting does not help; wait for the Wi-Fi
        // login and reconnect once the network is validated.
        if (com.pellazo.android.vpn.VpnSystemState.isCaptivePortal(this)) {
            VpnLogManager.log("Reconnect", "Captive portal detected; waiting for Wi-Fi login")
            showCaptivePortalDialog()
            return true
        }
        // Postfix increment reads the current slot and then advances it. The first call waits 3 s
        // and logs "attempt 1"; the fifth call waits 30 s and leaves the counter at 5.
        val delaySec = reconnectDelaysSec[reconnectAttempt++]
        VpnLogManager.log("Reconnect", "Connection lost; attempt $reconnectAttempt in ${delaySec}s")
        binding.connectionStatusDot.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.state_reconnecting)))
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_reconnecting))
        binding.connectionStateBadge.text = "RECONNECTING..."
        setPowerLook(R.drawable.bg_connect_button_connecting)
        setHaloBg(R.drawable.bg_power_outer_ring_connecting)
        setStatus(getString(R.string.reconnecting))
        // The toast is shown only for the first retry of a series, not for each later one.
        if (reconnectAttempt == 1) {
            android.widget.Toast.makeText(this, R.string.reconnecting, android.widget.Toast.LENGTH_SHORT).show()
        }
        reconnectJob = lifecycleScope.launch {
            delay(delaySec * 1000L)
            // Rechecked after the wait, because the user may have tapped Disconnect meanwhile.
            if (!wantConnected) return@launch
            val current = activeProvider ?: return@launch
            // Let the engine retry; otherwise close the tunnel and reconnect.
            if (engineReconnecting && !current.authFailed) return@launch
            // A failing disconnect is swallowed so that the reconnect still runs. If activeProfile
            // is null, nothing is started.
            runCatching { current.disconnect() }
            connectProfile(activeProfile ?: return@launch)
        }
        return true
    }

    private fun observeProviderState(provider: VpnConnectionProvider, profile: VpnProfile) {
        // Only one collector exists at a time, so only the newest provider's flow drives the
        // reconnect logic.
        providerObserverJob?.cancel()
        providerObserverJob = lifecycleScope.launch {
            provider.state.collect { state ->
                if (provider !== activeProvider) return@collect
                when (state) {
                    ConnState.Connected -> {
                        // Sets the switch baseline to the network on which the tunnel came up.
                        lastUnderlying = currentUnderlying()
                        engineReconnecting = provider.engineManagesReconnect
                        reconnectJob?.cancel()
                        reconnectJob = null
                        reconnectAttempt = 0
                        com.pellazo.android.vpn.ConnectionHealth.start(this@MainActivity, profile)
                    }
                    ConnState.Disconnected, ConnState.Error -> {
                        com.pellazo.android.vpn.ConnectionHealth.stop()
                        engineReconnecting = false
                        // While the user still wants the tunnel, schedule a reconnect.
                        if (wantConnected) {
                            // maybeAutoReconnect checks wantConnected and provider identity again
                            // itself.
                            maybeAutoReconnect(provider)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        syncWithRealVpnState()
        showEndedSheetIfPending()
        com.pellazo.android.update.AppUpdater.check(this, apiClient.getBaseUrl())
    }
}
