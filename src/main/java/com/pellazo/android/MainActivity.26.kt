/*
 * Hosts the main screen's connection readout: the last known public exit IP, country, city, flag
 * and tunnel host are kept in fields and reused as display values. fetchLiveGeoIp resolves a
 * profile, either the one passed in or the spinner selection. It paints the header with a
 * placeholder or cached values at once, then hands the lookup to a coroutine on the IO dispatcher.
 * showConnectionDetailsBottomSheet builds a details sheet from the same cached fields, falling
 * back to profile-derived values. The profile last resolved by fetchLiveGeoIp is the one the sheet
 * prefers, so calling fetchLiveGeoIp first keeps the two views consistent.
 */
package com.pellazo.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.color.MaterialColors
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.CountryUtils
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.ownerUidOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Holds the sheet most recently opened by showConnectionDetailsBottomSheet.
     */
    var activeDetailsDialog: BottomSheetDialog? = null
    /**
     * Its state value decides the sheet's status badge; null counts as not connected.
     */
    var activeProvider: VpnConnectionProvider? = null
    lateinit var binding: ActivityMainBinding
    /**
     * Set by fetchLiveGeoIp, even to null, and read first by the details sheet before it falls
     * back to the spinner selection.
     */
    private var currentConnectedProfile: VpnProfile? = null
    /**
     * These four cached lookup results take precedence over profile-derived values in both
     * methods; null means use the fallback.
     */
    var lastPublicExitCity: String? = null
    var lastPublicExitCountry: String? = null
    var lastPublicExitFlag: String? = null
    var lastPublicExitIp: String? = null
    /**
     * Set to "" when no profile resolves; because "" is non-null, the sheet then shows "---" via
     * its blank check rather than the profile host.
     */
    var lastTunnelServerHost: String? = null
    /**
     * Indexed by the spinner's selected position, so both methods range-check the index before
     * reading.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()

    // Finds the VPN network owned by this app (or one whose owner is unknown).
    fun ourVpnNetwork(): Network? = try {
        // Any Throwable from the system service or network queries makes the result null instead
        // of propagating.
        val cm = getSystemService(ConnectivityManager::class.java)
        cm?.allNetworks?.firstOrNull { net ->
            val caps = cm.getNetworkCapabilities(net)
            // A network with no capabilities is never treated as ours.
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                ownerUidOrNull(caps).let { it == null || it == Process.myUid() }
        }
    } catch (t: Throwable) {
        null
    }

    /**
     * A null profile means use the spinner selection; manual switches the header to a "detecting"
     * state instead of the cached one, and retry is only forwarded to the worker.
     */
    fun fetchLiveGeoIp(profile: VpnProfile? = null, manual: Boolean = false, retry: Int = 0) {
        val targetProfile = profile ?: run {
            val idx = binding.protocolSpinner.selectedItemPosition
            // An out-of-range index, such as -1 when nothing is selected, yields null, and every
            // later value then uses its fallback.
            if (idx in serverConfigs.indices) serverConfigs[idx] else null
        }
        currentConnectedProfile = targetProfile

        val isFa = Locale.getDefault().language == "fa"
        // With no profile the flag falls back to a fixed shield emoji.
        val flag = targetProfile?.let { CountryUtils.flagEmojiFor(it) } ?: "\uD83D\uDEE1\uFE0F"
        val exitHost = targetProfile?.let { 
            CountryUtils.extractDestinationHost(it) 
        } ?: ""
        lastTunnelServerHost = exitHost
        val exitCountry = targetProfile?.let {
            CountryUtils.getCountryDisplayName("${it.name} ${it.location ?: ""}", isFa)
        }

        binding.liveGeoIpContainer.visibility = View.VISIBLE
        
        // A manual check clears the location and shows a spinning-arrow glyph, so stale results
        // are not shown as current.
        if (manual) {
            binding.liveGeoFlagImg.visibility = View.GONE
            binding.liveGeoFlagText.visibility = View.VISIBLE
            binding.liveGeoFlagText.text = "🔄"
            binding.liveGeoIpText.text = getString(R.string.live_ip_detecting)
            binding.liveGeoLocationText.text = ""
        } else {
            // Show the cached public exit flag and country while the lookup runs
            val cachedFlag = lastPublicExitFlag ?: flag
            // The cached country takes precedence over the flag as the lookup key; a result of 0
            // means no drawable, so the emoji text is shown instead.
            val cachedResId = CountryUtils.getFlagDrawableResId(lastPublicExitCountry ?: cachedFlag)
            if (cachedResId != 0) {
                binding.liveGeoFlagImg.setImageResource(cachedResId)
                binding.liveGeoFlagImg.visibility = View.VISIBLE
                binding.liveGeoFlagText.visibility = View.GONE
            } else {
                binding.liveGeoFlagText.text = cachedFlag
                binding.liveGeoFlagText.visibility = View.VISIBLE
                binding.liveGeoFlagImg.visibility = View.GONE
            }
            showYouAreIn(lastPublicExitCountry)
        }

        // The work runs in lifecycleScope, so it is cancelled with the activity; it receives the
        // caller's profile argument as given (possibly null), not the resolved targetProfile.
        lifecycleScope.launch(Dispatchers.IO) {
            fetchLiveGeoIpWork(exitHost, this@MainActivity, manual, isFa, flag, retry, profile)
        }
    }

    private fun showConnectionDetailsBottomSheet() {
        // Prefers the profile from the last fetchLiveGeoIp call and otherwise uses the same
        // spinner lookup as fetchLiveGeoIp.
        val profile = currentConnectedProfile ?: run {
            val idx = binding.protocolSpinner.selectedItemPosition
            if (idx in serverConfigs.indices) serverConfigs[idx] else null
        }

        val dialog = createCleanBottomSheet()
        activeDetailsDialog = dialog

        val sheetView = layoutInflater.inflate(R.layout.dialog_connection_details, null)
        dialog.setContentView(sheetView)

        val flagIcon = sheetView.findViewById<TextView>(R.id.connDetailFlagIcon)
        val flagImg = sheetView.findViewById<ImageView>(R.id.connDetailFlagImg)
        val statusBadge = sheetView.findViewById<TextView>(R.id.connDetailStatusBadge)
        val connDetailExitIp = sheetView.findViewById<TextView>(R.id.connDetailExitIp)
        val connDetailExitCountry = sheetView.findViewById<TextView>(R.id.connDetailExitCountry)
        val connDetailTunnelIp = sheetView.findViewById<TextView>(R.id.connDetailTunnelIp)
        val connDetailProtocol = sheetView.findViewById<TextView>(R.id.connDetailProtocol)
        val connDetailCoreName = sheetView.findViewById<TextView>(R.id.connDetailCoreName)
        val connDetailTraffic = sheetView.findViewById<TextView>(R.id.connDetailTraffic)
        val connDetailDuration = sheetView.findViewById<TextView>(R.id.connDetailDuration)
        val connDetailRefreshBtn = sheetView.findViewById<Button>(R.id.connDetailRefreshBtn)
        val connDetailCopyBtn = sheetView.findViewById<Button>(R.id.connDetailCopyBtn)
        val cardPublicExitIp = sheetView.findViewById<View>(R.id.cardPublicExitIp)
        val cardTunnelServerIp = sheetView.findViewById<View>(R.id.cardTunnelServerIp)

        // Fill values
        val isFa = Locale.getDefault().language == "fa"
        // With no profile and no cached flag, a globe emoji is shown.
        val profileFlagFallback = profile?.let { CountryUtils.flagEmojiFor(it) } ?: "🌐"
        val targetFlag = lastPublicExitFlag ?: profileFlagFallback

        // Precedence: cached lookup country, then the name derived from the profile's name plus
        // location, then "".
        val targetCountry = lastPublicExitCountry
            ?: profile?.let {
                CountryUtils.getCountryDisplayName("${it.name} ${it.location ?: ""}", isFa)
            } ?: ""

        val targetCity = lastPublicExitCity ?: ""

        val flagResId = CountryUtils.getFlagDrawableResId(lastPublicExitCountry ?: targetFlag)
        if (flagResId != 0) {
            flagImg.setImageResource(flagResId)
            flagImg.visibility = View.VISIBLE
            flagIcon.visibility = View.GONE
        } else {
            flagIcon.text = targetFlag
            flagIcon.visibility = View.VISIBLE
            flagImg.visibility = View.GONE
        }

        val currentState = activeProvider?.state?.value
        // Any state other than Connected, including a null provider, shows the connecting badge.
        statusBadge.text = if (currentState == com.pellazo.android.vpn.ConnState.Connected) {
            "CONNECTED 🟢"
        } else {
            "CONNECTING 🟡"
        }

        // When no IP is cached, a connected session shows the detecting string and any other state
        // shows "---".
        val publicExitIp = lastPublicExitIp
            ?: if (currentState == com.pellazo.android.vpn.ConnState.Connected) {
                getString(R.string.live_ip_detecting)
            } else {
                "---"
            }
        connDetailExitIp.text = publicExitIp

        // Example: city "Paris" with country "France" gives "Paris, France"; a city with a blank
        // country gives "---", because the city alone is never shown.
        val displayLocation = if (targetCity.isNotBlank() && targetCountry.isNotBlank()) {
            "$targetCity, $targetCountry"
        } else if (targetCountry.isNotBlank()) {
            targetCountry
        } else {
            "---"
        }
        connDetailExitCountry.text = displayLocation

        val defaultDest = profile?.let { CountryUtils.extractDestinationHost(it) }
        // Example: with lastTunnelServerHost "" the profile host is skipped, and the blank check
        // on the next line turns "" into "---".
        val destinationHost = lastTunnelServerHost ?: defaultDest ?: "---"
        connDetailTunnelIp.text = if (destinationHost.isNotBlank()) destinationHost else "---"

        // subProtocol wins; otherwise, for example, protocol "wireguard" shows "WIREGUARD", and no
        // profile shows "VPN".
        val displayProtocol = profile?.subProtocol ?: profile?.protocol?.uppercase(Locale.US) ?: "VPN"
        connDetailProtocol.text = displayProtocol

        // Lowercasing with Locale.US keeps the match independent of locale-specific case rules,
        // such as Turkish dotted and dotless i.
        val coreName = when (profile?.protocol?.lowercase(Locale.US)) {
            "v2ray", "singbox" -> "sing-box Core"
            "wireguard" -> "WireGuard Core"
            "radius", "openvpn" -> "OpenVPN Core"
            "anyconnect" -> "OpenConnect Core"
            else -> "Secure Tunnel"
        }
        connDetailCoreName.text = coreName

        // These are snapshots of the main screen's text taken when the sheet opens; they do not
        // update while the sheet stays open.
        connDetailTraffic.text = binding.sessionTotalTrafficText.text
        connDetailDuration.text = binding.sessionDurationText.text

        // Clipboard buttons
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        cardPublicExitIp.setOnClickListener {
            val textToCopy = connDetailExitIp.text.toString()
            // Blank text and the "---" placeholder are not copied, but the detecting string would
            // be.
            if (textToCopy.isNotBlank() && textToCopy != "---") {
                val clip = ClipData.newPlainText("Public IP", textToCopy)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.conn_detail_copied_toast), Toast.LENGTH_SHORT).show()
            }
        }

        cardTunnelServerIp.setOnClickListener {
            val textToCopy = connDetailTunnelIp.text.toString()
            if (textToCopy.isNotBlank() && textToCopy != "---") {
                val clip = ClipData.newPlainText("Tunnel Server", textToCopy)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, getString(R.string.conn_detail_copied_toast), Toast.LENGTH_SHORT).show()
            }
        }

        connDetailCopyBtn.setOnClickListener {
            // The views themselves are passed, so their text is read at click time rather than
            // when the sheet was built.
            copyConnectionDetails(
                clipboard, this, connDetailExitIp, connDetailExitCountry, connDetailTunnelIp,
                connDetailProtocol, connDetailCoreName, connDetailTraffic, connDetailDuration, it
            )
        }

        val recheckAction = View.OnClickListener { onRefreshClicked(connDetailExitIp, this, profile, it) }
        connDetailRefreshBtn.setOnClickListener(recheckAction)

        // A boolean resource, so the compact variant depends on the device configuration.
        val isCompact = resources.getBoolean(R.bool.conn_detail_compact)
        if (isCompact) {
            // Compact variant: hide the refresh button's row, turn the tunnel card
            // into a re-check action and route its taps to the refresh button.
            (connDetailRefreshBtn.parent as View).visibility = View.GONE
            val accent = MaterialColors.getColor(sheetView, androidx.appcompat.R.attr.colorPrimary)
            (cardTunnelServerIp as ViewGroup).getChildAt(0).let { (it as TextView).text = getString(R.string.conn_detail_recheck_lbl) }
            // The host text is replaced with the button label, so copying the tunnel host is no
            // longer possible in this variant.
            connDetailTunnelIp.text = getString(R.string.conn_detail_recheck_btn)
            connDetailTunnelIp.typeface = Typeface.DEFAULT_BOLD
            connDetailTunnelIp.setTextColor(accent)
            // Converts 6dp to pixels; for example, at density 2.0 this is 12px.
            connDetailTunnelIp.compoundDrawablePadding = (6 * resources.displayMetrics.density).toInt()
            // Sizes the icon to 1.1 times the text size; for example, 40px text gives a 44px
            // square icon.
            val iconPx = (connDetailTunnelIp.textSize * 1.1f).toInt()
            // mutate() lets the tint applied below change this drawable alone, without altering
            // other users of the same resource.
            val refreshIcon = ContextCompat.getDrawable(this, R.drawable.ic_refresh)?.mutate()?.also { d ->
                d.setBounds(0, 0, iconPx, iconPx)
            }
            connDetailTunnelIp.setCompoundDrawablesRelative(refreshIcon, null, null, null)
            TextViewCompat.setCompoundDrawableTintList(connDetailTunnelIp, ColorStateList.valueOf(accent))
            sheetView.findViewById<TextView>(R.id.connDetailTunnelDesc).text = getString(R.string.conn_detail_recheck_hint)
            (cardTunnelServerIp as ViewGroup).setOnClickListener { onCompactCardClicked(connDetailRefreshBtn, it) }
        }

        // Listeners are attached before show() so that no event can arrive unhandled.
        dialog.setOnDismissListener { onDetailsDismissed(this, it) }

        dialog.show()
    }

    companion object
}
