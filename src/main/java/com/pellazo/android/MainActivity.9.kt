/*
 * Loads the portal's service list on a coroutine tied to the activity's lifecycle, caches the raw
 * JSON in preferences, and derives expiry and throttle state from it to drive notifications and a
 * renewal sheet. fetchDashboardData is the entry point; live data goes through parseServices,
 * which fills endedServices, and when credentials are missing or a call fails,
 * loadCachedOrEmptyServers sends cached JSON through the same parser. endedSheetShown and
 * pendingEndedSheet keep the renewal sheet to one automatic showing per expiry. parseIsoDate turns
 * portal timestamps into epoch milliseconds.
 */
package com.pellazo.android

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.portal.PortalApiException
import com.pellazo.android.vpn.VpnProfile
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    val apiClient = PortalApiClient.getInstance()

    /**
     * Its emptiness decides whether the cache fallback runs, so servers already on screen are
     * never replaced by cached or empty data after a failed refresh.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()


    /** Services the portal reported ended. */
    val endedServices = mutableMapOf<String, String>()

    /** Whether the post-expiry renewal sheet has already been auto-shown. */
    private var endedSheetShown = false

    /** A freshly-detected expiry waiting for the sheet to be shown. */
    private var pendingEndedSheet = false


    /** The most recent fair-use state (throttle state). */
    private var subFairUse: FairUse? = null



    /**
     * Fetches all data from the API and populates the UI.
     */
    fun fetchDashboardData() {
        setStatus(getString(R.string.fetching_servers))
        val prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE)

        lifecycleScope.launch {
            try {
                // No access token and no stored credentials: fall back to cached servers
                if (apiClient.getAccessToken() == null && apiClient.credentialsProvider?.invoke() == null) {
                    loadCachedOrEmptyServers(prefs)
                    return@launch
                }

                // ── 1. Fetch services (server list) ──
                val servicesData = apiClient.getServices()

                // Cache the raw services JSON for offline display
                prefs.edit().putString("cached_services_json", servicesData.toString()).apply()

                // ── 2. Parse services & track ended ones ──
                parseServices(servicesData)

                // ── 3. Expired when every listed service reports ended ──
                val services = servicesData.optJSONArray("services")
                // Compares counts, not identities: with 3 listed services and 3 entries in
                // endedServices the result is true, while an empty or absent array always gives
                // false.
                val allEnded = services != null && services.length() > 0 &&
                        endedServices.size >= services.length()

                // ── 3b. Notify / auto-prompt renewal unless the ended check says to stop here ──
                if (noteEndedCheck(allEnded)) {
                    return@launch
                }
                if (allEnded) {
                    val firstEnded = endedServices.values.firstOrNull()
                    if (firstEnded != null) SubscriptionNotifier.notifyEnded(this@MainActivity, firstEnded)
                } else {
                    // Renewed / resumed again — drop the expired notification.
                    SubscriptionNotifier.clear(this@MainActivity)
                }

                // Throttle notification
                val fu = subFairUse
                // A throttle notice is pointless once everything has ended, so expiry suppresses
                // it and clears any shown one.
                if (fu != null && fu.throttled && !allEnded) {
                    SubscriptionNotifier.notifyThrottled(
                        this@MainActivity,
                        fu.throttledAt,
                        fu.throttledNote(resources.getBoolean(R.bool.hide_contact_links)),
                    )
                } else {
                    SubscriptionNotifier.clearThrottled(this@MainActivity)
                }

                // The pending flag lets showEndedSheetIfPending defer the sheet until it can be
                // displayed.
                if (allEnded && !endedSheetShown) {
                    // Deferred: only shown once the sheet can actually display.
                    pendingEndedSheet = true
                    showEndedSheetIfPending()
                }
                // Resetting after a renewal lets a later expiry show the sheet again.
                if (!allEnded) endedSheetShown = false

                // ── 4. Refresh the UI ──
                val savedUsername = prefs.getString("username", null)
                if (!savedUsername.isNullOrBlank()) {
                    updateUserLoginUi(true, savedUsername)
                }

            } catch (e: PortalApiException) {
                // An expired token still gets the cached servers on screen before the session is
                // ended.
                if (e.errorType == "UNAUTHORIZED") {
                    // Token already expired — show cached servers, then end the session
                    loadCachedOrEmptyServers(prefs)
                    handleSessionExpired()
                } else {
                    // Falls back to the error type when the exception carries no message.
                    val msg = getString(R.string.error_fetching_servers, e.message ?: e.errorType)
                    setStatus(msg)
                    loadCachedOrEmptyServers(prefs)
                }
            } catch (e: Exception) {
                val msg = getString(R.string.error_fetching_servers, userError(e))
                setStatus(msg)
                loadCachedOrEmptyServers(prefs)
            }
        }
    }

    /**
     * Shows cached servers without waiting for a network call,
     * or the empty state if there is no usable cache.
     */
    private suspend fun loadCachedOrEmptyServers(prefs: android.content.SharedPreferences) {
        // Only load cache if we don't already have servers displayed
        if (serverConfigs.isEmpty()) {
            val cachedJson = prefs.getString("cached_services_json", null)
            if (!cachedJson.isNullOrBlank()) {
                // Malformed cached JSON is swallowed and falls through to the empty state.
                try {
                    val cachedData = org.json.JSONObject(cachedJson)
                    parseServices(cachedData)
                    setStatus(getString(R.string.servers_loaded_from_cache))
                    return // Cache loaded, no need for empty state
                } catch (_: Exception) { /* cache broken, show empty */ }
            }
            // No cache at all — show empty state
            parseServices(null)
            // The foreign-VPN warning is only considered on this no-cache path.
            if (ForeignVpnGate.shouldWarn(this, null)) {
                ForeignVpnGate.warn(this)
            }
        }
    }


    private fun parseIsoDate(dateStr: String): Long? {
        if (dateStr.isBlank()) return null
        // Order matters: SimpleDateFormat.parse does not require the whole string to be consumed,
        // so the bare date pattern must come last or it would match a full timestamp by its
        // leading date and drop the time.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (format in formats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.US)
                // The quoted 'Z' is only a literal, so UTC must be set for those times to be read
                // as UTC; the XXX patterns take their offset from the string instead.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(dateStr)
                if (date != null) return date.time
            } catch (e: Exception) {
                // try next
            }
        }
        // Blank input or no matching pattern yields null.
        return null
    }

}
