package com.pellazo.android.vpn

import android.content.Context
import com.pellazo.android.FairUse
import com.pellazo.android.tv.TvSupport
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: providers per engine family, fair use, countries, session and last-profile bookkeeping. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="
    private val wireGuard = "[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = $key\nEndpoint = wg.test:51820\n"

    private fun up(provider: VpnConnectionProvider, profile: VpnProfile) = runBlocking { provider.connect(profile) }

    @Test
    fun eachProviderComesUpOnAWellFormedProfileAndGoesDown() {
        TrafficMonitor.init(ctx)
        val cases = listOf(
            WireGuardProvider(ctx) to VpnProfile("wg", "wireguard", wireGuardConfig = wireGuard),
            OpenVpnProvider(ctx) to VpnProfile("ovpn", "openvpn", caCert = "client\nremote vpn.test 1194\nauth-user-pass", username = "u", password = "p"),
            SingBoxProvider(ctx) to VpnProfile("v", "singbox", singBoxConfig = "vless://id@v.test:443?security=tls#V"),
            SstpProvider(ctx) to VpnProfile("s", "sstp", host = "sstp.test", username = "u", password = "p"),
            StrongSwanProvider(ctx) to VpnProfile("i", "ikev2", host = "ike.test", username = "u", password = "p"),
            OpenConnectProvider(ctx) to VpnProfile("a", "anyconnect", host = "ac.test", port = 443, username = "u", password = "p"),
        )
        for ((provider, profile) in cases) {
            assertTrue(profile.name, up(provider, profile))
            assertEquals(ConnState.Connected, provider.state.value)
            assertEquals(profile.protocol, TrafficMonitor.getSavedProtocol())
            runBlocking { provider.disconnect() }
            assertEquals(ConnState.Disconnected, provider.state.value)
            assertNull(TrafficMonitor.getSavedProtocol())
        }
    }

    @Test
    fun malformedProfilesEndInErrorAndMissingCredentialsCountAsRefused() {
        val broken = listOf(
            WireGuardProvider(ctx) to VpnProfile("no peer", "wireguard", wireGuardConfig = wireGuard.substringBefore("[Peer]")),
            WireGuardProvider(ctx) to VpnProfile("bad key", "wireguard", wireGuardConfig = wireGuard.replace(key, "short=")),
            OpenVpnProvider(ctx) to VpnProfile("no remote", "openvpn", caCert = "client\ndev tun"),
            SingBoxProvider(ctx) to VpnProfile("unknown", "singbox", singBoxConfig = "http://x.test"),
            SstpProvider(ctx) to VpnProfile("no host", "sstp", username = "u", password = "p"),
        )
        for ((provider, profile) in broken) {
            assertFalse(profile.name, up(provider, profile))
            assertEquals(ConnState.Error, provider.state.value)
            assertFalse(provider.authFailed)
        }
        val noPassword = StrongSwanProvider(ctx)
        assertFalse(up(noPassword, VpnProfile("i", "ikev2", host = "ike.test", username = "u")))
        assertTrue(noPassword.authFailed)
    }

    @Test
    fun fairUseIsReadFromTheServiceOnlyWhenItHasALimit() {
        val service = JSONObject("""{"fairUse":{"limitBytes":100,"usedBytes":150,"throttled":true,"throttledAt":5,"sellsPacks":true}}""")
        val f = FairUse.from(service)!!
        assertTrue(f.throttled)
        assertEquals(0L, f.remainingBytes)
        assertEquals(1.0, f.usedFraction, 0.0)
        assertNull(FairUse.from(JSONObject("{}")))
        assertNull(FairUse.from(JSONObject("""{"fairUse":{"limitBytes":0}}""")))
    }

    @Test
    fun countriesComeFromTheNameOrLocationInEitherLanguage() {
        assertEquals("🇩🇪", CountryUtils.flagEmojiFor(VpnProfile("Frankfurt 2", "wireguard")))
        assertEquals("🇳🇱", CountryUtils.flagEmojiFor(VpnProfile("Server", "openvpn", location = "Netherlands")))
        assertEquals("🌐", CountryUtils.flagEmojiFor(VpnProfile("Server", "openvpn")))
        assertEquals("Germany", CountryUtils.getCountryDisplayName("x آلمان", isFa = false))
        assertEquals("آلمان", CountryUtils.getCountryDisplayName("Germany", isFa = true))
        assertNull(CountryUtils.getCountryDisplayName("Atlantis", isFa = false))
    }

    @Test
    fun theLastProfileIsRememberedForTheNextStartUntilForgotten() {
        VpnSystemState.init(ctx)
        val profile = VpnProfile("Germany", "wireguard", host = "svc", wireGuardConfig = wireGuard, locationId = "de")
        VpnSystemState.remember(profile)
        assertEquals("wireguard", VpnSystemState.lastProtocol)
        assertEquals(profile, VpnSystemState.savedProfile(ctx))
        VpnSystemState.forgetSavedProfile(ctx)
        assertNull(VpnSystemState.savedProfile(ctx))
        assertNull(VpnSystemState.lastProfile)
    }

    @Test
    fun aTelevisionIsToldApartFromAPhone() {
        assertFalse(TvSupport.isTv(ctx))
        shadowOf(ctx.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true)
        assertTrue(TvSupport.isTv(ctx))
    }
}
