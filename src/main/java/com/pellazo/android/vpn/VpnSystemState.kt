package com.pellazo.android.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process

/** What the system says about VPNs on this device. */
object VpnSystemState {
    /** A VPN network is up and, where Android reports the owner (API 29+), it belongs to this app. */
    fun isOurVpnActive(ctx: Context): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        return cm.allNetworks.any { net ->
            val caps = cm.getNetworkCapabilities(net)
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || caps.ownerUid == Process.myUid())
        }
    }
}
