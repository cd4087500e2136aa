package com.pellazo.android.vpn

import android.util.Log

/** App-wide log of VPN and panel events. */
object VpnLogManager {
    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
