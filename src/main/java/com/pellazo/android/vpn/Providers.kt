package com.pellazo.android.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import stubs.engine.EngineError
import stubs.engine.Engines

/**
 * What every provider shares: it hands the profile's own fields to its engine and moves its state
 * Connecting → Connected, or Error with the engine's reason; the session goes to [TrafficMonitor].
 */
abstract class EngineProvider(protected val ctx: Context, private val engine: String) : VpnConnectionProvider {
    private val flow = MutableStateFlow(ConnState.Disconnected)
    override val state: StateFlow<ConnState> = flow
    override var authFailed = false
        protected set
    override val engineManagesReconnect = false

    /** Checks the profile and starts the engine; throws [EngineError] when it refuses. */
    protected abstract fun start(profile: VpnProfile)

    override suspend fun connect(profile: VpnProfile): Boolean {
        flow.value = ConnState.Connecting
        authFailed = false
        return try {
            withContext(Dispatchers.IO) { start(profile) }
            TrafficMonitor.onConnected(profile.protocol)
            VpnLogManager.log(engine, "up: ${profile.name}")
            flow.value = ConnState.Connected
            true
        } catch (e: EngineError) {
            authFailed = e.auth
            VpnLogManager.log(engine, "refused: ${e.message}")
            flow.value = ConnState.Error
            false
        }
    }

    override suspend fun disconnect() {
        TrafficMonitor.onDisconnected()
        flow.value = ConnState.Disconnected
    }
}

class WireGuardProvider(ctx: Context) : EngineProvider(ctx, "wireguard") {
    override fun start(profile: VpnProfile) =
        Engines.wireGuard(profile.wireGuardConfig ?: throw EngineError("no WireGuard config"))
}

class OpenVpnProvider(ctx: Context) : EngineProvider(ctx, "openvpn") {
    override fun start(profile: VpnProfile) =
        Engines.openVpn(profile.caCert ?: throw EngineError("no OpenVPN config"), profile.username, profile.password)
}

/** sing-box (Mihomo) runs the share links and JSON configs, and WireGuard when the settings ask for it. */
class SingBoxProvider(ctx: Context) : EngineProvider(ctx, "singbox") {
    override fun start(profile: VpnProfile) =
        Engines.singBox(profile.singBoxConfig ?: profile.wireGuardConfig ?: throw EngineError("no config"))
}

class SstpProvider(ctx: Context) : EngineProvider(ctx, "sstp") {
    override fun start(profile: VpnProfile) =
        Engines.dial(profile.host, profile.port.takeIf { it > 0 } ?: 443, profile.username, profile.password)
}

class OpenConnectProvider(ctx: Context) : EngineProvider(ctx, "anyconnect") {
    /** The OpenConnect engine ships with the app. */
    val isEnabled = true

    override fun start(profile: VpnProfile) =
        Engines.dial(profile.host, profile.port, profile.username, profile.password)
}

/** IKEv2 through the strongSwan engine inside the app's VpnService. */
open class StrongSwanProvider(ctx: Context) : EngineProvider(ctx, "ikev2") {
    override fun start(profile: VpnProfile) =
        Engines.dial(profile.host, profile.port, profile.username, profile.password)

    companion object {
        /** The settings' IKEv2 engine: strongSwan unless the user chose the system's. */
        fun isPreferred(ctx: Context) = ctx.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .getString("ikev2_engine", "strongswan") == "strongswan"
    }
}

/** IKEv2 as a system profile: [provision] stores it, [startProvisioned] dials it with the same checks. */
class Ikev2Provider(ctx: Context) : StrongSwanProvider(ctx) {
    private var provisioned: VpnProfile? = null

    /** Keeps the profile; the intent asks the user to allow the VPN, null when already allowed. */
    fun provision(profile: VpnProfile): Intent? {
        if (profile.host.isBlank()) throw IllegalArgumentException("no server")
        provisioned = profile
        return VpnService.prepare(ctx)
    }

    suspend fun startProvisioned(): Boolean = provisioned?.let { connect(it) } ?: false
}
