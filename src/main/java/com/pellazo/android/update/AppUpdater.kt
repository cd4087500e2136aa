/*
 * Makes one version check per process on a background thread, compares the panel's answer with
 * this package's versionName, and shows a long toast on the UI thread only when the panel's
 * version is higher.
 */
package com.pellazo.android.update

import android.app.Activity
import android.widget.Toast
import com.pellazo.android.tr
import com.pellazo.android.vpn.VpnLogManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Asks the panel once a run for the newest app version and tells the user when this one is older. */
object AppUpdater {
    @Volatile private var checked = false

    fun check(activity: Activity, baseUrl: String) {
        if (checked) return
        // The flag is set before any early return, so a missing version name or a failed request
        // also counts as the one check of this run.
        checked = true
        val current = runCatching { activity.packageManager.getPackageInfo(activity.packageName, 0).versionName }.getOrNull() ?: return
        Thread {
            val latest = runCatching {
                OkHttpClient().newCall(Request.Builder().url("$baseUrl/api/public/app-version").build()).execute().use {
                    if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()).optString("latest") else null
                }
            }.onFailure { VpnLogManager.log("Update", "check failed: ${it.message}") }.getOrNull()
            // A failed call, a non-success reply or a reply without "latest" all end here quietly.
            if (latest.isNullOrBlank() || !newer(latest, current)) return@Thread
            activity.runOnUiThread {
                Toast.makeText(activity, tr("نسخه جدید $latest در دسترس است", "Version $latest is available"), Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** "1.10.0" is newer than "1.9.2". */
    internal fun newer(a: String, b: String): Boolean {
        // Parts that are not numbers count as 0, and missing parts count as 0 too, so "1.2" and
        // "1.2.0" are equal and not newer.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
