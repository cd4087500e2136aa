package com.pellazo.android.vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import org.json.JSONObject

/** What the system says about VPNs on this device, and the profile this app last brought up. */
object VpnSystemState {
    private const val PREFS = "VpnSystemState"
    private var prefs: SharedPreferences? = null

    /** The profile of the last connect in this process. */
    var lastProfile: VpnProfile? = null
        private set
    val lastProtocol: String? get() = lastProfile?.protocol

    /** Set when Android took the VPN permission away from the app (another VPN app took over). */
    @Volatile var revoked = false

    /** WireGuard runs through the sing-box/Mihomo engine instead of the native one. */
    var wgViaMihomo = false
        private set

    fun setWgViaMihomo(on: Boolean) { wgViaMihomo = on }

    /** The Go engine this process loaded first; only one Go runtime can live in a process. */
    var loadedGoEngine: String? = null

    /** The Go engine a protocol needs, or null when it needs none. */
    fun goEngineFor(protocol: String): String? = when (protocol) {
        "wireguard" -> if (wgViaMihomo) "mihomo" else "wireguard"
        "singbox" -> "mihomo"
        else -> null
    }

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** Remembers [profile] as the last one connected, for this process and for the next start. */
    fun remember(profile: VpnProfile) {
        lastProfile = profile
        revoked = false
        prefs?.edit()?.putString("profile", toJson(profile).toString())?.apply()
    }

    fun savedProfile(ctx: Context): VpnProfile? {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("profile", null) ?: return null
        return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun forgetSavedProfile(ctx: Context) {
        lastProfile = null
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("profile").apply()
    }

    /** A VPN network is up and, where Android reports the owner (API 29+), it belongs to this app. */
    fun isOurVpnActive(ctx: Context): Boolean = vpnCaps(ctx).any {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || it.ownerUid == Process.myUid()
    }

    /** A VPN network owned by another app is up. */
    fun isForeignVpnActive(ctx: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        vpnCaps(ctx).any { it.ownerUid != Process.myUid() }

    /** Some non-VPN network with internet is up. */
    fun hasUnderlyingNetwork(ctx: Context): Boolean = allCaps(ctx).any {
        !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** The network in use asks for a sign-in page before it lets traffic through. */
    fun isCaptivePortal(ctx: Context): Boolean = allCaps(ctx).any {
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
    }

    private fun allCaps(ctx: Context): List<NetworkCapabilities> {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        return cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
    }

    private fun vpnCaps(ctx: Context) = allCaps(ctx).filter { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }

    private val FIELDS = listOf("name", "protocol", "host", "username", "password", "wireGuardConfig",
        "singBoxConfig", "caCert", "subProtocol", "location", "locationId", "serverCert", "group", "ikev2RemoteId")

    internal fun toJson(p: VpnProfile): JSONObject = JSONObject().apply {
        val values = listOf(p.name, p.protocol, p.host, p.username, p.password, p.wireGuardConfig, p.singBoxConfig,
            p.caCert, p.subProtocol, p.location, p.locationId, p.serverCert, p.group, p.ikev2RemoteId)
        FIELDS.zip(values).forEach { (k, v) -> if (v != null) put(k, v) }
        put("port", p.port)
        put("systemIkev2", p.systemIkev2)
    }

    internal fun fromJson(o: JSONObject): VpnProfile {
        fun s(k: String): String? = if (o.has(k)) o.getString(k) else null
        return VpnProfile(o.getString("name"), o.getString("protocol"), s("host") ?: "", o.optInt("port"),
            s("username"), s("password"), s("wireGuardConfig"), s("singBoxConfig"), s("caCert"), s("subProtocol"),
            s("location"), s("locationId"), s("serverCert"), s("group"), s("ikev2RemoteId"), o.optBoolean("systemIkev2"))
    }
}
