package com.pellazo.android.vpn

/**
 * One server row of the home screen. Portal rows keep the service id in [host] (port 0) until
 * connect fetches their config; custom rows have host "custom". [caCert] holds the OpenVPN config
 * text or the IKEv2 CA, [subProtocol] the label shown beside the protocol (VLESS, OpenVPN …).
 */
data class VpnProfile(
    val name: String,
    val protocol: String,
    val host: String = "",
    val port: Int = 0,
    val username: String? = null,
    val password: String? = null,
    val wireGuardConfig: String? = null,
    val singBoxConfig: String? = null,
    val caCert: String? = null,
    val subProtocol: String? = null,
    val location: String? = null,
    val locationId: String? = null,
    val serverCert: String? = null,
    val group: String? = null,
    val ikev2RemoteId: String? = null,
    val systemIkev2: Boolean = false
)

/** Tunnel state every provider reports. */
enum class ConnState { Connected, Connecting, Disconnected, Error }

/** One tunnel engine behind the power button. */
interface VpnConnectionProvider {
    val state: kotlinx.coroutines.flow.StateFlow<ConnState>
    /** True when the server refused the credentials on the last attempt. */
    val authFailed: Boolean
    /** True when the engine retries by itself after a network change. */
    val engineManagesReconnect: Boolean
    /** Brings the tunnel up; false when it did not come up. */
    suspend fun connect(profile: VpnProfile): Boolean
    suspend fun disconnect()
}

/** A launcher app of the split-tunnel list. */
data class AppItem(
    val name: String,
    val packageName: String,
    val icon: android.graphics.drawable.Drawable?,
    var isSelected: Boolean,
    val isIranian: Boolean
)

/** The profiles of one protocol family in the service picker. */
data class ServiceProtocolGroup(
    val protocolKey: String,
    val title: String,
    val iconRes: Int,
    val colorHex: String,
    val profiles: List<VpnProfile>,
    val flags: String
)

/** The uid that owns a VPN network, or null below API 29 where Android does not report it. */
fun ownerUidOrNull(caps: android.net.NetworkCapabilities): Int? =
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) caps.ownerUid else null
