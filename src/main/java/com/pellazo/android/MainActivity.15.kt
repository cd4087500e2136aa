/*
 * Handles subscription-ended cases around VPN connection attempts on the main screen.
 * startConnection checks any service recorded in endedServices against the portal through
 * fetchService before it calls startConnectionChecked or shows the ended notice through
 * showSubscriptionEnded. A later login rejection reaches handleAuthRejected, which reads the
 * connectingServiceId set by startConnection and runs once per attempt because of
 * authRejectHandled. showSubscriptionEnded passes confirmed ended results to noteEndedCheck, whose
 * persisted counter logs out on the third ended result in a row, and showEndedSheetIfPending waits
 * to show the details sheet until the screen is resumed.
 */
package com.pellazo.android

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private val apiClient = PortalApiClient.getInstance()

    private val serverConfigs: MutableList<VpnProfile> = mutableListOf()

    private var loginSheet: BottomSheetDialog? = null

    private var endedSheetShown = false

    // نگاشتِ شناسهٔ سرویسی که تمام شده → دلیلِ پایانِ آن.
    val endedServices: MutableMap<String, String> = mutableMapOf()

    // سرویسِ در حالِ اتصال؛ وقتی سرور ورود را نپذیرد، با همین شناسه
    // وضعیتِ واقعیِ اشتراک استعلام می‌شود تا به‌جای خطای عمومی، دلیلِ
    // روشن نمایش داده شود و آمار به‌هنگام گردد.
    private var connectingServiceId: String? = null

    // ردِ ورود برای هر تلاشِ اتصال فقط یک بار بررسی می‌شود.
    private var authRejectHandled = false

    // نمایشِ تأخیرافتادهٔ اطلاعیهٔ اشتراک.
    private var pendingEndedSheet = false

    /**
     * شمارندهٔ پی‌درپیِ بررسی‌هایی که پایان‌اشتراک را نشان داده‌اند.
     * بعد از سه بار پشتِ سرهم، اپ از حساب خارج می‌شود؛ بررسیِ فعال
     * شمارنده را صفر می‌کند.
     */
    private fun noteEndedCheck(ended: Boolean): Boolean {
        // این خروج با منبعِ logout_after_ended_checks خاموش می‌شود.
        if (!resources.getBoolean(R.bool.logout_after_ended_checks)) return false
        // The counter is kept in SharedPreferences, so ended checks keep adding up across activity
        // instances and app restarts.
        val prefs = getSharedPreferences("SubscriptionCheck", MODE_PRIVATE)
        // One active result clears the streak, so logout needs three ended checks with no active
        // check between them.
        if (!ended) {
            prefs.edit().remove("ended_checks").apply()
            return false
        }
        // A stored 0 gives checks 1 and a stored 1 gives 2, and both are saved and return false; a
        // stored 2 gives 3, which falls through to logout.
        val checks = prefs.getInt("ended_checks", 0) + 1
        VpnLogManager.log("API", "subscription ended: check $checks of 3")
        if (checks < 3) {
            prefs.edit().putInt("ended_checks", checks).apply()
            return false
        }
        // The counter is cleared before logout so the next login starts a fresh streak.
        prefs.edit().remove("ended_checks").apply()
        Toast.makeText(
            this,
            tr(
                "اشتراک شما به پایان رسیده است؛ از حساب خارج شدید. بعد از تمدید دوباره وارد شوید.",
                "Your subscription has ended; you were logged out. Log in again after renewing.",
            ),
            Toast.LENGTH_LONG,
        ).show()
        performLogout()
        // true tells showSubscriptionEnded the session is gone and it must stop updating the
        // screen.
        return true
    }

    /** یک دور صدا زدنِ مهارشدهٔ APIِ پورتال برای یک سرویسِ مشخص؛ خطا یا
     * لغوِ مهلت، null برمی‌گرداند (هیچ‌وقت کرش نمی‌کند). */
    private suspend fun fetchService(serviceId: String): JSONObject? = try {
        // The 8000 ms timeout cancels a slow call, and that exception, like any other Throwable,
        // becomes null below, so callers read null as an unreachable portal.
        val response = withTimeout(8000) { apiClient.getServices() }
        val array = response.optJSONArray("services")
        // Entries that aren't objects are skipped, the first entry with a matching id wins, and a
        // missing services array gives null.
        array?.let { a ->
            (0 until a.length())
                .mapNotNull { a.optJSONObject(it) }
                .firstOrNull { it.optString("id") == serviceId }
        }
    } catch (_: Throwable) { null }

    private fun showEndedSheetIfPending() {
        // The flag stays set when any condition fails, so a later call can still show the sheet.
        if (pendingEndedSheet && !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !introShowing()
        ) {
            // Returning before the flag is cleared keeps the sheet pending while the login sheet
            // is open.
            if (loginSheet?.isShowing == true) return
            pendingEndedSheet = false
            // Only the first recorded reason is shown; with an empty map the flag is already
            // cleared and nothing appears.
            val reason = endedServices.values.firstOrNull() ?: return
            endedSheetShown = true
            VpnLogManager.log("API", "subscription ended: showing the subscription sheet")
            setStatus(reason)
            try { showSubscriptionDetailsBottomSheet() } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
    }

    private fun showSubscriptionEnded(serviceId: String, reason: String, service: JSONObject?) {
        // The reason is recorded first, so later startConnection calls treat this service as ended
        // even if this method returns early.
        endedServices[serviceId] = reason
        VpnLogManager.log("Connect", "subscription ended: $reason")
        SubscriptionNotifier.notifyEnded(this, reason)
        // Only a portal answer (service non-null) counts toward the logout streak; the
        // stored-reason path in startConnection passes null and never moves the counter.
        val hardLogout = service != null && noteEndedCheck(true)
        if (hardLogout) return
        if (service != null) {
            try {
                updateSidebarUserInfo(
                    parseIsoDate(service.optString("expireAt", "")),
                    service.optLong("totalTrafficBytes", 0),
                    service.optLong("usedTrafficBytes", 0),
                    FairUse.from(service),
                )
            } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
        // The error is shown even when the sheet below can't open, so the reason stays visible
        // when the screen isn't resumed.
        showConnectError(reason)
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) &&
            !introShowing() && loginSheet?.isShowing != true
        ) {
            try { showSubscriptionDetailsBottomSheet() } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
    }

    /**
     * سرور ورود را نپذیرفته؛ به‌جای حدسِ دلیل، وضعیت اشتراک استعلام و
     * پیامِ روشن نمایش داده می‌شود.
     */
    fun handleAuthRejected() {
        // startConnection resets this guard for each attempt, so repeated rejection callbacks from
        // one attempt make only one portal query.
        if (authRejectHandled) return
        authRejectHandled = true
        val id = connectingServiceId
        VpnLogManager.log("Connect", "server rejected the login; checking the subscription")
        // No service id was recorded for this attempt, for example with a custom host, so there is
        // nothing to look up.
        if (id == null) {
            showConnectError(getString(R.string.connection_failed))
            return
        }
        lifecycleScope.launch {
            val service = fetchService(id)
            // A service that is found but not ended points to another device holding the session;
            // no service means the portal failed or didn't list it.
            val ended = service?.let { serviceEndedReason(it) }
            when {
                ended != null -> showSubscriptionEnded(id, ended, service)
                service != null -> showConnectError(
                    tr(
                        "سرور ورود را نپذیرفت؛ اگر این اشتراک روی دستگاه دیگری وصل است، آن را قطع کنید",
                        "The server rejected the login; if this subscription is connected on another device, disconnect it there",
                    ),
                )
                else -> showConnectError(
                    tr(
                        "سرور ورود را نپذیرفت؛ وضعیت اشتراک خود را بررسی کنید",
                        "The server rejected the login; check your subscription",
                    ),
                )
            }
        }
    }

    fun startConnection() {
        // وقتی سروری نیست و سرویسی تمام‌شده ثبت شده، پیش از هر کاری وضعیت
        // با پورتال تصدیق می‌شود: باز هم تمام → اطلاعیهٔ دقیق؛ فعال شده →
        // داده‌های داشبورد تازه می‌شود؛ پورتال در دسترس نیست → همان دلیلِ
        // ذخیره‌شده.
        if (serverConfigs.isEmpty() && endedServices.isNotEmpty()) {
            // Only the first recorded ended service is checked again.
            val (id, reason) = endedServices.entries.first()
            setStatus(getString(R.string.connecting))
            // When the portal can't be reached, the stored reason is shown again with a null
            // service, so the logout counter doesn't move.
            lifecycleScope.launch {
                val service = fetchService(id)
                val ended = service?.let { serviceEndedReason(it) }
                when {
                    service != null && ended != null -> showSubscriptionEnded(id, ended, service)
                    // When the service is active again, only the dashboard is refreshed, since
                    // there are no server configs to connect with.
                    service != null -> fetchDashboardData()
                    else -> showSubscriptionEnded(id, reason, null)
                }
            }
            return
        }
        // A null profile stops the attempt before connectingServiceId or the guard change.
        val startProfile = createProfile() ?: return
        // A "custom" host has no portal service, so targetId is null and both the recheck and the
        // rejection lookup are skipped.
        val targetId = startProfile.host.takeIf { it != "custom" }
        connectingServiceId = targetId
        authRejectHandled = false
        val knownEnded = targetId?.let { endedServices[it] }
        // وقتی این سرویس پیش‌تر تمام‌شده ثبت شده، پیش از اتصال یک‌بار تازه
        // بررسی می‌شود مبادا سرویس لحظاتی پیش تمدید شده باشد.
        if (targetId != null && knownEnded != null) {
            setStatus(getString(R.string.connecting))
            lifecycleScope.launch {
                val service = fetchService(targetId)
                val fresh = service?.let { serviceEndedReason(it) }
                when {
                    service != null && fresh != null -> showSubscriptionEnded(targetId, fresh, service)
                    else -> {
                        // سرویس دوباره فعال است یا پورتال در دسترس نیست:
                        // اتصال امتحان می‌شود.
                        endedServices.remove(targetId)
                        VpnLogManager.log(
                            "Connect",
                            if (service != null) "subscription active again"
                            else "panel unreachable; trying anyway",
                        )
                        // The entry is removed before connecting, both when the service is active
                        // again and when the portal can't be reached, so the next attempt on this
                        // service skips the recheck.
                        startConnectionChecked(startProfile)
                    }
                }
            }
            return
        }
        // With no ended record for this service, the connection starts without any portal call.
        startConnectionChecked(startProfile)
    }

    companion object
}
