package com.pellazo.android.network

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.pellazo.android.vpn.VpnSystemState
import kotlinx.coroutines.delay

/** Opens the network's sign-in once the tunnel is down, so the page loads outside the VPN. */
object CaptivePortalBrowser {
    suspend fun openAuthenticated(activity: Activity) {
        // The tunnel was just asked to go down: give it up to two seconds.
        repeat(10) { if (!VpnSystemState.isOurVpnActive(activity)) return@repeat; delay(200) }
        // The system's Wi-Fi screen offers "Sign in to network" for a captive portal.
        runCatching { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
    }
}
