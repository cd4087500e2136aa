/*
 * Talks to the panel's app API: logging in, refreshing and recovering sessions, reading the user
 * and their services, emergency and location actions, and listing public IKEv2 and SSTP servers.
 * Account calls go through three blocking helpers, and the public suspend functions run them on
 * Dispatchers.IO: executePost and executeGet return parsed JSON, while executeAuthorized returns
 * the raw body. While this app's VPN is up, direct() rebuilds the client so its sockets and DNS
 * use a non-VPN network. Tokens live in mutable fields shared by all threads. On a 401,
 * recoverSession takes a lock, then reuses a newer token, refreshes, or logs in again with saved
 * credentials, and the request is retried once.
 */
package com.pellazo.android.portal

import android.content.SharedPreferences
import android.os.Build
import com.pellazo.android.tr
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnSystemState
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Single shared client: the constructor is private and the companion holds the only instance, so
 * the token fields, caches and callbacks are process-wide. baseUrl is replaced by
 * PanelEndpoints.current() whenever appContext is set to a non-null context.
 */
class PortalApiClient private constructor(var baseUrl: String = "https://panel.example") {

    companion object {
        /**
         * Created when the companion is first touched, so every caller sees the same tokens and
         * caches.
         */
        val instance = PortalApiClient()

        @JvmName("sharedInstance") fun getInstance() = instance
    }

    /**
     * Default client for every call except change-location. It allows 6 s to connect and 15 s for
     * the whole call, and applies PanelEndpoints.failover to each request. Request helpers wrap it
     * with direct() before use.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(6, TimeUnit.SECONDS)
        .addInterceptor(PanelEndpoints.failover)
        .build()

    /** Used for change-location calls, which may take longer than [http]'s
     * 15s call timeout. Shares [http]'s connection pool. */
    private val slowHttp: OkHttpClient = http.newBuilder()
        .callTimeout(70, TimeUnit.SECONDS)
        .readTimeout(70, TimeUnit.SECONDS)
        .build()

    /** App version reported in the device info. */
    var appVersion: String = "1.0.0"

    /**
     * Time of the last clearServerCache. Starting at zero makes the first getPublicIkev2Servers
     * call count as expired, so it clears the caches.
     */
    @Volatile private var publicCacheAt: Long = 0L
    /**
     * Ten minutes, 10 × 60 000 = 600 000 ms, measured from publicCacheAt before the public server
     * caches are dropped.
     */
    private val PUBLIC_CACHE_MS = 10 * 60_000L

    /**
     * Runs once per process unless force is set. The flag is set before the thread starts, so a
     * refresh that fails is not repeated until a forced call. executePost forces it after every
     * successful token refresh; other successful calls only trigger the first run. The thread uses
     * direct(http) as it stands when the call is made.
     */
    private fun refreshEndpoints(force: Boolean = false) {
        if (endpointsFetched && !force) return
        endpointsFetched = true
        Thread { PanelEndpoints.refresh(direct(http)) }.start()
    }

    // Session tokens
    var accessToken: String? = null
    /**
     * Read by refreshSession and trySilentRefresh. recoverSession skips the refresh step when it
     * is null or blank.
     */
    var refreshToken: String? = null

    /** Called when the session can't be recovered. */
    var onSessionExpired: (() -> Unit)? = null

    /** Called whenever new tokens are received. */
    var onTokensUpdated: ((accessToken: String?, refreshToken: String?) -> Unit)? = null

    /** Provides saved credentials (identifier, password) for silent re-login. */
    var credentialsProvider: (() -> Pair<String, String>?)? = null

    /**
     * While our VPN is active, routes [base] over the first non-VPN network
     * with internet capability, so panel traffic bypasses the tunnel.
     */
    private fun direct(base: OkHttpClient): OkHttpClient {
        // Without a context, or while this app's VPN is not active, the base client is returned
        // unchanged.
        val ctx = appContext
        if (ctx == null || !VpnSystemState.isOurVpnActive(ctx)) return base

        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java) ?: return base
        var nonVpnNetwork: android.net.Network? = null

        // Takes the first network, in cm.allNetworks order, that is not a VPN and has internet
        // capability. A network whose capabilities cannot be read is skipped.
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            if (!caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            ) {
                nonVpnNetwork = net
                break
            }
        }

        // When no such network exists, for example when only the tunnel is up, traffic keeps the
        // base client's default routing.
        val network = nonVpnNetwork ?: return base

        // newBuilder keeps the base client's timeouts, interceptors and connection pool. The
        // socket factory binds connections to the chosen network, and the Dns resolves names
        // through that same network, so neither the lookup nor the connection enters the tunnel. A
        // new client is built on every call.
        return base.newBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    network.getAllByName(hostname).toList()
            })
            .build()
    }

    /**
     * A non-null context initialises PanelEndpoints before current() is read into baseUrl;
     * PanelLinks.refresh then uses that new baseUrl. Setting null only clears the field and leaves
     * baseUrl unchanged.
     */
    var appContext: android.content.Context? = null
        set(value) {
            field = value
            if (value != null) {
                PanelEndpoints.init(value)
                baseUrl = PanelEndpoints.current()
                PanelLinks.init(value)
                PanelLinks.refresh(direct(http), baseUrl)
            }
        }

    /**
     * Holds last_device_id for executeLogin. While it is null, no device slot is reused or
     * remembered.
     */
    var deviceIdStore: SharedPreferences? = null

    /** Per-install identity sent to the panel: ANDROID_ID prefixed with `a-`
     * when usable, otherwise a random UUID kept in private preferences. */
    private fun installId(): String? {
        // Without a context no id is produced, and getDeviceInfo omits installId.
        val ctx = appContext ?: return null
        // An exception while reading ANDROID_ID counts as no value and falls through to the stored
        // UUID.
        val secure = runCatching {
            android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID,
            )
        }.getOrNull()
        // ANDROID_ID value that is never accepted as an identity.
        val knownBad = setOf("9774d56d682e549c")
        // ANDROID_ID is accepted only when it is non-blank, outside the excluded set and at least
        // 8 characters long. A 16-character id abcdef0123456789 becomes a-abcdef0123456789, while
        // a 6-character one falls back to the UUID.
        if (!secure.isNullOrBlank() && secure !in knownBad && secure.length >= 8) {
            return "a-$secure"
        }
        val prefs = ctx.getSharedPreferences("device_identity", android.content.Context.MODE_PRIVATE)
        // The first fallback call generates a UUID and saves it with apply, which writes
        // asynchronously. Later calls return the stored value, so the id stays the same across
        // calls.
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    /**
     * Sent as the device object with login and refresh requests. name joins Build.MANUFACTURER and
     * Build.MODEL with a space.
     */
    internal fun getDeviceInfo(): org.json.JSONObject {
        return org.json.JSONObject()
            .put("name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("platform", "android")
            .put("appVersion", appVersion)
            .also { di -> installId()?.let { di.put("installId", it) } }
    }

    /** Logs in, first trying to take over the last known device slot; the
     * returned device id is remembered for the next login. */
    private fun executeLogin(payload: org.json.JSONObject, canRetryAuth: Boolean = true): org.json.JSONObject {
        // The remembered slot is tried only when the caller did not pass replaceDeviceId and a
        // slot was stored earlier.
        val cachedId = deviceIdStore?.getString("last_device_id", null)
        val res = if (!payload.has("replaceDeviceId") && !cachedId.isNullOrEmpty()) {
            try {
                // Copies the payload through its JSON text, so the fallback below still sends the
                // original without replaceDeviceId.
                val customPayload = org.json.JSONObject(payload.toString()).put("replaceDeviceId", cachedId)
                executePost("$baseUrl/api/app/login", customPayload, canRetryAuth)
            } catch (e: PortalApiException) {
                // A DEVICE_LIMIT error goes to the caller unchanged. Any other API error gets one
                // plain login without the slot. Network and parse exceptions are not caught here.
                if (e.errorType == "DEVICE_LIMIT") {
                    throw e
                }
                executePost("$baseUrl/api/app/login", payload, canRetryAuth)
            }
        } else {
            executePost("$baseUrl/api/app/login", payload, canRetryAuth)
        }
        
        // After a successful login, a non-blank device.id replaces the stored slot. A reply
        // without device keeps the old value, and optString's empty string for a missing id is
        // skipped.
        res.optJSONObject("device")?.let { dev ->
            val newId = dev.optString("id")
            if (!newId.isNullOrBlank()) {
                deviceIdStore?.edit()?.putString("last_device_id", newId)?.apply()
            }
        }
        return res
    }

    /** POST /api/app/login — mode = "customer" */
    suspend fun loginCustomer(identifier: String, pass: String, replaceDeviceId: String? = null): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // executePost stores any tokens in the reply, and executeLogin stores the device id.
            val payload = JSONObject()
                .put("mode", "customer")
                .put("identifier", identifier)
                .put("password", pass)
                .put("device", getDeviceInfo())
            // An explicit replaceDeviceId turns off the automatic attempt with the stored slot;
            // loginRadius follows the same rule.
            if (replaceDeviceId != null) payload.put("replaceDeviceId", replaceDeviceId)
            executeLogin(payload)
        }

    /** POST /api/app/login — mode = "radius" */
    suspend fun loginRadius(username: String, pass: String, replaceDeviceId: String? = null): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            val payload = JSONObject()
                .put("mode", "radius")
                .put("username", username)
                .put("password", pass)
                .put("device", getDeviceInfo())
            if (replaceDeviceId != null) payload.put("replaceDeviceId", replaceDeviceId)
            executeLogin(payload)
        }

    /** POST /api/app/refresh */
    suspend fun refreshSession(): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // Fails before any network call when no refresh token is held.
            val rt = refreshToken ?: throw PortalApiException(
                "NO_TOKEN",
                tr("توکن رفرش وجود ندارد", "No refresh token")
            )
            val payload = org.json.JSONObject()
                .put("refreshToken", rt)
                .put("device", getDeviceInfo())
            // The request carries the current access token, if any. executePost stores and
            // announces new tokens, and forces the endpoint refresh because the URL ends with
            // /refresh. A 401 here is not recovered, because refresh URLs are excluded from
            // recovery.
            executePost("$baseUrl/api/app/refresh", payload)
        }

    /** GET /api/app/me */
    suspend fun getMe(): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            executeGet("$baseUrl/api/app/me")
        }

    /** GET /api/app/services */
    suspend fun getServices(): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // Services are polled often, so the panel links are refreshed along with them.
            PanelLinks.refresh(direct(http), baseUrl)
            executeGet("$baseUrl/api/app/services")
        }

    /** GET /api/app/services/{id}/connection */
    suspend fun getServiceConnection(serviceId: String): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            executeGet("$baseUrl/api/app/services/$serviceId/connection")
        }

    /** GET /api/app/messages */
    suspend fun getMessages(): org.json.JSONObject =
        withContext(Dispatchers.IO) { executeGet("$baseUrl/api/app/messages") }

    /** GET /api/app/services/{id}/emergency/preview */
    suspend fun getEmergencyPreview(serviceId: String): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // executeAuthorized returns the raw body, which is parsed here. A success body that is
            // not a JSON object makes the JSONObject constructor throw. The id is escaped with
            // Uri.encode.
            org.json.JSONObject(
                executeAuthorized(
                    "GET",
                    "$baseUrl/api/app/services/${android.net.Uri.encode(serviceId)}/emergency/preview",
                )
            )
        }

    /** POST /api/app/services/{id}/emergency */
    suspend fun claimEmergency(serviceId: String): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // The request sends an explicit empty JSON object as its body.
            val body = "{}".toRequestBody("application/json; charset=utf-8".toMediaType())
            org.json.JSONObject(
                executeAuthorized(
                    "POST",
                    "$baseUrl/api/app/services/${android.net.Uri.encode(serviceId)}/emergency",
                    body,
                )
            )
        }

    /**
     * publicIkev2Cache holds the built IKEv2 list; publicProfilesCache holds the raw profiles,
     * which the SSTP list also reads.
     */
    @Volatile private var publicIkev2Cache: List<Triple<String, String, String?>>? = null
    @Volatile private var publicProfilesCache: org.json.JSONArray? = null
    /**
     * Read and set by refreshEndpoints from request threads.
     */
    @Volatile private var endpointsFetched = false

    /**
     * Drops both caches and restarts the ten-minute window from now, so a manual call also
     * postpones the next automatic clear.
     */
    fun clearServerCache() {
        publicIkev2Cache = null
        publicProfilesCache = null
        publicCacheAt = System.currentTimeMillis()
    }

    /**
     * Fetched without a token through http, not through direct(). The status code is not checked:
     * any body that parses to an object with a profiles array is used. A network error or a
     * non-JSON body is logged and yields null. Null is never cached, so the next call fetches
     * again.
     */
    private fun publicProfiles(): org.json.JSONArray? = publicProfilesCache ?: runCatching {
        http.newCall(Request.Builder().url("$baseUrl/api/connection-info/public").build())
            .execute().use { resp ->
                org.json.JSONObject(resp.body?.string() ?: "{}").optJSONArray("profiles")
            }
        }.onFailure { e ->
            VpnLogManager.log("API", "connection-info/public failed: ${e.message}")
        }.getOrNull()?.also { publicProfilesCache = it }

    /**
     * Public IKEv2 servers (label, host, PEM cert) from /api/connection-info/public.
     * Keeps profiles with format "sswan" and downloads each .sswan file for its
     * address and certificate.
     */
    suspend fun getPublicIkev2Servers(): List<Triple<String, String, String?>> =
        withContext(Dispatchers.IO) {
            // The expiry check exists only here; the SSTP list reads the profiles without it.
            if (System.currentTimeMillis() - publicCacheAt > PUBLIC_CACHE_MS) clearServerCache()
            publicIkev2Cache ?: runCatching {
            // Missing profiles give an empty list that is not cached, so the next call fetches
            // again.
            val profiles = publicProfiles() ?: return@withContext emptyList()
            val out = ArrayList<Triple<String, String, String?>>()
            for (i in 0 until profiles.length()) {
                val p = profiles.optJSONObject(i) ?: continue
                // A profile passes only if its protocol is ikev2 and its format is sswan. Its url
                // must start with http, which also covers https.
                if (p.optString("protocol") != "ikev2" || p.optString("format") != "sswan") continue
                val url = p.optString("url"); if (!url.startsWith("http")) continue
                // Each profile needs its own download. An exception in any one of them ends
                // runCatching, so the whole result becomes an empty list and nothing is cached.
                val sw = http.newCall(Request.Builder().url(url).build()).execute()
                    .use { JSONObject(it.body?.string() ?: "{}") }  // remote:{addr,cert}
                val remote = sw.optJSONObject("remote") ?: continue
                val host = remote.optString("addr"); if (host.isBlank()) continue
                // Alpha — primary becomes Alpha, and Beta - IKEv2 becomes Beta. A blank result
                // becomes IKEv2.
                val name = p.optString("label").substringBefore(" — ").substringBefore(" - IKEv2")
                    .trim().ifBlank { "IKEv2" }
                // Whitespace is removed before the length check. More than 100 characters are
                // wrapped as PEM in 64-character lines, so 1300 characters give 20 full lines and
                // one line of 20. A shorter or missing cert gives null.
                val b64 = remote.optString("cert").replace(Regex("\\s"), "")
                val pem = if (b64.length > 100) "-----BEGIN CERTIFICATE-----\n" +
                    b64.chunked(64).joinToString("\n") + "\n-----END CERTIFICATE-----\n" else null
                out.add(Triple(name, host, pem))
            }
            // When hosts repeat, the first entry in profile order is kept.
            out.distinctBy { it.second }
            }.onFailure { e ->
                VpnLogManager.log("API", "connection-info/public failed: ${e.message}")
            }.getOrNull()?.also {
                // Only a successful lookup is cached.
                publicIkev2Cache = it
            } ?: emptyList()
        }

    /**
     * Public SSTP servers (label, host, port) from the same public
     * connection-info profiles; the port defaults to 443.
     */
    suspend fun getPublicSstpServers(): List<Triple<String, String, Int>> =
        withContext(Dispatchers.IO) {
            // Profiles are fetched again only when none are cached. The cache is cleared by
            // clearServerCache, called directly or by the expiry check in getPublicIkev2Servers.
            val profiles = publicProfiles() ?: return@withContext emptyList()
            val out = ArrayList<Triple<String, String, Int>>()
            for (i in 0 until profiles.length()) {
                val p = profiles.optJSONObject(i) ?: continue
                if (p.optString("protocol") != "sstp") continue
                val hostPort = p.optString("url").removePrefix("sstp://").removePrefix("https://")
                    .substringBefore('/').trim()
                if (hostPort.isBlank()) continue
                // With no colon, the whole string is the host. A missing or non-numeric port falls
                // back to 443, so h:abc gives host h and port 443.
                val host = hostPort.substringBeforeLast(':', hostPort)
                val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: 443
                out.add(Triple(p.optString("label").ifBlank { "SSTP" }, host, port))
            }
            // Entries are unique by host and port together, so one host listed on two ports
            // appears twice.
            out.distinctBy { it.second to it.third }
        }

    /** POST /api/app/services/{id}/location  { locationId } */
    suspend fun changeServiceLocation(serviceId: String, locationId: String): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // The /location suffix makes executePost use slowHttp, which allows up to 70 s.
            executePost(
                "$baseUrl/api/app/services/$serviceId/location",
                JSONObject().put("locationId", locationId),
            )
        }

    /** POST /api/app/logout */
    suspend fun logout(): org.json.JSONObject =
        withContext(Dispatchers.IO) {
            // Sends an empty object. This method does not clear the stored tokens.
            executePost("$baseUrl/api/app/logout", org.json.JSONObject())
        }

    /**
     * Blocking POST that returns the parsed body; the public callers run it on Dispatchers.IO.
     */
    private fun executePost(
        url: String,
        payload: org.json.JSONObject,
        canRetryAuth: Boolean = true,
    ): org.json.JSONObject {
        VpnLogManager.log("API", "POST $url")
        val bodyStr = payload.toString()
        val requestBody = bodyStr.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url(url)
            .post(requestBody)
        
        // Login and refresh can run without a token, so the header is optional here, unlike in
        // executeGet.
        accessToken?.let {
            req.header("Authorization", "Bearer $it")
        }

        // Change-location calls use the client with the longer timeout.
        val client = if (url.endsWith("/location")) slowHttp else http
        // The token that was sent is kept, so recoverSession can tell whether another thread has
        // replaced it since.
        val token = accessToken
        return direct(client).newCall(req.build()).execute().use { resp ->
            val txt = resp.body?.bytes()?.toString(Charsets.UTF_8) ?: ""
            // A body that is not a JSON object becomes an empty object, so errors fall back to
            // ERROR_<code> and the default message.
            val json = if (txt.trimStart().startsWith("{")) org.json.JSONObject(txt) else org.json.JSONObject()

            if (!resp.isSuccessful) {
                val err = json.optString("error", "ERROR_${resp.code}")
                val msg = json.optString("message", tr("خطا در برقراری ارتباط", "Connection error"))
                VpnLogManager.log("API", "HTTP ${resp.code} Error: $err - $msg")

                // 401s from login and refresh are not recovered, because recovery calls those
                // endpoints itself. The single retry passes canRetryAuth = false, so a second 401
                // cannot loop.
                if (resp.code == 401 && canRetryAuth && !url.endsWith("/login") && !url.endsWith("/refresh")) {
                    VpnLogManager.log("API", "HTTP 401 on POST. Attempting silent recovery...")
                    if (recoverSession(token)) {
                        // Returns from executePost itself through the inline use block, which
                        // closes this response first.
                        return executePost(url, payload, canRetryAuth = false)
                    } else {
                        // When recovery fails, listeners are told, and the original error is still
                        // thrown below.
                        onSessionExpired?.invoke()
                    }
                }

                throw PortalApiException(err, msg, json.optJSONObject("details"))
            }
            VpnLogManager.log("API", "POST $url Success (200)")
            // Any successful POST starts the first endpoint refresh; a successful refresh call
            // forces another one.
            refreshEndpoints(url.endsWith("/refresh"))

            // Store any tokens returned and notify listeners
            var tokensChanged = false
            // Blank or missing tokens never overwrite stored ones, and the listener fires once if
            // either token changed.
            if (json.has("accessToken")) {
                val newAt = json.optString("accessToken")
                if (newAt.isNotBlank()) {
                    accessToken = newAt
                    tokensChanged = true
                }
            }
            if (json.has("refreshToken")) {
                val newRt = json.optString("refreshToken")
                if (newRt.isNotBlank()) {
                    refreshToken = newRt
                    tokensChanged = true
                }
            }
            if (tokensChanged) {
                onTokensUpdated?.invoke(accessToken, refreshToken)
            }

            json
        }
    }

    /* Performs an authorized request and returns the raw response body;
     * each caller parses it itself. */
    internal fun executeAuthorized(
        method: String,
        url: String,
        body: okhttp3.RequestBody? = null,
        canRetryAuth: Boolean = true,
        quietSession: Boolean = false,
    ): String {
        // On success the body text is returned as is: no tokens are read from it and
        // refreshEndpoints is not started.
        VpnLogManager.log("API", "$method $url")
        // With no token, a silent re-login is tried first. quietSession keeps onSessionExpired
        // from firing, both here and after a failed 401 recovery.
        if (accessToken.isNullOrBlank() && canRetryAuth && !trySilentReLogin()) {
            if (!quietSession) onSessionExpired?.invoke()
            throw PortalApiException(
                "UNAUTHORIZED",
                tr("ابتدا وارد حساب کاربری شوید", "Please log in first")
            )
        }
        // The token can still be null here when canRetryAuth is false and none was held.
        val current = accessToken ?: throw PortalApiException(
            "UNAUTHORIZED",
            tr("ابتدا وارد حساب کاربری شوید", "Please log in first")
        )
        // OkHttp rejects a null body for methods such as POST, so non-GET calls without a body get
        // an empty one with no content type.
        val req = Request.Builder().url(url).header("Authorization", "Bearer $current")
            .method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody(null))
            .build()
        return direct(http).newCall(req).execute().use { resp ->
            val txt = resp.body?.string() ?: ""
            if (resp.isSuccessful) return@use txt
            val json = if (txt.trimStart().startsWith("{")) org.json.JSONObject(txt) else org.json.JSONObject()
            val err = json.optString("error", "ERROR_${resp.code}")
            VpnLogManager.log("API", "HTTP ${resp.code} Error: $err")
            // Unlike executePost, no URL is excluded from recovery. The exception below also
            // carries the HTTP status code.
            if (resp.code == 401 && canRetryAuth) {
                if (recoverSession(current)) {
                    return executeAuthorized(method, url, body, canRetryAuth = false, quietSession = quietSession)
                }
                if (!quietSession) onSessionExpired?.invoke()
            }
            throw PortalApiException(err, json.optString("message", tr("خطا در برقراری ارتباط", "Connection error")),
                json.optJSONObject("details"), resp.code)
        }
    }


    private fun executeGet(url: String, canRetryAuth: Boolean = true): org.json.JSONObject {
        VpnLogManager.log("API", "GET $url")
        // Same pre-check as executeAuthorized, except that onSessionExpired always fires when no
        // session can be obtained.
        if (accessToken.isNullOrBlank() && canRetryAuth && !trySilentReLogin()) {
            onSessionExpired?.invoke()
            throw PortalApiException(
                "UNAUTHORIZED",
                tr("ابتدا وارد حساب کاربری شوید", "Please log in first")
            )
        }

        val req = Request.Builder()
            .url(url)

        // This check fails only when canRetryAuth is false and no token is held.
        accessToken?.let {
            req.header("Authorization", "Bearer $it")
        } ?: throw PortalApiException(
            "UNAUTHORIZED", 
            tr("ابتدا وارد حساب کاربری شوید", "Please log in first")
        )

        val token = accessToken
        return direct(http).newCall(req.build()).execute().use { resp ->
            val txt = resp.body?.bytes()?.toString(Charsets.UTF_8) ?: ""
            val json = if (txt.trimStart().startsWith("{")) org.json.JSONObject(txt) else org.json.JSONObject()

            if (!resp.isSuccessful) {
                val err = json.optString("error", "ERROR_${resp.code}")
                val msg = json.optString("message", tr("خطا در برقراری ارتباط", "Connection error"))
                VpnLogManager.log("API", "HTTP ${resp.code} Error: $err - $msg")

                // A GET 401 is recovered at most once; the retry passes canRetryAuth = false, so
                // it cannot recurse.
                if (resp.code == 401 && canRetryAuth) {
                    VpnLogManager.log("API", "HTTP 401 on GET. Attempting silent recovery...")
                    if (recoverSession(token)) {
                        return executeGet(url, canRetryAuth = false)
                    } else {
                        onSessionExpired?.invoke()
                    }
                }

                throw PortalApiException(err, msg, json.optJSONObject("details"))
            }
            VpnLogManager.log("API", "GET $url Success (200) - Length: ${txt.length}")
            // Not forced: starts the endpoint refresh only if none has run yet.
            refreshEndpoints()
            json
        }
    }

    /**
     * Serialises recovery, so concurrent 401s run at most one refresh or re-login at a time.
     */
    private val recoveryLock = Any()

    /**
     * Order: reuse a token another thread obtained; otherwise refresh, if a refresh token exists;
     * otherwise log in again with saved credentials. A true result tells the caller to retry once.
     */
    private fun recoverSession(failedToken: String?): Boolean = synchronized(recoveryLock) {
        // If another thread has already successfully refreshed the token while we were waiting, use it.
        if (!accessToken.isNullOrBlank() && accessToken != failedToken) {
            // Two requests fail with token A; the first refreshes to B, and the second, finding B
            // ≠ A, retries without another network call.
            return true
        }
        val waited = !refreshToken.isNullOrBlank() && trySilentRefresh()
        if (waited) return true
        return trySilentReLogin()
    }

    /** Silently tries to refresh auth tokens using the refreshToken. Returns true if tokens were renewed. */
    private fun trySilentRefresh(): Boolean {
        // Any failure, including an HTTP error from the refresh endpoint, returns false, so
        // recovery can fall back to re-login.
        val rt = refreshToken ?: return false
        return try {
            val payload = org.json.JSONObject()
                .put("refreshToken", rt)
                .put("device", getDeviceInfo())
            // canRetryAuth = false keeps a refresh 401 from starting another recovery while the
            // lock is held.
            val resObj = executePost("$baseUrl/api/app/refresh", payload, canRetryAuth = false)
            val newAt = resObj.optString("accessToken")
            val newRt = resObj.optString("refreshToken")
            // Success needs a non-blank access token. The refresh token is replaced only if the
            // reply contains a new one.
            if (newAt.isNotBlank()) {
                accessToken = newAt
                if (newRt.isNotBlank()) refreshToken = newRt
                onTokensUpdated?.invoke(accessToken, refreshToken)
                VpnLogManager.log("API", "Silent refresh succeeded and tokens updated.")
                true
            } else false
        } catch (e: Exception) {
            VpnLogManager.log("API", "Silent refresh failed: ${e.message}")
            false
        }
    }

    /** Silently tries to log in again using saved credentials. Returns true if a new session is obtained. */
    private fun trySilentReLogin(): Boolean {
        // Without a provider, or with no saved pair, nothing is attempted.
        val creds = credentialsProvider?.invoke() ?: return false
        val (username, password) = creds
        if (username.isBlank() || password.isBlank()) return false

        VpnLogManager.log("API", "Attempting silent re-login with saved credentials for user: $username")
        return try {
            val loginPayload = org.json.JSONObject()
                .put("mode", "customer")
                .put("identifier", username)
                .put("password", password)
                .put("device", getDeviceInfo())

            // Customer mode is tried first. Any other API error leads to a radius login with the
            // same pair, sent as username instead of identifier.
            val resObj = try {
                executeLogin(loginPayload, canRetryAuth = false)
            } catch (ce: PortalApiException) {
                // Rethrown to the outer catch, so a device limit ends re-login with false and no
                // radius attempt.
                if (ce.errorType == "DEVICE_LIMIT") {
                    throw ce
                }
                // Customer login failed, try RADIUS fallback
                val fallbackPayload = org.json.JSONObject()
                    .put("mode", "radius")
                    .put("username", username)
                    .put("password", password)
                    .put("device", getDeviceInfo())
                // executeLogin reuses the stored device slot in both modes, and its executePost
                // stores any tokens before they are checked here.
                executeLogin(fallbackPayload, canRetryAuth = false)
            }

            // A missing key yields the empty default, so a reply without an access token counts as
            // failure.
            val newAt = resObj.optString("accessToken", "")
            val newRt = resObj.optString("refreshToken", "")
            if (newAt.isNotBlank()) {
                accessToken = newAt
                if (newRt.isNotBlank()) refreshToken = newRt
                onTokensUpdated?.invoke(accessToken, refreshToken)
                VpnLogManager.log("API", "Silent re-login succeeded and tokens restored!")
                true
            } else false
        } catch (e: Exception) {
            VpnLogManager.log("API", "Silent re-login failed: ${e.message}")
            false
        }
    }
}
