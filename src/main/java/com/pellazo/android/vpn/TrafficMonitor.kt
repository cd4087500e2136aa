package com.pellazo.android.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Process

/**
 * Bookkeeping of the tunnel session: the protocol and start of the running session survive a
 * restart of the app, and the traffic history for the home graph comes from this app's byte
 * counters in [TrafficStats].
 */
object TrafficMonitor {
    private const val MAX_SAMPLES = 60
    private var prefs: SharedPreferences? = null
    private val up = ArrayDeque<Float>()
    private val down = ArrayDeque<Float>()
    private var lastTx = -1L
    private var lastRx = -1L

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("TrafficMonitor", Context.MODE_PRIVATE)
    }

    /** Starts a session for [protocol] unless one is already running for it. */
    fun onConnected(protocol: String) {
        val p = prefs ?: return
        if (p.getString("protocol", null) == protocol && p.getLong("started", 0L) > 0L) return
        p.edit().putString("protocol", protocol).putLong("started", System.currentTimeMillis()).apply()
        lastTx = -1L; lastRx = -1L
    }

    fun onDisconnected() = forgetSession()

    /** Drops the saved session and the graph's history. */
    fun forgetSession() {
        prefs?.edit()?.remove("protocol")?.remove("started")?.apply()
        up.clear(); down.clear()
        lastTx = -1L; lastRx = -1L
    }

    /** When the running session started (ms since the epoch), or 0 with none. */
    fun getSessionStart(): Long = prefs?.getLong("started", 0L) ?: 0L

    /** The protocol of the session that is still running, if any. */
    fun getSavedProtocol(): String? = prefs?.getString("protocol", null)

    /** Adds the bytes sent and received since the last call and returns the upload and download history. */
    fun history(): Pair<List<Float>, List<Float>> {
        val tx = TrafficStats.getUidTxBytes(Process.myUid())
        val rx = TrafficStats.getUidRxBytes(Process.myUid())
        if (lastTx >= 0 && tx >= lastTx && rx >= lastRx) {
            up.addLast((tx - lastTx).toFloat()); down.addLast((rx - lastRx).toFloat())
            while (up.size > MAX_SAMPLES) { up.removeFirst(); down.removeFirst() }
        }
        lastTx = tx; lastRx = rx
        return up.toList() to down.toList()
    }
}
