/*
 * Runs one VPN connection attempt from the main screen, from a selected server profile to a
 * connected provider or a reported error. It first makes sure the requested protocol's Go engine
 * matches the one already loaded, then cancels any earlier attempt and launches a coroutine. For
 * portal servers the coroutine fetches whatever config the profile lacks, chosen by protocol. It
 * then picks a provider, records it in shared state and connects. Failures go to auto-reconnect
 * first and only then to the UI, with timeouts and cancellations handled separately from other
 * errors.
 */
package com.pellazo.android

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.OpenConnectProvider
import com.pellazo.android.vpn.OpenVpnProvider
import com.pellazo.android.vpn.SingBoxProvider
import com.pellazo.android.vpn.SstpProvider
import com.pellazo.android.vpn.StrongSwanProvider
import com.pellazo.android.vpn.TrafficMonitor
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import com.pellazo.android.vpn.WireGuardProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class MainActivity : AppCompatActivity() {

    companion object

    /**
     * Set before connect so the catch blocks can pass it to auto-reconnect or disconnect it;
     * nothing here clears it after a failure.
     */
    private var activeProvider: VpnConnectionProvider? = null
    /**
     * Holds the single in-flight connect coroutine; each new attempt cancels the one stored here
     * before replacing it.
     */
    private var connectJob: Job? = null

    private val apiClient = PortalApiClient.getInstance()

    /** Server profiles; the selected entry is updated with a fetched WireGuard config. */
    private val serverConfigs = mutableListOf<VpnProfile>()
    /** Host → location id last switched to for each WireGuard server. */
    private val wgActiveLocation = mutableMapOf<String, String>()

    /**
     * Starts a connection for startProfile, or restarts the app's engine instead when the required
     * Go engine differs from the one already loaded.
     */
    private fun startConnectionChecked(startProfile: VpnProfile) {
        val requested = VpnSystemState.goEngineFor(startProfile.protocol)
        val loaded = VpnSystemState.loadedGoEngine
        // The check is skipped when either value is null, i.e. the protocol needs no Go engine or
        // none has been loaded yet; it only triggers when both are known and differ.
        if (requested != null && loaded != null && loaded != requested) {
            restartForEngine()
            return
        }

        // Cancelling makes the old coroutine throw CancellationException, which its own catch logs
        // as "cancelled" and rethrows, so it shows no error UI.
        connectJob?.let {
            it.cancel()
        }

        showConnectingUi()
        TrafficMonitor.forgetSession()
        // Launched in lifecycleScope, so the attempt is also cancelled when the activity's
        // lifecycle is destroyed.
        connectJob = lifecycleScope.launch {
        setStatus(getString(R.string.connecting))
        try {
            val connectStartedAt = System.currentTimeMillis()
            val selectedProfile = startProfile
            val portalHost = selectedProfile.host

            // Portal servers: fetch the connection config the profile is missing.
            val profile: VpnProfile = if (portalHost == "custom") selectedProfile else {
            VpnLogManager.log("Connect", "start ${selectedProfile.protocol} '${selectedProfile.name}'")
            when (selectedProfile.protocol) {
                "wireguard" -> {
                    if (selectedProfile.wireGuardConfig.isNullOrBlank()) {
                        val locationId = selectedProfile.locationId
                        var wgText = ""
                        if (!locationId.isNullOrBlank()) {
                            // Switch the service to the profile's location; the response
                            // may already carry the config.
                            val switched = apiClient.changeServiceLocation(portalHost, locationId)
                            wgActiveLocation[portalHost] = locationId
                            // Missing keys yield "" here, so the blank checks below cover both an
                            // absent object and an empty text.
                            wgText = switched.optJSONObject("wireguard")?.optString("text", "") ?: ""
                        }
                        if (wgText.isBlank()) {
                            val cd = apiClient.getServiceConnection(portalHost)
                            wgText = cd.optJSONObject("wireguard")?.optString("text", "") ?: ""
                        }
                        // Thrown into the generic Exception catch, which shows it through
                        // userError.
                        if (wgText.isBlank()) throw Exception(tr("متن کانفیگ وایرگارد از سرور خالی دریافت شد.", "The server returned an empty WireGuard config."))
                        val updated = selectedProfile.copy(wireGuardConfig = wgText)
                        // Writing the filled profile back means the next connect to this entry
                        // skips the fetch; if the position is out of range, the config is used
                        // only for this attempt.
                        val sp = getEffectiveSelectedPosition()
                        if (sp in serverConfigs.indices) serverConfigs[sp] = updated
                        updated
                    } else {
                        selectedProfile
                    }
                }
                "openvpn", "radius" -> {
                    // For these protocols caCert holds the whole config text, so an empty caCert
                    // is what marks the profile as not yet fetched.
                    if (selectedProfile.caCert.isNullOrBlank()) {
                        val cd = apiClient.getServiceConnection(portalHost)
                        val radius = cd.optJSONObject("radius") ?: cd.optJSONObject("openvpn")
                        val profiles = radius?.optJSONArray("profiles")
                        // Prefer the portal profile whose label matches the server name.
                        val configText = if (profiles != null && profiles.length() > 0) {
                            var matched: String? = null
                            for (i in 0 until profiles.length()) {
                                val entry = profiles.optJSONObject(i) ?: continue
                                val label = entry.optString("label", "")
                                // Matching is case-insensitive in both directions, e.g. name
                                // "Germany 1" and label "germany" match. An empty or missing label
                                // is contained in every name, so such an entry matches.
                                if (selectedProfile.name.contains(label, ignoreCase = true) ||
                                    label.contains(selectedProfile.name, ignoreCase = true)) {
                                    matched = entry.optString("text")
                                    break
                                }
                            }
                            // Without a label match, the first profile entry is used.
                            matched ?: profiles.optJSONObject(0)?.optString("text")
                        } else if (radius != null && radius.has("text")) {
                            radius.optString("text")
                        } else if (cd.has("text")) {
                            cd.optString("text")
                        } else null
                        // "radius" is rewritten to "openvpn" so the provider choice below picks
                        // OpenVpnProvider. Empty portal credentials fall back to the profile's
                        // own.
                        selectedProfile.copy(
                            protocol = "openvpn",
                            username = radius?.optString("username", "")?.ifEmpty { null } ?: selectedProfile.username,
                            password = radius?.optString("password", "")?.ifEmpty { null } ?: selectedProfile.password,
                            caCert = configText
                        )
                    } else selectedProfile
                }
                "singbox" -> {
                    if (selectedProfile.singBoxConfig.isNullOrBlank()) {
                        val cd = apiClient.getServiceConnection(portalHost)
                        // Takes only the first v2ray link as the sing-box config.
                        val linkText = cd.optJSONObject("v2ray")?.optJSONArray("links")?.optString(0)
                        selectedProfile.copy(protocol = "singbox", singBoxConfig = linkText)
                    } else selectedProfile
                }
                // "ikev2", "anyconnect" → pass through unchanged.
                else -> selectedProfile
            }
            }

            val cfgMs = System.currentTimeMillis() - connectStartedAt
            VpnLogManager.log("Connect", "config ready in $cfgMs ms")
            // The else branch covers "wireguard" and any protocol not listed; with wgViaMihomo
            // set, WireGuard runs through SingBoxProvider.
            val provider = when (profile.protocol) {
                "ikev2"        -> StrongSwanProvider(this@MainActivity)
                "anyconnect"   -> OpenConnectProvider(this@MainActivity).also {
                    // A disabled AnyConnect provider aborts with IllegalStateException, which the
                    // generic catch reports.
                    if (!it.isEnabled) {
                        throw IllegalStateException(getString(R.string.error_anyconnect_unavailable))
                    }
                }
                "openvpn"      -> OpenVpnProvider(this@MainActivity)
                "sstp"         -> SstpProvider(this@MainActivity)
                "singbox"      -> SingBoxProvider(this@MainActivity)
                else           -> if (VpnSystemState.wgViaMihomo) SingBoxProvider(this@MainActivity)
                                  else WireGuardProvider(this@MainActivity)
            }

            activeProvider = provider
            // Recording the engine lets the next startConnectionChecked detect a mismatch and
            // restart instead.
            VpnSystemState.goEngineFor(profile.protocol)?.let { VpnSystemState.loadedGoEngine = it }
            VpnSystemState.remember(profile)
            // Observation starts before connect so states emitted during connecting are not
            // missed.
            observeProviderState(provider, profile)
            // A false result is handled in order: auto-reconnect first, then auth rejection, then
            // a generic failure message.
            val ok = provider.connect(profile)
            if (ok) {
                // Final status will be set from state flow.
            } else if (maybeAutoReconnect(provider)) {
                // A reconnect attempt took over.
            } else if (provider.authFailed) {
                handleAuthRejected()
            } else {
                showConnectError(getString(R.string.connection_failed))
            }
        } catch (e: TimeoutCancellationException) {
            // Caught before CancellationException, of which it is a subclass:
            // a timeout is reported as a failure, not treated as a cancel.
            val online = VpnSystemState.hasUnderlyingNetwork(this@MainActivity)
            // The network check only changes the log line and the message shown, not the recovery
            // path.
            VpnLogManager.log("Connect", "timed out" + if (online) "" else " (no network)")
            // Give auto-reconnect a chance before reporting the failure.
            val provider = activeProvider
            // Returning here leaves the reconnect attempt to report its own outcome.
            if (provider != null && maybeAutoReconnect(provider)) return@launch
            // Errors from disconnect are swallowed so the timeout message is still shown.
            provider?.let { try { it.disconnect() } catch (_: Throwable) {} }
            val msg = if (!online) tr("اینترنت وصل نیست", "No internet connection")
                      else getString(R.string.connection_failed)
            // With the power switch on, only the status text changes; otherwise the connect-error
            // UI is shown.
            if (getPowerSwitch()) setStatus(msg) else showConnectError(msg)
        } catch (e: CancellationException) {
            VpnLogManager.log("Connect", "cancelled")
            // Rethrown so the coroutine still ends as cancelled instead of being treated as a
            // failure.
            throw e
        } catch (e: Exception) {
            VpnLogManager.log("Connect", "failed: ${e.javaClass.simpleName}: ${e.message}")
            // Give auto-reconnect a chance before surfacing the error.
            val provider = activeProvider
            if (provider != null && maybeAutoReconnect(provider)) return@launch
            // Same split as for timeouts: status text while the switch is on, otherwise the error
            // UI.
            if (getPowerSwitch()) {
                setStatus(getString(R.string.error_generic, userError(e)))
            } else {
                showConnectError(userError(e))
            }
        }
        }
    }

}
