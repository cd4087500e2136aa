package com.pellazo.android.portal

import android.content.Context
import android.net.Uri
import com.pellazo.android.R
import com.pellazo.android.vpn.VpnLogManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Contact links configurable in the admin panel (Telegram channel + support).
 * The panel's links are cached in preferences and published on init; the
 * bundled defaults are used until a refresh succeeds.
 */
object PanelLinks {
    private const val PREFS = "PanelLinks"
    private const val NETFAST_CHANNEL = "https://t.me/brand_channel"
    private const val NETFAST_SUPPORT = "https://t.me/brand_support"
    private const val NETFAST_PANEL = "https://panel.example"
    private const val NETFAST_RENEW_BOT = "https://t.me/brand_renew_bot"

    @Volatile
    private var context: Context? = null

    /**
     * Returns an empty string when the bundled link equals the matching NETFAST_ constant, so that
     * link counts as absent. Otherwise the bundled link is returned unchanged. With the values
     * shown, both calls below keep the default links.
     */
    private fun builtIn(avi: String, netfast: String): String = if (avi == netfast) "" else avi

    /**
     * Holds the bundled defaults until init calls publish, which replaces them with cached or
     * blanked values.
     */
    private val state = MutableStateFlow(
        BrandLinks(
            builtIn(avi = "https://t.me/default_channel", netfast = NETFAST_CHANNEL),
            builtIn(avi = "https://t.me/default_support", netfast = NETFAST_SUPPORT)
        )
    )

    val links: StateFlow<BrandLinks> get() = state

    fun renewLink(): String {
        // Before init, context is null, so hidden() is false and the link is not suppressed.
        if (hidden()) return ""
        // The bundled support link differs from NETFAST_RENEW_BOT, so it is returned as is. The
        // published support link is used only when builtIn yields blank.
        return builtIn(avi = "https://t.me/default_support", netfast = NETFAST_RENEW_BOT)
            .ifBlank { links.value.support }
    }

    private fun hidden(): Boolean =
        context?.resources?.getBoolean(R.bool.hide_contact_links) == true

    fun init(appContext: Context) {
        // refresh does nothing until this runs, because it returns early while context is null.
        context = appContext.applicationContext
        publish()
    }

    private fun publish() {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        // The hide flag takes precedence over cached links and blanks both of them.
        if (hidden()) {
            state.value = BrandLinks("", "")
            return
        }
        // A key that is missing, or that refresh removed, falls back to the bundled default.
        state.value = BrandLinks(
            prefs.getString("channel", null)
                ?: builtIn(avi = "https://t.me/default_channel", netfast = NETFAST_CHANNEL),
            prefs.getString("support", null)
                ?: builtIn(avi = "https://t.me/default_support", netfast = NETFAST_SUPPORT)
        )
    }

    /** Accepts only https links with a host and at most 300 characters. */
    private fun clean(value: String?): String? {
        val v = value?.trim().orEmpty()
        // The https check ignores case, and the 300-character limit applies after trimming.
        if (!v.startsWith("https://", ignoreCase = true) || v.length > 300) return null
        val host = Uri.parse(v).host ?: return null
        if (host.isBlank()) return null
        return v
    }

    private val running = AtomicBoolean(false)

    /** GET {baseUrl}/api/public/branding and cache the links. Fire-and-forget. */
    fun refresh(http: OkHttpClient, baseUrl: String) {
        if (context == null) return
        // A call made while a fetch is already running is dropped, not queued.
        if (!running.compareAndSet(false, true)) return
        Thread {
            try {
                val request = Request.Builder().url("$baseUrl/api/public/branding").build()
                http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@Thread
                    // Malformed JSON throws and is logged below. A missing key reads as "", which
                    // clean rejects, so the cached value is removed.
                    val json = JSONObject(response.body?.string().orEmpty())
                    val links = json.optJSONObject("links") ?: return@Thread
                    val prefs = context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return@Thread
                    // Both edits are committed in one batch. apply updates the in-memory
                    // preferences at once, so publish reads the new values.
                    prefs.edit().apply {
                        clean(links.optString("telegram")).also { v ->
                            if (v != null) putString("channel", v) else remove("channel")
                        }
                        clean(links.optString("support")).also { v ->
                            if (v != null) putString("support", v) else remove("support")
                        }
                    }.apply()
                    publish()
                }
            } catch (e: Exception) {
                VpnLogManager.log("API", "branding links failed: ${e.message}")
            } finally {
                // This runs on every exit path, so a later refresh can start.
                running.set(false)
            }
        }.start()
    }
}
