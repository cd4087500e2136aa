/*
 * Turns a panel services response into the list of VpnProfile rows shown in the activity's
 * spinner, then chooses which row to select. parseServices walks each service once. It sums
 * traffic and tracks the earliest expiry for the sidebar, records ended services, and fetches
 * connection data for each live service, falling back to a SharedPreferences cache when the fetch
 * throws. Connection data is expanded in a fixed order (OpenVPN, link-based V2Ray, AnyConnect,
 * IKEv2, SSTP, WireGuard), so rows within a service appear in that order. Because it is a suspend
 * function that calls the API client and touches binding and configManager, it must run in a
 * coroutine after both lateinit fields are set.
 */
package com.pellazo.android

import android.content.Context
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.ConfigManager
import com.pellazo.android.vpn.CountryUtils
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import java.io.File
import java.net.URLDecoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Lateinit view binding; reading protocolSpinner before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Shared client from getInstance; parseServices uses it for per-service connection data and
     * for the public IKEv2 and SSTP server lists.
     */
    private val apiClient = PortalApiClient.getInstance()
    /**
     * Lateinit source of the user's custom configs, which parseServices appends after all backend
     * rows.
     */
    private lateinit var configManager: ConfigManager
    /**
     * Index into serverConfigs of the chosen row, kept within 0..size-1 whenever the list is
     * rebuilt non-empty; an empty rebuild leaves the old value.
     */
    private var currentSelectedConfigIndex: Int = 0
    /**
     * Spinner names are mapped from this list in the same order, so spinner position i always
     * refers to serverConfigs[i].
     */
    private val serverConfigs = mutableListOf<VpnProfile>()

    // Per-service bookkeeping:
    // - endedServices: serviceId → reason when the service has run out.
    //   Ended servers are hidden from the list.
    // - wgActiveLocation: serviceId → id of the active WireGuard location.
    private val endedServices = mutableMapOf<String, String>()
    private val wgActiveLocation = mutableMapOf<String, String>()

    /**
     * Epoch milliseconds when the WireGuard location cooldown ends; 0 means none, and
     * parseServices only ever moves it later, mirroring it to AppSettings.
     */
    private var locationCooldownEndMillis = 0L

    /**
     * Cleared at the start of every parseServices call.
     */
    private var subFairUse: FairUse? = null

    /**
     * A null json, a missing "services" key or an empty array skips the per-service loop and the
     * sidebar update, but custom configs are still appended and the spinner is still rebuilt.
     */
    private suspend fun parseServices(json: JSONObject?) {
        // Resetting these first means each call rebuilds the list from scratch rather than adding
        // to rows from a previous refresh.
        subFairUse = null
        serverConfigs.clear()
        endedServices.clear()

        // optJSONArray yields null when "services" is not an array, which is treated the same as
        // no services.
        val servicesArray = json?.takeIf { it.has("services") }?.optJSONArray("services")
        if (servicesArray != null && servicesArray.length() > 0) {
            // Stays null until some service has an expiry that parseIsoDate can read; null is
            // passed on to the sidebar as is.
            var earliestExpireAt: Long? = null
            var totalBytes = 0L
            var usedBytes = 0L
            var sortedFairUse: FairUse? = null

            for (i in 0 until servicesArray.length()) {
                // Non-object entries are skipped entirely and add nothing to the traffic totals.
                val service = servicesArray.optJSONObject(i) ?: continue
                // optString returns "" when "id" is missing, so such services share the "" key in
                // endedServices and in the connection cache.
                val serviceId = service.optString("id")
                val serviceName = service.optString("name", "Service ${i + 1}")
                val protocols = service.optJSONArray("protocols")
                val locationName = service.optJSONObject("location")?.optString("name", "") ?: ""
                // optLong defaults to 0, so a service without traffic fields adds nothing to the
                // totals.
                val trafficBytes = service.optLong("totalTrafficBytes", 0)
                val usedTrafficBytes = service.optLong("usedTrafficBytes", 0)
                val serviceExpireAt = service.optString("expireAt", "")

                // Example: services with 10 GB and 5 GB totals give totalBytes of 15 GB, including
                // services that have ended.
                totalBytes += trafficBytes
                usedBytes += usedTrafficBytes
                // The first service with a fair-use block supplies the values.
                if (sortedFairUse == null) {
                    sortedFairUse = FairUse.from(service)
                }

                // Remember services that have ended; their servers are hidden below.
                val endReason = serviceEndedReason(service)
                // A null reason means the service is still live; any non-null reason hides its
                // servers.
                if (endReason != null) {
                    endedServices[serviceId] = endReason
                }

                // Track the earliest expiry across services.
                val exp = parseIsoDate(serviceExpireAt)
                // Unparseable or empty expiry strings give null and are ignored. Example: expiries
                // 1000 and 500 leave earliestExpireAt at 500.
                if (exp != null) {
                    if (earliestExpireAt == null || exp < earliestExpireAt) {
                        earliestExpireAt = exp
                    }
                }

                // Hide ended services from the server list; their traffic still
                // counts toward the sidebar totals.
                if (endedServices.containsKey(serviceId)) {
                    VpnLogManager.log(
                        "API",
                        "service $serviceId ended (${endedServices[serviceId]}); servers hidden"
                    )
                    continue
                }

                // The cache is keyed by serviceId and holds the raw JSON text of the last
                // successful connection fetch.
                val cachePrefs = getSharedPreferences("ConnectionCache", Context.MODE_PRIVATE)
                var connectionData: JSONObject? = null

                try {
                    val fresh = apiClient.getServiceConnection(serviceId)
                    // The fresh response overwrites the cache before use, so the cache always
                    // holds the newest successful reply.
                    cachePrefs.edit().putString(serviceId, fresh.toString()).apply()
                    connectionData = fresh
                } catch (e: Exception) {
                    // Fall back to the cached connection data if the request fails
                    val cachedJson = cachePrefs.getString(serviceId, null)
                    // With no cached entry, connectionData stays null and the service falls
                    // through to the protocol-only rows below.
                    if (cachedJson != null) {
                        VpnLogManager.log("API", "panel unreachable (${e.message}); using saved servers for service $serviceId")
                        // A corrupt cached string yields null instead of throwing, with the same
                        // outcome as no cache.
                        connectionData = runCatching { JSONObject(cachedJson) }.getOrNull()
                    }
                }

                // Whether any server row was added for this service.
                var added = false

                // 1. Process OpenVPN configs
                if (connectionData != null) {
                    // The "radius" key takes precedence; "openvpn" is read only when "radius" is
                    // absent or not an object.
                    val radius = connectionData.optJSONObject("radius") ?: connectionData.optJSONObject("openvpn")
                    if (radius != null) {
                        // ifEmpty { null } turns a blank radius username into null so the elvis
                        // falls back to the service's own username.
                        val ovpnUsername = radius.optString("username", "").ifEmpty { null } ?: service.optString("username")
                        val ovpnPassword = radius.optString("password", "").ifEmpty { null }
                        val profiles = radius.optJSONArray("profiles")
                        // A non-empty profiles array wins; the single top-level "text" config is
                        // used only without one.
                        if (profiles != null && profiles.length() > 0) {
                            for (j in 0 until profiles.length()) {
                                val profile = profiles.optJSONObject(j) ?: continue
                                val pLabel = profile.optString("label", "OpenVPN")
                                val pText = profile.optString("text")
                                // Prefer the per-profile label, then the location name.
                                val base = pLabel.ifBlank { locationName.ifBlank { "OpenVPN ${j + 1}" } }
                                val finalName = base
                                // OpenVPN rows store the serviceId in host with port 0, because
                                // the endpoint lives inside the config text rather than in these
                                // fields.
                                serverConfigs.add(VpnProfile(
                                    name = finalName,
                                    protocol = "openvpn",
                                    host = serviceId,
                                    port = 0,
                                    username = ovpnUsername,
                                    password = ovpnPassword,
                                    ovpnConfig = pText,
                                    remoteLabel = "OpenVPN",
                                    locationName = pLabel.ifBlank { locationName }
                                ))
                                added = true
                            }
                        } else if (radius.has("text") && !radius.isNull("text")) {
                            // Single config: name it after the location.
                            val finalName = locationName.ifBlank { "OpenVPN Server" }
                            serverConfigs.add(VpnProfile(
                                name = finalName,
                                protocol = "openvpn",
                                host = serviceId,
                                port = 0,
                                username = ovpnUsername,
                                password = ovpnPassword,
                                ovpnConfig = radius.optString("text"),
                                remoteLabel = "OpenVPN",
                                locationName = locationName
                            ))
                            added = true
                        }
                    }

                    // 2. Process V2Ray configs
                    val v2ray = connectionData.optJSONObject("v2ray")
                    if (v2ray != null && v2ray.has("links")) {
                        val links = v2ray.optJSONArray("links")
                        if (links != null && links.length() > 0) {
                            for (j in 0 until links.length()) {
                                // Missing entries come back as "" and are skipped by the blank
                                // check.
                                val vlessLink = links.optString(j)
                                if (vlessLink.isBlank()) continue

                                // Extract remark (name after #)
                                val hashIndex = vlessLink.indexOf('#')
                                val remark = if (hashIndex != -1) {
                                    try {
                                        URLDecoder.decode(vlessLink.substring(hashIndex + 1), "UTF-8")
                                    } catch (e: Exception) {
                                        vlessLink.substring(hashIndex + 1)
                                    }
                                } else {
                                    "Server ${j + 1}"
                                }

                                // Determine name from the protocol inside the link
                                val protoName = if (vlessLink.startsWith("vless://", ignoreCase = true)) "VLESS" else if (vlessLink.startsWith("vmess://", ignoreCase = true)) "VMess" else if (vlessLink.startsWith("trojan://", ignoreCase = true)) "Trojan" else if (vlessLink.startsWith("ss://", ignoreCase = true)) "Shadowsocks" else "V2Ray"
                                // Example: an empty remark with a blank location name at j = 1
                                // gives "V2Ray 2".
                                val finalName = remark.ifBlank { locationName.ifBlank { "V2Ray ${j + 1}" } }

                                serverConfigs.add(VpnProfile(
                                    name = finalName,
                                    protocol = "singbox",
                                    host = serviceId,
                                    port = 0,
                                    vlessLink = vlessLink,
                                    remoteLabel = protoName,
                                    locationName = locationName.ifBlank { remark }
                                ))
                                added = true
                            }
                        }
                    }

                    // 3. Process AnyConnect configs: the top-level anyconnect block,
                    // else servers listed under radius. Debug builds only:
                    // anyconnect_test.json in filesDir supplies the config.
                    val radiusBlock = connectionData.optJSONObject("radius")
                    // Wraps a radius "anyconnect" server array into an object shaped like the
                    // top-level anyconnect block, carrying the radius credentials.
                    val radiusAnyConnect = radiusBlock?.optJSONArray("anyconnect")
                        ?.takeIf { it.length() > 0 }
                        ?.let { servers ->
                            JSONObject()
                                .put("username", radiusBlock.optString("username", ""))
                                .put("password", radiusBlock.optString("password", ""))
                                .put("servers", servers)
                        }
                    // Precedence: the top-level anyconnect block, then the radius-derived object,
                    // then, only when the app is debuggable, anyconnect_test.json if it exists and
                    // parses.
                    var anyconnect = connectionData.optJSONObject("anyconnect")
                        ?: radiusAnyConnect
                        ?: if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            val testConfigFile = File(filesDir, "anyconnect_test.json")
                            if (testConfigFile.exists()) runCatching { JSONObject(testConfigFile.readText()) }.getOrNull() else null
                        } else null
                    val acServers = anyconnect?.optJSONArray("servers")
                    // A block without a servers array adds no AnyConnect rows.
                    if (anyconnect != null && acServers != null) {
                        // Empty credentials become null so the profile never carries "" as a
                        // username or password.
                        val acUser = anyconnect.optString("username", "").ifEmpty { null }
                        val acPass = anyconnect.optString("password", "").ifEmpty { null }
                        for (j in 0 until acServers.length()) {
                            val s = acServers.optJSONObject(j) ?: continue
                            val host = s.optString("host", "")
                            // Servers without a host are skipped, and j still advances, so
                            // numbered fallback names can have gaps.
                            if (host.isBlank()) continue
                            val location = s.optString("label", "")
                            val finalName = location.ifBlank { locationName.ifBlank { "AnyConnect ${j + 1}" } }
                            // Default to 443 when the panel omits the port.
                            val acPort = s.optInt("port", 443)
                            serverConfigs.add(VpnProfile(
                                name = finalName,
                                protocol = "anyconnect",
                                host = host,
                                port = acPort,
                                username = acUser,
                                password = acPass,
                                remoteLabel = "AnyConnect",
                                locationName = finalName,
                                serverCert = s.optString("serverCert", "").ifEmpty { null },
                                group = s.optString("authGroup", "").ifEmpty { null }
                            ))
                            added = true
                        }
                    }

                    // 4. Process IKEv2 servers. Without an ikev2 block, fall back to
                    // the debug-only ikev2_test.json, then to the public IKEv2 list
                    // used with the radius credentials.
                    var ikev2 = connectionData.optJSONObject("ikev2")
                    // Order of sources: the ikev2 block, the debug-only test file, then the public
                    // list, which needs both radius username and password to be non-empty.
                    if (ikev2 == null) {
                        ikev2 = if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            val t = File(filesDir, "ikev2_test.json")
                            if (t.exists()) runCatching { JSONObject(t.readText()) }.getOrNull() else null
                        } else null
                        if (ikev2 == null) {
                            val radiusCreds = connectionData.optJSONObject("radius")
                            if (radiusCreds != null) {
                                val u = radiusCreds.optString("username", "").ifEmpty { null }
                                val p = radiusCreds.optString("password", "").ifEmpty { null }
                                if (u != null && p != null) {
                                    // Each item's first is used as the label, second as the host
                                    // and third as an optional CA.
                                    val servers = apiClient.getPublicIkev2Servers()
                                    // An empty public list leaves ikev2 null, so no IKEv2 rows are
                                    // added.
                                    if (servers.isNotEmpty()) {
                                        ikev2 = JSONObject().put("username", u).put("password", p)
                                        val arr = JSONArray()
                                        for (item in servers) {
                                            val obj = JSONObject().put("host", item.second).put("label", item.first)
                                            if (item.third != null) obj.put("ca", item.third)
                                            arr.put(obj)
                                        }
                                        ikev2.put("servers", arr)
                                    }
                                }
                            }
                        }
                    }
                    val ikev2Servers = ikev2?.optJSONArray("servers")
                    if (ikev2 != null && ikev2Servers != null) {
                        for (j in 0 until ikev2Servers.length()) {
                            val s = ikev2Servers.optJSONObject(j) ?: continue
                            val host = s.optString("host", "")
                            if (host.isBlank()) continue
                            val label = s.optString("label", "")
                            val finalName = label.ifBlank { locationName.ifBlank { "IKEv2 ${j + 1}" } }
                            serverConfigs.add(VpnProfile(
                                name = finalName,
                                protocol = "ikev2",
                                host = host,
                                username = ikev2.optString("username", "").ifEmpty { null },
                                password = ikev2.optString("password", "").ifEmpty { null },
                                // Prefer the per-server CA, else the top-level one.
                                ovpnConfig = s.optString("ca", "").ifEmpty { ikev2.optString("ca", "") }.ifEmpty { null },
                                remoteLabel = "IKEv2",
                                locationName = finalName,
                                ikev2RemoteId = s.optString("remoteId", "").ifEmpty { null }
                            ))
                            added = true
                        }
                    }

                    // 5. Process SSTP servers. Without an sstp block, fall back to
                    // the public SSTP list used with the radius credentials.
                    var sstp = connectionData.optJSONObject("sstp")
                    // Unlike IKEv2, SSTP has no debug test file; only the public list with radius
                    // credentials is tried.
                    if (sstp == null) {
                        val radiusCreds = connectionData.optJSONObject("radius")
                        if (radiusCreds != null) {
                            val u = radiusCreds.optString("username", "").ifEmpty { null }
                            val p = radiusCreds.optString("password", "").ifEmpty { null }
                            if (u != null && p != null) {
                                // Each item's first is used as the label, second as the host and
                                // third as the port.
                                val servers = apiClient.getPublicSstpServers()
                                if (servers.isNotEmpty()) {
                                    sstp = JSONObject().put("username", u).put("password", p)
                                    val arr = JSONArray()
                                    for (item in servers) {
                                        arr.put(JSONObject().put("host", item.second).put("port", item.third).put("label", item.first))
                                    }
                                    sstp.put("servers", arr)
                                }
                            }
                        }
                    }
                    val sstpServers = sstp?.optJSONArray("servers")
                    if (sstp != null && sstpServers != null) {
                        val sstpUsername = sstp.optString("username", "").ifEmpty { null }
                        val sstpPassword = sstp.optString("password", "").ifEmpty { null }
                        for (j in 0 until sstpServers.length()) {
                            val s = sstpServers.optJSONObject(j) ?: continue
                            val host = s.optString("host", "")
                            if (host.isBlank()) continue
                            val location = s.optString("label", "")
                            val finalName = location.ifBlank { locationName.ifBlank { "SSTP ${j + 1}" } }
                            // optInt falls back to 443 when the port is absent or not numeric.
                            val sstpPort = s.optInt("port", 443)
                            serverConfigs.add(VpnProfile(
                                name = finalName,
                                protocol = "sstp",
                                host = host,
                                port = sstpPort,
                                username = sstpUsername,
                                password = sstpPassword,
                                remoteLabel = "SSTP",
                                locationName = finalName
                            ))
                            added = true
                        }
                    }

                    // 6. Process WireGuard
                    val wg = connectionData.optJSONObject("wireguard")
                    if (wg != null) {
                        // Persist the location-tap cooldown when the panel reports it
                        val waitSec = wg.optInt("locationWaitSeconds", 0)
                        // Example: locationWaitSeconds 90 sets the end to now + 90000 ms. A later
                        // end replaces the stored one, and an earlier one is ignored.
                        if (waitSec > 0) {
                            val endMillis = System.currentTimeMillis() + (waitSec * 1000L)
                            if (endMillis > locationCooldownEndMillis) {
                                locationCooldownEndMillis = endMillis
                                // Persisted under AppSettings so the cooldown can outlive this
                                // activity instance.
                                getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
                                    .putLong("location_cooldown_end_millis", endMillis).apply()
                            }
                        }
                        val wgText = wg.optString("text", "")
                        val activeLocId = wg.optString("locationId", "")
                        val locArray = wg.optJSONArray("locations")
                        // A non-empty locations array takes precedence over the single-config
                        // branch.
                        if (locArray != null && locArray.length() > 0) {
                            // Multi-location WireGuard: one row per available location.
                            // Only the active location carries the config text.
                            for (j in 0 until locArray.length()) {
                                val loc = locArray.optJSONObject(j) ?: continue
                                // A missing "available" key counts as available; only an explicit
                                // false hides the location.
                                if (!loc.optBoolean("available", true)) continue
                                val locId = loc.optString("id")
                                val locName = loc.optString("name", "WireGuard")
                                val isDefault = loc.optBoolean("isDefault", false)
                                // Example: with locationId "" and a location flagged isDefault,
                                // that location counts as active; otherwise only an exact id match
                                // does.
                                val isActive = locId == activeLocId || (activeLocId.isEmpty() && isDefault)
                                if (isActive) {
                                    wgActiveLocation[serviceId] = locId
                                }
                                serverConfigs.add(
                                    VpnProfile(
                                        name = locName,
                                        protocol = "wireguard",
                                        host = serviceId,
                                        port = 0,
                                        wgConfig = if (isActive && wgText.isNotBlank()) wgText else null,
                                        remoteLabel = "WireGuard",
                                        locationName = locName,
                                        wgLocationId = locId
                                    )
                                )
                                added = true
                            }
                        } else if (wgText.isNotBlank()) {
                            val finalName = locationName.ifBlank { "WireGuard Server" }
                            serverConfigs.add(VpnProfile(
                                name = finalName,
                                protocol = "wireguard",
                                host = serviceId,
                                port = 0,
                                wgConfig = wgText,
                                remoteLabel = "WireGuard",
                                locationName = locationName,
                                wgLocationId = activeLocId.takeIf { it.isNotEmpty() }
                            ))
                            added = true
                        }
                    }
                }

                // No usable connection data: add one row per advertised protocol
                // (WireGuard when none is listed).
                if (!added) {
                    val protocolNames = mutableListOf<String>()
                    if (protocols != null) {
                        for (j in 0 until protocols.length()) {
                            protocolNames.add(protocols.optString(j))
                        }
                    }
                    // No advertised protocols (or a missing array) yields a single WireGuard row.
                    if (protocolNames.isEmpty()) {
                        protocolNames.add("wireguard")
                    }
                    for (proto in protocolNames) {
                        // Example: "radius" gives label "OpenVPN" but keeps protocol "radius";
                        // unknown names such as "sstp" become "SSTP".
                        val protoLabel = when (proto.lowercase(Locale.US)) {
                            "openvpn" -> "OpenVPN"
                            "wireguard" -> "WireGuard"
                            "radius" -> "OpenVPN"
                            "v2ray" -> "V2Ray"
                            "singbox" -> "V2Ray"
                            else -> proto.uppercase(Locale.US)
                        }
                        val finalName = locationName.ifBlank { "$protoLabel Server" }
                        // These rows carry no config text, only the service id and username.
                        serverConfigs.add(VpnProfile(
                            name = finalName,
                            protocol = proto.lowercase(Locale.US),
                            host = serviceId,
                            port = 0,
                            username = service.optString("username"),
                            remoteLabel = protoLabel
                        ))
                    }
                }
            }

            // Update sidebar UI
            updateSidebarUserInfo(earliestExpireAt, totalBytes, usedBytes, sortedFairUse)
        }

        // Append the manually-added custom configurations, renamed so the user
        // can tell them apart from the backend-provided ones.
        serverConfigs.addAll(configManager.getCustomConfigs().map { cfg ->
            cfg.copy(name = getString(R.string.custom_server_prefix, cfg.name))
        })

        // Report that the server list is ready
        setStatus(getString(R.string.servers_fetched))

        // With a Persian default locale, the spinner shows localized names; serverConfigs itself
        // keeps the original names.
        val isFa = Locale.getDefault().language == "fa"
        val names = serverConfigs.map { CountryUtils.getLocalizedServerName(it.name, isFa) }
        // The adapter is rebuilt on every call, replacing the previous spinner contents.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        binding.protocolSpinner.adapter = adapter

        // The server the user last selected (name + protocol) is persisted so it
        // survives across app runs.
        val appPrefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Either value may be null on first run; both are read once, before the matching below.
        val savedName = appPrefs.getString("last_selected_server_name", null)
        val savedProto = appPrefs.getString("last_selected_proto", null)

        // Prefer the profile of the tunnel that is up right now, matched on
        // name + protocol + host. The profile connected this session comes first,
        // then the saved one; either counts only while our VPN is active.
        val activeProfile = VpnSystemState.lastProfile ?: VpnSystemState.savedProfile(this)
        // A stored profile is ignored unless isOurVpnActive reports a running tunnel, so a stale
        // profile cannot drive the selection.
        val targetProfile = if (activeProfile != null && VpnSystemState.isOurVpnActive(this)) activeProfile else null

        var selectedIndex = if (targetProfile != null) {
            // Matching is exact and case-sensitive on all three fields; no match gives -1.
            serverConfigs.indexOfFirst {
                it.name == targetProfile.name && it.protocol == targetProfile.protocol && it.host == targetProfile.host
            }
        } else -1

        // Otherwise restore the last selected server: name and protocol first,
        // then name alone, then the first server.
        if (selectedIndex == -1) {
            // Name comparison ignores case, and a null saved protocol matches any protocol.
            selectedIndex = if (!savedName.isNullOrBlank()) {
                val exactIndex = serverConfigs.indexOfFirst {
                    it.name.equals(savedName, ignoreCase = true) &&
                        (savedProto == null || it.protocol.equals(savedProto, ignoreCase = true))
                }
                if (exactIndex != -1) {
                    exactIndex
                } else {
                    // A saved name that is no longer present falls back to index 0.
                    serverConfigs.indexOfFirst { it.name.equals(savedName, ignoreCase = true) }.takeIf { it != -1 } ?: 0
                }
            } else 0
        }

        // An empty list leaves the spinner selection and currentSelectedConfigIndex unchanged.
        if (serverConfigs.isNotEmpty()) {
            // Keeps the index within 0..size-1 before it is used to read serverConfigs.
            var index = selectedIndex.coerceIn(0, serverConfigs.size - 1)
            // For WireGuard, prefer the service's active location row when there is one.
            if (serverConfigs[index].protocol == "wireguard") {
                // A result of -1 keeps the index already chosen.
                activeWireGuardIndex(serverConfigs[index].host).takeIf { it != -1 }?.let { index = it }
            }
            // The field is updated before setSelection and updateSelectedCards so that both see
            // the same index.
            currentSelectedConfigIndex = index
            binding.protocolSpinner.setSelection(index)
            updateSelectedCards(serverConfigs[index])
        }
    }

    companion object
}
