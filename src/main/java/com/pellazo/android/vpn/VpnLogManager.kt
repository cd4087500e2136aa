package com.pellazo.android.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** App-wide log of VPN and panel events, kept in memory and in a file so the logs sheet can show and copy it. */
object VpnLogManager {
    private const val MAX_LINES = 500
    private val lines = ArrayDeque<String>()
    private var file: File? = null

    fun init(ctx: Context) {
        val f = File(ctx.filesDir, "vpn.log")
        file = f
        synchronized(lines) {
            lines.clear()
            if (f.exists()) f.readLines().takeLast(MAX_LINES).forEach { lines.addLast(it) }
        }
    }

    fun log(tag: String, msg: String) {
        Log.i(tag, msg)
        val line = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " [$tag] $msg"
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        runCatching { file?.appendText(line + "\n") }
    }

    fun getAllLogsText(): String = synchronized(lines) { lines.joinToString("\n") }

    fun clear() {
        synchronized(lines) { lines.clear() }
        runCatching { file?.writeText("") }
    }
}
