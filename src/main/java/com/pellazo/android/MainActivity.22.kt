/*
 * Manages the VPN connection from the activity. To change the loaded Go engine, it saves the
 * current profile, schedules its own relaunch and kills the process; on relaunch it reconnects to
 * that profile. It also handles quick-connect intents and rebuilds a provider when the system VPN
 * is up but the UI has none. The resume and tile paths both poll serverConfigs for up to 20
 * seconds before choosing an index, so they depend on that list being filled elsewhere. Whenever a
 * profile is chosen, currentSelectedConfigIndex, the spinner and the selected cards are updated
 * together.
 */
package com.pellazo.android

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.CountryUtils
import com.pellazo.android.vpn.Ikev2Provider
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
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object

    private lateinit var binding: ActivityMainBinding
    /**
     * Null until a provider is assigned; every state check uses safe calls, so null counts as
     * neither Connected nor Connecting.
     */
    private var activeProvider: VpnConnectionProvider? = null
    /**
     * Index into serverConfigs, kept in step with the spinner selection by the resume and tile
     * handlers.
     */
    private var currentSelectedConfigIndex = 0
    /**
     * Read by showYouAreIn, which shows this address instead of a country while the power switch
     * is off.
     */
    private var lastPublicExitIp: String? = null
    private val serverConfigs = mutableListOf<VpnProfile>()

    /**
     * برای تعویض موتور Go، پروسهٔ اپ رو می‌کشه و با همین پروفایل از نو اجرا می‌کنه.
     */
    private fun restartForEngine() {
        // getOrNull makes an out-of-range position, such as any position in an empty list, return
        // without saving or restarting anything.
        val idx = getEffectiveSelectedPosition()
        val profile = serverConfigs.getOrNull(idx) ?: return
        VpnLogManager.log(
            "VpnState",
            "Restarting the app process to switch Go engine " +
                "(${VpnSystemState.loadedGoEngine} -> ${profile.protocol})"
        )
        // نام و پروتکل پروفایل برای اتصال خودکار بعد از شروع مجدد (handleResumeIntent)
        getSharedPreferences("AppSettings", MODE_PRIVATE)
            .edit()
            .putString("resume_name", profile.name)
            .putString("resume_protocol", profile.protocol)
            .commit() // ذخیرهٔ همزمان؛ پروسه کمی بعد کشته می‌شه
        // The order matters: disconnect, wait 400 ms, schedule the alarm, then kill the process.
        // The alarm fires 300 ms after scheduling and relaunches the activity in a cleared new
        // task. Without the alarm, the app would stay closed after the kill.
        lifecycleScope.launch {
            setStatus(getString(R.string.switching_connection))
            cancelAutoReconnect()
            runCatching { activeProvider?.disconnect() }
            delay(400)
            // شروع مجدد اکتیویتی ۳۰۰ میلی‌ثانیه بعد با اکشن RESUME_CONNECT
            getSystemService(AlarmManager::class.java)?.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 300,
                PendingIntent.getActivity(
                    this@MainActivity, 7,
                    Intent(this@MainActivity, MainActivity::class.java)
                        .setAction("com.pellazo.android.action.RESUME_CONNECT")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            finishAffinity()
            // The prefs were written with commit rather than apply, so the resume data is already
            // stored before this kill.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /** اتصال خودکار به پروفایلی که قبل از شروع مجدد پروسه ذخیره شده بود. */
    private fun handleResumeIntent(intent: Intent?) {
        if (intent?.action != "com.pellazo.android.action.RESUME_CONNECT") return
        // Clearing the action makes a later call with the same Intent object return at the check
        // above.
        intent.action = null // فقط یکبار مصرف کن
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // Without a saved name there is nothing to resume, and the protocol key is left untouched.
        val name = prefs.getString("resume_name", null) ?: return
        // A null protocol matches a profile of any protocol with the saved name.
        val protocol = prefs.getString("resume_protocol", null)
        // The keys are removed before the lookup, so a profile that is never found is not retried
        // on a later launch.
        prefs.edit().remove("resume_name").remove("resume_protocol").apply()
        // صبر تا پر شدن لیست سرورها (حداکثر ۲۰ ثانیه)
        lifecycleScope.launch {
            var waited = 0
            // The loop runs at most 80 times of 250 ms each. If the list is still empty
            // afterwards, indexOfFirst gives -1 and the coroutine returns.
            while (serverConfigs.isEmpty() && waited < 20_000) { delay(250); waited += 250 }
            val idx = serverConfigs.indexOfFirst {
                it.name == name && (protocol == null || it.protocol == protocol)
            }
            if (idx < 0) return@launch
            currentSelectedConfigIndex = idx
            runCatching { binding.protocolSpinner.setSelection(idx) }
            updateSelectedCards(serverConfigs[idx])
            requestPermissionAndConnect()
        }
    }

    /** اتصال از طریق Quick Settings tile، با آخرین پروفایل ذخیره‌شده اگر در لیست باشه. */
    private fun handleTileIntent(intent: Intent?) {
        if (intent?.action != "com.pellazo.android.action.TILE_CONNECT") return
        intent.action = null // فقط یکبار مصرف کن (مثل handleResumeIntent)
        lifecycleScope.launch {
            var waited = 0
            while (serverConfigs.isEmpty() && waited < 20_000) { delay(250); waited += 250 }
            // اگر وصلیم یا در حال اتصالیم، کاری نکن
            val currentState = activeProvider?.state?.value
            // The handler does nothing when the tracked provider is connected or connecting, or
            // when the system reports this app's VPN as active.
            if (currentState == ConnState.Connected || currentState == ConnState.Connecting
                || VpnSystemState.isOurVpnActive(this@MainActivity)
            ) return@launch
            if (serverConfigs.isEmpty()) return@launch
            // If no profile was saved or it is not in the list, the connection uses whatever
            // currentSelectedConfigIndex already points to.
            VpnSystemState.savedProfile(this@MainActivity)?.let { lastUsed ->
                val idx = serverConfigs.indexOfFirst { it.name == lastUsed.name && it.protocol == lastUsed.protocol }
                if (idx >= 0) {
                    currentSelectedConfigIndex = idx
                    runCatching { binding.protocolSpinner.setSelection(idx) }
                    updateSelectedCards(serverConfigs[idx])
                }
            }
            requestPermissionAndConnect()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The runtime permission is requested only on API 33 and above and only when it is not yet
        // granted. Any failure of the request is swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        runCatching { requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001) }
    }

    /**
     * اگر VPN سیستم هنوز بالاست ولی UI اون رو نمی‌شناسه، وضعیت رو بازیابی می‌کنه.
     */
    private fun syncWithRealVpnState() {
        try {
            syncWithRealVpnStateUnsafe()
        } catch (t: Throwable) {
            VpnLogManager.log("VpnState", "Restore failed: ${Log.getStackTraceString(t)}")
            // در صورت شکست هم UI حالت اتصال رو نشون بده
            runCatching { renderConnectedUi() }
        }
    }

    private fun syncWithRealVpnStateUnsafe() {
        // The method skips the restore when the UI already tracks a live or pending connection.
        if (activeProvider?.state?.value == ConnState.Connected || activeProvider?.state?.value == ConnState.Connecting) {
            return
        }

        val ctx = this@MainActivity
        if (VpnSystemState.isOurVpnActive(ctx)) {
            val p = VpnSystemState.lastProfile
            val protocol = VpnSystemState.lastProtocol
            // provider متناسب با آخرین پروتکل استفاده‌شده
            val prov: VpnConnectionProvider? = when (protocol) {
                "wireguard" -> if (VpnSystemState.wgViaMihomo) SingBoxProvider(ctx) else WireGuardProvider(ctx)
                "openvpn" -> OpenVpnProvider(ctx)
                "sstp" -> SstpProvider(ctx)
                "anyconnect" -> OpenConnectProvider(ctx)
                "singbox" -> SingBoxProvider(ctx)
                "ikev2" -> when {
                    // StrongSwan wins whenever it is preferred. The built-in IKEv2 provider is
                    // used only on API 30 and above; below that no provider is built.
                    StrongSwanProvider.isPreferred(ctx) -> StrongSwanProvider(ctx)
                    android.os.Build.VERSION.SDK_INT >= 30 -> Ikev2Provider(ctx)
                    else -> null
                }
                else -> null
            }

            VpnLogManager.log("VpnState", "System VPN is up but UI lost it; restoring (protocol=${VpnSystemState.lastProtocol})")

            // When lastProtocol is null, the protocol saved by TrafficMonitor is used, so traffic
            // tracking can resume even when no provider is rebuilt.
            val protocolNow = VpnSystemState.lastProtocol ?: TrafficMonitor.getSavedProtocol()
            if (protocolNow != null) {
                TrafficMonitor.onConnected(protocolNow)
            }

            // A provider is adopted only if both the profile and the provider exist; otherwise
            // activeProvider is left as it was.
            if (p != null && prov != null) {
                activeProvider = prov
                observeProviderState(prov, p)
            }

            // This is true whenever the provider does not report Connected, including when prov is
            // null, so the connected UI is drawn from the system state alone.
            val stillLooksOff = (prov?.state?.value != ConnState.Connected)
            if (stillLooksOff) renderConnectedUi()
        }
    }

    fun showYouAreIn(country: String?) {
        binding.liveGeoLocationText.text = ""

        // در حالت خاموش، آخرین IP خروجی شناخته‌شده رو نشون بده
        val savedHQ = lastPublicExitIp
        // When the switch is off and an exit IP is known, that IP replaces the country text.
        if (!powerSwitch && savedHQ != null) {
            binding.liveGeoIpText.text = savedHQ
            return
        }

        // For a non-blank country, the server name is localized in Persian when the default locale
        // language is "fa". A null or blank country shows the detecting string instead.
        val displayText = if (!country.isNullOrBlank()) {
            String.format(
                tr("الان در %s هستید", "You are now in %s"),
                CountryUtils.getLocalizedServerName(country, Locale.getDefault().language == "fa")
            )
        } else {
            getString(R.string.live_ip_detecting)
        }

        binding.liveGeoIpText.text = displayText
    }

} // end of MainActivity class.
