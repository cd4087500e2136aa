/*
 * Drives the main screen's choice among VPN profiles, with extra handling for WireGuard locations
 * that the panel controls. switchConnection sends a pick either to switchWireGuardLocation or to a
 * plain selection change. A plain change is followed by a disconnect and reconnect when a tunnel
 * is up or coming up. resyncWireGuardLocation reads the panel's active location into
 * wgActiveLocation, patches the matching profile's config text and can move the selection to it.
 * wireGuardLocationLockSeconds and refreshLocationLock turn locationChangeInProgress and
 * locationCooldownEndMillis into a dimmed selector card with a countdown, repainted by a single
 * ticker coroutine.
 */
package com.pellazo.android

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.TrafficMonitor
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

class MainActivity : AppCompatActivity() {
    companion object

    internal lateinit var binding: ActivityMainBinding
    // WireGuard active location per service: serviceId -> locationId, resynced from the panel.
    private val wgActiveLocation = mutableMapOf<String, String>()
    private var providerObserverJob: Job? = null
    internal var activeProvider: VpnConnectionProvider? = null
    /**
     * Profiles listed in protocolSpinner; an index here is the spinner position passed to
     * setSelection and stored in currentSelectedConfigIndex.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()
    internal val apiClient = PortalApiClient.getInstance()
    private var connectJob: Job? = null
    private var locationChangeInProgress = false
    // ── WireGuard change-location lock state ──────────────────────────────
    private var locationCooldownEndMillis = 0L
    /**
     * Coroutine that repaints the lock label each second; null or inactive when no countdown runs.
     */
    private var locationLockTicker: Job? = null
    internal var activeDetailsDialog: BottomSheetDialog? = null
    /**
     * Public exit details of the current tunnel; all four are cleared when switching so stale
     * values are not kept for the next connection.
     */
    internal var lastPublicExitIp: String? = null
    internal var lastPublicExitCountry: String? = null
    internal var lastPublicExitCity: String? = null
    internal var lastPublicExitFlag: String? = null
    private var currentSelectedConfigIndex = 0

    /** Asks the panel to move the WireGuard service to [locationId] and returns its answer. */
    private suspend fun changeLocationAndWait(
        serviceId: String,
        locationId: String
    ): JSONObject = coroutineScope {
        apiClient.changeWireGuardLocation(serviceId, locationId)
    }

    /**
     * Returns null when no lock applies (selection is not WireGuard, or the cooldown is over), 0
     * while a change is being applied, and otherwise the whole seconds left.
     */
    private fun wireGuardLocationLockSeconds(): Int? {
        val selected = serverConfigs.getOrNull(effectiveSelectedPosition)
        if (selected?.protocol != "wireguard") return null
        // 0 means the change is still being applied.
        if (locationChangeInProgress) return 0
        // Adding 999 rounds up: 1001 ms left gives (1001 + 999) / 1000 = 2 seconds, so a running
        // lock never shows 0:00; 0 ms or less gives 0 or below and becomes null.
        val remain = ((locationCooldownEndMillis - System.currentTimeMillis() + 999L) / 1000L).toInt()
        return if (remain > 0) remain else null
    }

    /**
     * Repaints the selector label and dim level from wireGuardLocationLockSeconds and keeps one
     * ticker alive while a lock remains.
     */
    private fun refreshLocationLock() {
        val remaining = wireGuardLocationLockSeconds()
        binding.serverCardLabel.text = when {
            remaining == null -> {
                binding.serverSelectorCard.alpha = 1f
                locationLockTicker?.cancel()
                locationLockTicker = null
                locationLabel()
            }
            remaining == 0 -> {
                binding.serverSelectorCard.alpha = 0.55f
                tr("در حال اعمال…", "APPLYING…")
            }
            else -> {
                binding.serverSelectorCard.alpha = 0.55f
                "${locationLabel()}  ·  ${"%d:%02d".format(Locale.US, remaining / 60, remaining % 60)}"
            }
        }
        // With no lock the ticker was already cancelled above, so nothing is scheduled.
        if (remaining == null) return
        // Only one ticker runs at a time; it refreshes the label every second until the lock ends.
        if (locationLockTicker?.isActive != true) {
            locationLockTicker = lifecycleScope.launch {
                // The first tick waits a second because the label was just painted.
                delay(1_000L)
                while (wireGuardLocationLockSeconds() != null) {
                    // The ticker is still active during this call, so it only repaints and never
                    // launches a second ticker.
                    refreshLocationLock()
                    delay(1_000L)
                }
                // Cleared before the last refresh so that call, finding no lock, restores the card
                // without starting another ticker.
                locationLockTicker = null
                refreshLocationLock()
            }
        }
    }

    /** Index of the active WireGuard location for serviceId (any service when null), or -1. */
    private fun activeWireGuardIndex(serviceId: String?): Int {
        // With a null serviceId every stored service is tried in map order and the first match
        // wins.
        val hosts = serviceId?.let { listOf(it) } ?: wgActiveLocation.keys.toList()
        for (host in hosts) {
            val locId = wgActiveLocation[host] ?: continue
            serverConfigs.indexOfFirst {
                it.protocol == "wireguard" && it.host == host && it.locationId == locId
            }.takeIf { it != -1 }?.let { return it }
        }
        return -1
    }

    /**
     * Loads the panel's active WireGuard location { locationId, text } for serviceId
     * and applies it to the config with exactly that locationId.
     */
    suspend fun resyncWireGuardLocation(serviceId: String) {
        // A failing portal call is swallowed and, like a missing wireguard object or empty
        // locationId, returns without changing anything.
        val conn = runCatching { apiClient.getServiceConnection(serviceId) }.getOrNull()
        val wg = conn?.optJSONObject("wireguard") ?: return
        val locationId = wg.optString("locationId", "").takeIf { it.isNotEmpty() } ?: return
        // Recorded before the profile lookup, so it is kept even when no profile matches.
        wgActiveLocation[serviceId] = locationId

        val index = serverConfigs.indexOfFirst {
            it.protocol == "wireguard" && it.host == serviceId && it.locationId == locationId
        }.takeIf { it != -1 } ?: return

        val text = wg.optString("text", "")
        // Blank text keeps the existing config instead of wiping it.
        if (text.isNotBlank()) {
            serverConfigs[index] = serverConfigs[index].copy(wireGuardConfig = text)
        }

        // The screen follows the panel.
        val current = serverConfigs.getOrNull(effectiveSelectedPosition)
        // The selection moves only when the screen already shows a WireGuard profile of the same
        // service; any other selection is left alone.
        if (current?.protocol == "wireguard" && current.host == serviceId && index != currentSelectedConfigIndex) {
            VpnLogManager.log("Location", "panel says ${serverConfigs[index].name}; screen showed ${current.name}")
            currentSelectedConfigIndex = index
            binding.protocolSpinner.setSelection(index)
            updateSelectedCards(serverConfigs[index])
        }
    }

    /**
     * Applies a user pick; indices outside serverConfigs are ignored.
     */
    private fun switchConnection(newIndex: Int) {
        if (newIndex < 0 || newIndex >= serverConfigs.size) return
        val newConfig = serverConfigs[newIndex]

        // True when the last tunnel brought up was WireGuard and the provider is connected or
        // connecting.
        val wireGuardBusy = VpnSystemState.lastProtocol == "wireguard" &&
            (activeProvider?.state?.value == ConnState.Connected ||
                activeProvider?.state?.value == ConnState.Connecting)

        // While another protocol is connected, a WireGuard pick goes through the normal reconnect below.
        if (newConfig.protocol == "wireguard" && newConfig.locationId != null &&
            (wireGuardBusy || activeProvider?.state?.value != ConnState.Connected)
        ) {
            // Sameness is judged by locationId alone, so profiles of different services with equal
            // locationIds count as the same selection.
            val currentConfig = serverConfigs.getOrNull(effectiveSelectedPosition)
            val sameSelection = currentConfig?.locationId == newConfig.locationId

            // Re-picking the selected location does not need a rewrite, but it
            // also must not silently do nothing when there is no usable tunnel.
            if (sameSelection && !newConfig.wireGuardConfig.isNullOrBlank()
                && activeProvider?.state?.value != ConnState.Connected &&
                activeProvider?.state?.value != ConnState.Connecting
            ) {
                // Only the displayed selection changes here; no panel call and no connect is made.
                currentSelectedConfigIndex = newIndex
                binding.protocolSpinner.setSelection(newIndex)
                updateSelectedCards(newConfig)
                return
            }

            // All other WireGuard picks in this branch, including a re-pick while WireGuard is up,
            // are handed over here.
            switchWireGuardLocation(newIndex)
            return
        }

        // The selection is updated before any reconnect starts.
        currentSelectedConfigIndex = newIndex
        binding.protocolSpinner.setSelection(newIndex)
        updateSelectedCards(newConfig)

        // When idle, a pick only changes the selection; a tunnel that is up or coming up is torn
        // down and a new connect is requested.
        if (activeProvider?.state?.value == ConnState.Connected ||
            activeProvider?.state?.value == ConnState.Connecting
        ) {
            lifecycleScope.launch {
                setStatus(getString(R.string.switching_connection))
                cancelAutoReconnect()
                // Cancelled before the disconnect so the old observer and any pending connect stop
                // running while the tunnel goes down.
                providerObserverJob?.cancel()
                connectJob?.cancel()
                showConnectingUi()

                TrafficMonitor.onDisconnected()
                activeProvider?.disconnect()
                binding.liveGeoIpContainer.visibility = View.GONE
                setMapMark(null, null, null)
                // Exit data, the map mark and the details sheet belong to the old tunnel and are
                // dropped.
                lastPublicExitIp = null
                lastPublicExitCountry = null
                lastPublicExitCity = null
                lastPublicExitFlag = null
                activeDetailsDialog?.dismiss()
                activeDetailsDialog = null

                // Short pause between the disconnect and the new connect request.
                delay(400L)
                requestPermissionAndConnect()
            }
        }
    }

}
