package com.pellazo.android.portal

import android.content.Context
import android.content.SharedPreferences
import com.pellazo.android.vpn.VpnLogManager
import java.io.IOException
import java.time.Instant
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Runtime discovery of the panel's home domain.
 * Lists come from the build fallbacks, a refreshed signed manifest, and signed
 * mirror blobs; the origin that last answered becomes "last good".
 */
object PanelEndpoints {
    @Volatile private var lastMirror: Long = 0L
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences("panel_endpoints", Context.MODE_PRIVATE)
    }

    private fun norm(u: String) = u.trim().trimEnd(*charArrayOf())
    private val buildDomains: List<String> by lazy {
        (listOf("https://storefront.example") + "".split(','))
            .map { norm(it) }.filter { it.startsWith("https://") }.distinct()
    }

    private fun stored(): List<String> {
        val raw = prefs?.getString("domains", null) ?: return emptyList()
        return raw.split('\n').map { norm(it) }.filter { it.startsWith("https://") }
    }

    fun candidates(): List<String> =
        (listOfNotNull(prefs?.getString("last_good", null)?.let { norm(it) }) + stored() + buildDomains).distinct()

    fun current(): String = candidates().firstOrNull() ?: norm("https://storefront.example")

    private fun markGood(base: String) {
        if (prefs?.getString("last_good", null) == base) return
        VpnLogManager.log("Endpoints", "panel domain now $base")
        prefs?.edit()?.putString("last_good", base)?.apply()
        PortalApiClient.getInstance().baseUrl = base
    }

    /** Interceptor: try the current host, then other panel domains on transport failure, then mirror lists. */
    val failover = Interceptor { chain ->
        val orig = chain.request()
        val origBase = baseOf(orig.url)
        val list = candidates()
        if (origBase !in list) return@Interceptor chain.proceed(orig)
        val order = listOf(origBase) + list.filter { it != origBase }
        var lastErr: IOException? = null
        for (base in order) {
            val attempt = if (base == origBase) orig else {
                val url = (base + orig.url.encodedPath + (orig.url.encodedQuery?.let { "?$it" } ?: "")).toHttpUrlOrNull()
                    ?: continue
                orig.newBuilder().url(url).build()
            }
            try {
                val resp = chain.proceed(attempt)
                markGood(base)
                return@Interceptor resp
            } catch (e: IOException) {
                lastErr = e
                if (chain.call().isCanceled()) throw e
                VpnLogManager.log("Endpoints", "$base failed: ${e.javaClass.simpleName} ${e.message}")
            }
        }
        if (fetchMirror()) {
            for (base in candidates().filter { it !in order }) {
                val url = (base + orig.url.encodedPath + (orig.url.encodedQuery?.let { "?$it" } ?: "")).toHttpUrlOrNull() ?: continue
                try {
                    val resp = chain.proceed(orig.newBuilder().url(url).build())
                    markGood(base)
                    return@Interceptor resp
                } catch (e: IOException) {
                    lastErr = e
                    if (chain.call().isCanceled()) throw e
                    VpnLogManager.log("Endpoints", "$base failed: ${e.javaClass.simpleName} ${e.message}")
                }
            }
        }
        throw lastErr ?: IOException("no panel domain")
    }

    private fun baseOf(url: HttpUrl) =
        norm(url.scheme + "://" + url.host + if (url.port != 443) ":${url.port}" else "")

    // --- mirrors ---
    private val mirrors: List<String> by lazy {
        "".split(',').map { it.trim() }.filter { it.startsWith("https://") || it.startsWith("http://") }
    }
    private val mirrorHttp by lazy { OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).connectTimeout(6, TimeUnit.SECONDS).build() }

    private fun fetchMirror(): Boolean {
        synchronized(this) {
            if (mirrors.isEmpty() || "".isBlank()) return false
            val now = System.currentTimeMillis()
            if (now - lastMirror < 60_000) return false
            lastMirror = now
            for (url in mirrors) {
                val body = runCatching { mirrorHttp.newCall(Request.Builder().url(url).build()).execute()
                    .use { if (it.isSuccessful) it.body?.string() else null } }.getOrNull() ?: continue
                if (accept(unwrap(body), "mirror")) return true
            }
            return false
        }
    }

    /** Blob may be raw signed JSON or a quoted string literal with doubled quotes. */
    private fun unwrap(body: String): String {
        val t = body.trim()
        if (!t.startsWith('"')) return t.substringBefore('\n').trimEnd('\r', ',')
        val out = StringBuilder()
        var i = 1
        while (i < t.length) {
            val c = t[i]
            if (c == '"') { if (i + 1 < t.length && t[i + 1] == '"') { out.append('"'); i++ } else break }
            else out.append(c)
            i++
        }
        return out.toString()
    }

    /** Pulls the signed manifest from the current panel host. */
    fun refresh(http: OkHttpClient) {
        if ("".isBlank()) return
        runCatching {
            val body = http.newCall(Request.Builder().url(current() + "/api/public/endpoints").build()).execute()
                .use { if (it.isSuccessful) it.body?.string() else null } ?: return
            accept(body, "panel")
        }.onFailure { VpnLogManager.log("Endpoints", "refresh failed: ${it.message}") }
    }

    private fun accept(body: String, from: String): Boolean = runCatching {
        val env = JSONObject(body)
        val payload = env.getString("payload")
        if (!verify("", payload, env.getString("signature"))) {
            VpnLogManager.log("Endpoints", "$from: signature check failed; list ignored")
            return false
        }
        val ep = JSONObject(payload)
        if (ep.optInt("") != 1) return false
        val issuedAt = Instant.parse(ep.getString("issuedAt"))
        val prev = prefs?.getString("issued_at", null)?.let { runCatching { Instant.parse(it) }.getOrNull() }
        if (from == "mirror") {
            // Mirror lists are only checked for age; other sources must be newer than the stored list.
            if (issuedAt.isBefore(Instant.now().minusSeconds(180L * 24 * 3600))) return false
        } else if (prev != null && !issuedAt.isAfter(prev)) return false
        val arr = ep.optJSONArray("domains")
        val list = (0 until (arr?.length() ?: 0)).map { norm(arr!!.getString(it)) }.filter { it.startsWith("https://") }
        prefs?.edit()?.putString("domains", list.joinToString("\n"))?.putString("issued_at", issuedAt.toString())?.commit()
        VpnLogManager.log("Endpoints", "$from: signed list accepted: ${list.size} domain(s)")
        true
    }.onFailure { VpnLogManager.log("Endpoints", "$from" + it.message) }.getOrDefault(false)

    private fun verify(keyB64: String, payload: String, sigB64: String): Boolean = runCatching {
        val key = Base64.getDecoder().decode(keyB64.trim())
        val sig = Base64.getDecoder().decode(sigB64.trim())
        if (key.size != 32 || sig.size != 64) return false
        val data = payload.toByteArray(Charsets.UTF_8)
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(key, 0))
        verifier.update(data, 0, data.size)
        verifier.verifySignature(sig)
    }.getOrDefault(false)
}
