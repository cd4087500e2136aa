/*
 * Switches a WireGuard service to another location: a chosen profile index is checked against a
 * cooldown end time and an in-progress flag, then a coroutine asks the server to change location
 * and waits for the result. On success the profile's WireGuard config text is replaced, the
 * spinner and cards move to the new index, and the cooldown end is saved to the AppSettings
 * preferences. If the tunnel was connected, a live geo-IP lookup follows. Portal API errors split
 * into already-on-location, cooldown and generic cases, each ending in a location resync. The flag
 * and location lock are reset in a finally block, so they clear on every outcome.
 */
package com.pellazo.android

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiException
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Null counts as not connected when the state is read before a location change.
     */
    private var activeProvider: VpnConnectionProvider? = null
    /**
     * Indexes here match spinner positions, since the same index is passed to setSelection; an
     * entry is replaced with an updated copy after a successful change.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()
    private var currentSelectedConfigIndex: Int = 0
    // Set while a location change is being applied. Once a change has been sent, the server-required
    // cooldown (wireguard.locationWaitSeconds) blocks further changes until that time passes.
    private var locationChangeInProgress = false
    /**
     * Maps a service id (the profile host) to the location id last applied to it.
     */
    private val wgActiveLocation = mutableMapOf<String, String>()
    /**
     * Epoch milliseconds before which no new change is sent; 0 means no cooldown. The same value
     * is stored under the location_cooldown_end_millis preference key.
     */
    private var locationCooldownEndMillis = 0L

    /** Switches the WireGuard service to the location of the profile at [newIndex]. */
    private fun switchWireGuardLocation(newIndex: Int) {
        // An out-of-range index, or a profile without a location id, is ignored without any
        // message.
        if (newIndex < 0 || newIndex >= serverConfigs.size) return
        val profile = serverConfigs[newIndex]
        val serviceId = profile.host
        val locationId = profile.locationId ?: return

        val now = System.currentTimeMillis()
        if (locationCooldownEndMillis > now) {
            val remMs = locationCooldownEndMillis - now
            // Remaining time is truncated to whole seconds and kept at least 1, so 1500 ms shows
            // 1s and 400 ms also shows 1s rather than 0s.
            val waitSecs = (remMs / 1000L).toInt().coerceAtLeast(1)
            val waitTxt = tr("$waitSecs ثانیه", "${waitSecs}s")
            val msg = "${getString(R.string.location_cooldown_error)} ($waitTxt)"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }

        if (locationChangeInProgress) {
            Toast.makeText(
                this,
                tr("تغییر لوکیشن قبلی هنوز در حال اعمال است، چند لحظه صبر کنید", "The previous location change is still being applied, please wait"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Set before the coroutine starts, so a second tap during the request is stopped by the
        // check above.
        locationChangeInProgress = true
        refreshLocationLock()

        lifecycleScope.launch {
            try {
                val startMsg = getString(R.string.changing_location_format, profile.name)
                setStatus(startMsg)
                Toast.makeText(this@MainActivity, startMsg, Toast.LENGTH_SHORT).show()

                // Captured before the request, so the messages below reflect the connection state
                // at the start of the change.
                val wasConnected = activeProvider?.state?.value == ConnState.Connected

                try {
                    val changeResult = changeLocationAndWait(serviceId, locationId)
                    val wgObj = changeResult.optJSONObject("wireguard")
                    val newWgConf = wgObj?.optString("text", "") ?: ""
                    // An empty JSON object in reply is taken to mean the location is already
                    // active; the cooldown is then left as it was rather than extended.
                    val isIdempotent = changeResult.length() == 0

                    wgActiveLocation[serviceId] = locationId
                    // A missing, zero or negative wait falls back to 60 seconds; for example, 90
                    // gives an end time 90000 ms from now.
                    val waitSeconds = wgObj?.optInt("locationWaitSeconds", 60)?.takeIf { it > 0 } ?: 60
                    val endMs = if (isIdempotent) locationCooldownEndMillis else {
                        System.currentTimeMillis() + waitSeconds * 1000L
                    }
                    locationCooldownEndMillis = endMs
                    getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putLong("location_cooldown_end_millis", endMs).apply()

                    // A blank config text from the server keeps the profile's previous WireGuard
                    // config.
                    val updatedProfile = profile.copy(wireGuardConfig = newWgConf.ifBlank { profile.wireGuardConfig })
                    serverConfigs[newIndex] = updatedProfile
                    currentSelectedConfigIndex = newIndex
                    binding.protocolSpinner.setSelection(newIndex)
                    updateSelectedCards(updatedProfile)

                    if (wasConnected) {
                        val successMsg = if (isIdempotent) {
                            tr(
                                "لوکیشن انتخابی در حال حاضر فعال است",
                                "This location is already active"
                            )
                        } else {
                            tr(
                                "لوکیشن با موفقیت به ${profile.name} تغییر یافت ⚡",
                                "Location changed to ${profile.name} ⚡"
                            )
                        }
                        setStatus("CONNECTED")
                        Toast.makeText(this@MainActivity, successMsg, Toast.LENGTH_LONG).show()
                        fetchLiveGeoIp(updatedProfile, true)
                    } else {
                        val doneMsg = getString(R.string.location_changed_success, profile.name)
                        setStatus(doneMsg)
                        Toast.makeText(this@MainActivity, getString(R.string.location_changed_success, profile.name), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: PortalApiException) {
                    // Treated as already on this location if the message contains a fixed server
                    // phrase or the error type is ALREADY_ON_LOCATION; no cooldown is recorded in
                    // that case.
                    val isIdempotent = e.message?.contains("روی همین لوکیشن است") == true ||
                        e.errorType == "ALREADY_ON_LOCATION"

                    if (isIdempotent) {
                        currentSelectedConfigIndex = newIndex
                        binding.protocolSpinner.setSelection(newIndex)
                        updateSelectedCards(profile)
                        if (wasConnected) {
                            Toast.makeText(
                                this@MainActivity,
                                tr(
                                    "لوکیشن انتخابی در حال حاضر فعال است",
                                    "This location is already active"
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                            fetchLiveGeoIp(profile, true)
                        } else {
                            val okMsg = getString(R.string.location_changed_success, profile.name)
                            setStatus(okMsg)
                        }
                        resyncWireGuardLocation(serviceId)
                        return@launch
                    }

                    if (e.errorType == "LOCATION_COOLDOWN") {
                        // The server-given wait defaults to 60 seconds when details or the field
                        // are absent, and it replaces any earlier cooldown end.
                        val waitSeconds = e.details?.optInt("waitSeconds", 60) ?: 60
                        val endMs = System.currentTimeMillis() + waitSeconds * 1000L
                        locationCooldownEndMillis = endMs
                        getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putLong("location_cooldown_end_millis", endMs).apply()

                        val msg = "${getString(R.string.location_cooldown_error)} (" + tr("$waitSeconds ثانیه", "${waitSeconds}s") + ")"
                        setStatus(msg)
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                        resyncWireGuardLocation(serviceId)
                        return@launch
                    }

                    // Falls back to a formatted generic error naming the error type when the
                    // exception carries no message.
                    val msg = e.message ?: getString(R.string.error_generic, e.errorType)
                    setStatus(msg)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    resyncWireGuardLocation(serviceId)
                } catch (e: Exception) {
                    // A timeout shows its own message as is, which can be empty; other failures
                    // are wrapped in a translated prefix.
                    val msg = when (e) {
                        is TimeoutException -> e.message ?: ""
                        else -> tr("خطا در تغییر لوکیشن: ${userError(e)}", "Changing location failed: ${userError(e)}")
                    }
                    setStatus(msg)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    resyncWireGuardLocation(serviceId)
                }
            } finally {
                // Runs on success, on every error path, on the early return@launch exits and on
                // cancellation, so the next change is never blocked by a stale flag.
                locationChangeInProgress = false
                refreshLocationLock()
            }
        }
    }
}
