package com.pellazo.android

import android.app.Activity
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState

/** Tells the user, once a run, that another app's VPN is up and the panel cannot be reached through it. */
object ForeignVpnGate {
    private var warned = false

    /** True when another app's VPN is up, [profile] (if given) is not ours to resume, and no warning was shown yet. */
    fun shouldWarn(ctx: Context, profile: VpnProfile?): Boolean =
        !warned && profile == null && VpnSystemState.isForeignVpnActive(ctx)

    fun warn(activity: Activity) {
        warned = true
        MaterialAlertDialogBuilder(activity)
            .setTitle(tr("VPN دیگری فعال است", "Another VPN is active"))
            .setMessage(tr("برای دریافت سرورها، VPN دیگر را خاموش کنید.", "Turn the other VPN off to load your servers."))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
