/*
 * Runs one looping coroutine that wakes every minute and logs when no non-VPN network with
 * internet remains; stop cancels it.
 */
package com.pellazo.android.vpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** While a tunnel is up, logs every minute whether the network under it still carries traffic. */
object ConnectionHealth {
    private var job: Job? = null

    fun start(ctx: Context, profile: VpnProfile) {
        // Stopping first keeps at most one loop running, and the first check comes only after a
        // full minute.
        stop()
        // Holding the application context keeps the endless loop from pinning an activity.
        val app = ctx.applicationContext
        job = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            while (true) {
                delay(60_000L)
                if (!VpnSystemState.hasUnderlyingNetwork(app)) VpnLogManager.log("Health", "${profile.name}: no network under the tunnel")
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
