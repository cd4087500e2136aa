// Stand-in for the native tunnel engines the providers drive (WireGuard, OpenVPN, strongSwan IKEv2,
// SSTP, sing-box/Mihomo, OpenConnect), which no registry serves for this host. Each engine checks
// the configuration its provider hands it by the rules of that engine's format and either accepts
// it (the tunnel is up) or refuses with the reason; it opens no interface and moves no packets.
package stubs.engine

/** An engine refused to bring the tunnel up; [auth] when the server would refuse the credentials. */
class EngineError(message: String, val auth: Boolean = false) : Exception(message)

object Engines {
    /** wg-quick text: [Interface] with PrivateKey and Address, and a [Peer] with PublicKey and Endpoint. */
    fun wireGuard(config: String) {
        val sections = parseIni(config)
        val iface = sections["interface"] ?: throw EngineError("no [Interface] section")
        val peer = sections["peer"] ?: throw EngineError("no [Peer] section")
        if (!isKey(iface["privatekey"])) throw EngineError("bad PrivateKey")
        if (!isKey(peer["publickey"])) throw EngineError("bad PublicKey")
        if (iface["address"].isNullOrBlank()) throw EngineError("no Address")
        hostPort(peer["endpoint"] ?: throw EngineError("no Endpoint"))
    }

    /** An .ovpn client config: a remote line, and credentials where it asks for auth-user-pass. */
    fun openVpn(config: String, username: String?, password: String?) {
        val lines = config.lines().map { it.trim() }
        val remote = lines.firstOrNull { it.startsWith("remote ") } ?: throw EngineError("no remote")
        if (remote.split(Regex("\\s+")).getOrNull(1).isNullOrBlank()) throw EngineError("bad remote")
        if (lines.any { it.startsWith("auth-user-pass") }) credentials(username, password)
    }

    /** Host and EAP credentials, shared by the IKEv2, SSTP and OpenConnect engines. */
    fun dial(host: String, port: Int, username: String?, password: String?) {
        if (host.isBlank() || host.any { it.isWhitespace() }) throw EngineError("bad server $host")
        if (port !in 0..65535) throw EngineError("bad port $port")
        credentials(username, password)
    }

    /** A share link (vless, vmess, trojan, ss, hysteria2, tuic) or a JSON config with outbounds. */
    fun singBox(config: String) {
        val text = config.trim()
        if (text.startsWith("{")) {
            val outbounds = runCatching { org.json.JSONObject(text).optJSONArray("outbounds") }.getOrNull()
            if (outbounds == null || outbounds.length() == 0) throw EngineError("no outbounds")
        } else if (text.startsWith("[Interface]", ignoreCase = true)) {
            wireGuard(text)
        } else {
            val scheme = text.substringBefore("://", "")
            if (scheme !in setOf("vless", "vmess", "trojan", "ss", "hysteria2", "tuic")) throw EngineError("unknown link")
            if (scheme != "vmess" && scheme != "ss") hostPort(text.substringAfter("@", "").substringBefore("?").substringBefore("#"))
        }
    }

    private fun credentials(username: String?, password: String?) {
        if (username.isNullOrBlank() || password.isNullOrBlank()) throw EngineError("authentication failed", auth = true)
    }

    private fun isKey(value: String?) = value != null && value.length == 44 && value.endsWith("=") &&
        runCatching { java.util.Base64.getDecoder().decode(value).size == 32 }.getOrDefault(false)

    private fun hostPort(value: String) {
        val port = value.substringAfterLast(":", "").toIntOrNull()
        if (value.substringBeforeLast(":").isBlank() || port == null || port !in 1..65535) throw EngineError("bad endpoint $value")
    }

    private fun parseIni(text: String): Map<String, Map<String, String>> {
        val out = mutableMapOf<String, MutableMap<String, String>>()
        var section: MutableMap<String, String>? = null
        for (raw in text.lines()) {
            val line = raw.substringBefore("#").trim()
            if (line.startsWith("[") && line.endsWith("]")) {
                section = out.getOrPut(line.trim('[', ']').lowercase()) { mutableMapOf() }
            } else if ("=" in line) {
                section?.put(line.substringBefore("=").trim().lowercase(), line.substringAfter("=").trim())
            }
        }
        return out
    }
}
