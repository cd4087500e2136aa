/*
 * Drives PortalApiClient against a MockWebServer on loopback. setUp points baseUrl at the server
 * and clears the tokens, callbacks, device-id store and server cache, so each test starts with no
 * session. The dispatcher records every request, then answers from routes keyed "METHOD path",
 * with 404 for any other key. Each test sets its routes, calls the client, and checks both the
 * client's fields or exception and the requests that sent() returns.
 */
package com.pellazo.android.portal

import android.content.Context
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PortalApiClientTest {
    private val server = MockWebServer()
    /**
     * Its fields are reset in setUp, so a token or callback set by one test does not reach the
     * next.
     */
    private val client = PortalApiClient.getInstance()
    /**
     * The dispatcher runs on the server's threads while assertions read from the test thread, so
     * every access is synchronized.
     */
    private val requests = mutableListOf<RecordedRequest>()
    /** Answers by "METHOD path"; a missing route is a 404. */
    private val routes = mutableMapOf<String, (RecordedRequest) -> MockResponse>()
    private lateinit var base: String

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is recorded before routing, so requests answered with 404 are
                // counted too.
                synchronized(requests) { requests.add(request) }
                return routes["${request.method} ${request.path}"]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the system choose a free port, which base then uses.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        client.baseUrl = base
        client.accessToken = null
        client.refreshToken = null
        client.credentialsProvider = null
        client.onSessionExpired = null
        client.deviceIdStore = null
        // Clears cached server lists so one test's public lists are not reused in another.
        client.clearServerCache()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The body is sent as given and need not be JSON, such as the HTML of the 502 answer.
     */
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    /**
     * Returns matching requests in arrival order, which the destructuring below relies on.
     */
    private fun sent(method: String, path: String) =
        synchronized(requests) { requests.filter { it.method == method && it.path == path } }

    /**
     * The "device" prefs serve as the client's deviceIdStore, where last_device_id is kept.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE)

    @Test
    fun customerLoginStoresTokensAndDeviceIdThenReusesTheSlot() = runBlocking {
        routes["POST /api/app/login"] = {
            json("""{"accessToken":"a1","refreshToken":"r1","device":{"id":"dev-7"}}""")
        }
        client.deviceIdStore = prefs()

        client.loginCustomer("ali@example.com", "pw")
        client.loginCustomer("ali@example.com", "pw")

        assertEquals("a1", client.accessToken)
        assertEquals("r1", client.refreshToken)
        assertEquals("dev-7", prefs().getString("last_device_id", null))
        // The first two logins are taken in order: the first has no stored device, and the second
        // reuses dev-7 from the first reply.
        val (first, second) = sent("POST", "/api/app/login").map { JSONObject(it.body.readUtf8()) }
        assertEquals("customer", first.getString("mode"))
        assertEquals("ali@example.com", first.getString("identifier"))
        assertFalse(first.has("replaceDeviceId"))
        assertEquals("dev-7", second.getString("replaceDeviceId"))
    }

    @Test
    fun storedSlotFallsBackToPlainLoginButDeviceLimitIsThrown() = runBlocking {
        // A stored device id makes the first attempt carry replaceDeviceId.
        prefs().edit().putString("last_device_id", "old-dev").commit()
        client.deviceIdStore = prefs()
        var limit = false
        routes["POST /api/app/login"] = { req ->
            when {
                limit -> json("""{"error":"DEVICE_LIMIT","message":"too many","details":{"devices":[]}}""", 403)
                // The 409 DEVICE_GONE answer to the replace attempt makes the client retry without
                // it, so the first login takes two requests and ends with a2.
                JSONObject(req.body.readUtf8()).has("replaceDeviceId") -> json("""{"error":"DEVICE_GONE"}""", 409)
                else -> json("""{"accessToken":"a2"}""")
            }
        }

        client.loginCustomer("u", "p")
        assertEquals("a2", client.accessToken)
        assertEquals(2, sent("POST", "/api/app/login").size)

        limit = true
        try {
            client.loginCustomer("u", "p")
            fail("DEVICE_LIMIT must reach the caller")
        } catch (e: PortalApiException) {
            assertEquals("DEVICE_LIMIT", e.errorType)
            assertTrue(e.details!!.has("devices"))
        }
        // Three requests in total means the DEVICE_LIMIT answer was thrown on its first request,
        // with no fallback retry.
        assertEquals(3, sent("POST", "/api/app/login").size)
    }

    @Test
    fun getWith401IsRecoveredByRefreshAndRetriedOnce() = runBlocking {
        client.accessToken = "old"
        client.refreshToken = "r-old"
        // Only the refreshed token "new" gets a 200, so success proves the retry used the new
        // token.
        routes["GET /api/app/me"] = { req ->
            if (req.getHeader("Authorization") == "Bearer new") json("""{"user":"ali"}""") else json("{}", 401)
        }
        routes["POST /api/app/refresh"] = { json("""{"accessToken":"new","refreshToken":"r-new"}""") }

        assertEquals("ali", client.getMe().getString("user"))
        assertEquals("new", client.accessToken)
        assertEquals("r-new", client.refreshToken)
        assertEquals("r-old", JSONObject(sent("POST", "/api/app/refresh").single().body.readUtf8()).getString("refreshToken"))
        // Two GETs, the 401 and the retry, and a single refresh.
        assertEquals(2, sent("GET", "/api/app/me").size)
    }

    @Test
    fun unrecoverable401EndsTheSessionWithTheServersError() = runBlocking {
        // refreshToken is still null from setUp, so no refresh is tried and the 401 ends the
        // session.
        client.accessToken = "old"
        var expired = 0
        client.onSessionExpired = { expired++ }
        routes["GET /api/app/me"] = { json("""{"error":"TOKEN_EXPIRED","message":"expired"}""", 401) }

        try {
            client.getMe()
            fail("expected PortalApiException")
        } catch (e: PortalApiException) {
            assertEquals("TOKEN_EXPIRED", e.errorType)
        }
        assertEquals(1, expired)
        // The 401 is not retried; the server's error code is carried by the exception.
        assertEquals(1, sent("GET", "/api/app/me").size)
        assertTrue(sent("POST", "/api/app/refresh").isEmpty())
    }

    @Test
    fun fourHundredBodyBecomesPortalApiException() = runBlocking {
        client.accessToken = "tok"
        routes["POST /api/app/services/s1/location"] = {
            json("""{"error":"LOCATION_COOLDOWN","message":"Wait a little","details":{"waitSeconds":30}}""", 429)
        }

        try {
            client.changeServiceLocation("s1", "de")
            fail("expected PortalApiException")
        } catch (e: PortalApiException) {
            assertEquals("LOCATION_COOLDOWN", e.errorType)
            assertEquals("Wait a little", e.message)
            assertEquals(30, e.details!!.getInt("waitSeconds"))
        }
    }

    @Test
    fun publicIkev2AndSstpServerLists() = runBlocking {
        // A failed fetch gives no servers and is not kept: the next call asks again.
        routes["GET /api/connection-info/public"] = { json("<html>Bad gateway</html>", 502) }
        // A 502 answer gives an empty list; the second count below shows it was not cached.
        assertTrue(client.getPublicIkev2Servers().isEmpty())
        // 160 characters, so the PEM has lines of 64, 64 and 32 characters between its markers.
        val cert = "QUJD".repeat(40)
        routes["GET /api/connection-info/public"] = {
            json(
                """{"profiles":[
                {"protocol":"ikev2","format":"sswan","label":"Alpha — primary","url":"$base/a.sswan"},
                {"protocol":"ikev2","format":"sswan","label":"Alpha again","url":"$base/a.sswan"},
                {"protocol":"ikev2","format":"mobileconfig","label":"Skip","url":"$base/b"},
                {"protocol":"sstp","label":"Beta","url":"sstp://beta.example:4443/x"},
                {"protocol":"sstp","label":"","url":"https://gamma.example"}]}"""
            )
        }
        routes["GET /a.sswan"] = { json("""{"remote":{"addr":"alpha.example","cert":"$cert"}}""") }

        val ikev2 = client.getPublicIkev2Servers()
        // Only one IKEv2 server remains: the mobileconfig profile is skipped, and "Alpha again"
        // has the same URL as the first profile. The name is the label's text before " — ".
        assertEquals(1, ikev2.size)
        assertEquals("Alpha", ikev2[0].first)
        assertEquals("alpha.example", ikev2[0].second)
        assertEquals("-----BEGIN CERTIFICATE-----\n" + cert.chunked(64).joinToString("\n") + "\n-----END CERTIFICATE-----\n", ikev2[0].third)
        // The SSTP port comes from the URL, 4443 here; the https URL with no port gives 443, and
        // the empty label becomes "SSTP".
        assertEquals(
            listOf(Triple("Beta", "beta.example", 4443), Triple("SSTP", "gamma.example", 443)),
            client.getPublicSstpServers(),
        )
        // Two list fetches: the failed one and the one successful fetch, which both lists then
        // reuse.
        assertEquals(2, sent("GET", "/api/connection-info/public").size)
    }

    @Test
    fun brandingLinksRefreshWithServices() = runBlocking {
        client.accessToken = "tok"
        routes["GET /api/app/services"] = { json("""{"services":[]}""") }
        routes["GET /api/public/branding"] = {
            json("""{"links":{"telegram":"https://t.me/new_channel","support":"http://t.me/insecure"}}""")
        }
        PanelLinks.init(RuntimeEnvironment.getApplication())

        client.getServices()

        // Branding arrives asynchronously after getServices, so this waits up to 5 s for the new
        // telegram link to appear as channel.
        val links = withTimeout(5_000) { PanelLinks.links.first { it.channel == "https://t.me/new_channel" } }
        assertEquals("https://t.me/default_support", links.support)
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("PanelLinks", Context.MODE_PRIVATE).getString("support", null))
    }
}
