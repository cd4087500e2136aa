/*
 * Drives the main screen's server selection. When a VPN profile is chosen, it shows that profile's
 * protocol label and logo, its localized server name and its flag, and saves the choice to shared
 * preferences. A bottom sheet turns the loaded profiles in serverConfigs into one row per protocol
 * family, in a fixed order. It highlights the current profile's protocol and hands a tapped row to
 * selectServiceGroup. Companion helpers back a connection details dialog: copying its fields to
 * the clipboard, forcing a geo IP refresh, forwarding a click, and releasing the stored dialog
 * reference.
 */
package com.pellazo.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.CountryUtils
import com.pellazo.android.vpn.ServiceProtocolGroup
import com.pellazo.android.vpn.ServiceSelectionAdapter
import com.pellazo.android.vpn.VpnProfile
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Holds the connection details sheet while it is open; clearActiveDetailsDialog sets it back
     * to null.
     */
    private var activeDetailsDialog: BottomSheetDialog? = null

    private lateinit var binding: ActivityMainBinding

    /**
     * Optional hint arrow view; updateSelectedCards hides it once a protocol is picked while
     * powerSwitch is false.
     */
    private var parsModeArrow: View? = null

    /**
     * Becomes true the first time updateSelectedCards runs with powerSwitch false, and stays true
     * afterwards.
     */
    private var parsProtocolChosen = false

    /**
     * Every loaded profile; the bottom sheet groups this list, and effectiveSelectedPosition is
     * checked against its bounds before indexing.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()

    /**
     * A null profile returns at once, leaving the cards, the hint state and the saved preferences
     * untouched.
     */
    private fun updateSelectedCards(config: VpnProfile?) {
        if (config == null) return
        
        // Refresh the location lock once the view has been laid out
        binding.root.post {
            refreshLocationLock()
        }
        
        // Lowercasing with Locale.US keeps the match independent of the device language; under a
        // Turkish locale, for example, "IKEV2" would otherwise become a string with a dotless i
        // and miss the "ikev2" branch.
        val protoStr = config.protocol.lowercase(Locale.US)
        
        // Reset the power button hint state once protocol is chosen
        if (!powerSwitch) {
            parsProtocolChosen = true
            parsModeArrow?.visibility = View.GONE
            binding.selectedProtocolIcon.visibility = View.VISIBLE
        }

        // Map protocol to display name and logo
        when (protoStr) {
            "openvpn", "radius" -> {
                // "openvpn" and "radius" share one label and logo, matching how the bottom sheet
                // groups them.
                binding.selectedProtocolName.text = "OpenVPN"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_openvpn)
                // Each branch clears any color filter so the logo keeps its own colors.
                binding.selectedProtocolIcon.clearColorFilter()
            }
            "wireguard" -> {
                binding.selectedProtocolName.text = "WireGuard"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_wireguard)
                binding.selectedProtocolIcon.clearColorFilter()
            }
            "sstp" -> {
                binding.selectedProtocolName.text = "SSTP"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_sstp)
                binding.selectedProtocolIcon.clearColorFilter()
            }
            "anyconnect" -> {
                binding.selectedProtocolName.text = "AnyConnect"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_anyconnect)
                binding.selectedProtocolIcon.clearColorFilter()
            }
            "ikev2" -> {
                binding.selectedProtocolName.text = "IKEv2"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_ikev2)
                binding.selectedProtocolIcon.clearColorFilter()
            }
            "singbox", "v2ray" -> {
                binding.selectedProtocolName.text = "V2Ray"
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_v2ray)
                binding.selectedProtocolIcon.clearColorFilter()
            }
            else -> {
                // Unlisted protocols show their uppercased sub-protocol, or the protocol itself
                // when that is null, with the OpenVPN logo. Example: protocol "l2tp" with a null
                // subProtocol shows "L2TP".
                binding.selectedProtocolName.text = config.subProtocol?.uppercase(Locale.US) ?: config.protocol.uppercase(Locale.US)
                binding.selectedProtocolIcon.setImageResource(R.drawable.ic_logo_openvpn)
                binding.selectedProtocolIcon.clearColorFilter()
            }
        }
        
        // Localize the server name when the UI language is Persian
        val isPersian = Locale.getDefault().language == "fa"
        // Only the language code is compared, so any "fa" regional variant also gets the localized
        // name.
        binding.selectedServerName.text = CountryUtils.getLocalizedServerName(config.name, isPersian)

        val iconRes = CountryUtils.iconResFor(config)
        // On Android, a resource id of 0 means no drawable, so the emoji flag from flagEmojiFor is
        // shown in the text view instead. The two views are toggled so only one is visible at a
        // time.
        if (iconRes != 0) {
            binding.selectedServerFlagImg.setImageResource(iconRes)
            binding.selectedServerFlagImg.visibility = View.VISIBLE
            binding.selectedServerFlagText.visibility = View.GONE
        } else {
            binding.selectedServerFlagText.text = CountryUtils.flagEmojiFor(config)
            binding.selectedServerFlagText.visibility = View.VISIBLE
            binding.selectedServerFlagImg.visibility = View.GONE
        }

        // Persist the selected server name and protocol
        getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
            .edit()
            .putString("last_selected_server_name", config.name)
            .putString("last_selected_proto", config.protocol)
            .apply()
    }

    private fun showProtocolSelectionBottomSheet() {
        val dialog = createCleanBottomSheet()
        // The layout is inflated with no parent and takes its size from the dialog once
        // setContentView attaches it.
        val view = layoutInflater.inflate(R.layout.dialog_service_selection, null)
        dialog.setContentView(view)

        val recycler = view.findViewById<RecyclerView>(R.id.servicesRecyclerView)
        val countBadge = view.findViewById<TextView>(R.id.serviceCountBadge)

        // Group server configs by protocol
        val wgProfiles = serverConfigs.filter { it.protocol.equals("wireguard", true) }
        // Matching ignores case, and "radius" profiles join the OpenVPN group. A profile whose
        // protocol matches none of these six filters appears in no group.
        val ovpnProfiles = serverConfigs.filter { it.protocol.equals("openvpn", true) || it.protocol.equals("radius", true) }
        val singboxProfiles = serverConfigs.filter { it.protocol.equals("singbox", true) || it.protocol.equals("v2ray", true) }
        val acProfiles = serverConfigs.filter { it.protocol.equals("anyconnect", true) }
        val ikev2Profiles = serverConfigs.filter { it.protocol.equals("ikev2", true) }
        val sstpProfiles = serverConfigs.filter { it.protocol.equals("sstp", true) }

        val groups = mutableListOf<ServiceProtocolGroup>()

        // Groups are added in a fixed order and only when non-empty, so the list has between zero
        // and six rows.
        if (wgProfiles.isNotEmpty()) {
            // The flag preview keeps the first four distinct flags in list order. Example: flags
            // A, A, B, C, D, E become "A B C D".
            val flags = wgProfiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("wireguard", "WireGuard", R.drawable.ic_logo_wireguard, "#88171A", wgProfiles, flags))
        }
        if (ovpnProfiles.isNotEmpty()) {
            val flags = ovpnProfiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("openvpn", "OpenVPN", R.drawable.ic_logo_openvpn, "#EA7724", ovpnProfiles, flags))
        }
        if (singboxProfiles.isNotEmpty()) {
            val flags = singboxProfiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("singbox", "V2Ray", R.drawable.ic_logo_v2ray, "#A855F7", singboxProfiles, flags))
        }
        if (acProfiles.isNotEmpty()) {
            val flags = acProfiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("anyconnect", "AnyConnect", R.drawable.ic_logo_anyconnect, "#049FD9", acProfiles, flags))
        }
        if (ikev2Profiles.isNotEmpty()) {
            val flags = ikev2Profiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("ikev2", "IKEv2", R.drawable.ic_logo_ikev2, "#7C4DFF", ikev2Profiles, flags))
        }
        if (sstpProfiles.isNotEmpty()) {
            val flags = sstpProfiles.map { CountryUtils.flagEmojiFor(it) }.distinct().take(4).joinToString(" ") { it }
            groups.add(ServiceProtocolGroup("sstp", "SSTP", R.drawable.ic_logo_sstp, "#0EA5E9", sstpProfiles, flags))
        }

        // The badge counts protocol groups, not individual profiles.
        countBadge.text = getString(R.string.service_count_format, groups.size)

        val currentSelectedPos = effectiveSelectedPosition
        // A negative or out-of-range position yields no current profile, so the WireGuard row is
        // highlighted by default.
        val currentConfig = if (currentSelectedPos >= 0 && currentSelectedPos < serverConfigs.size) {
            serverConfigs[currentSelectedPos]
        } else null
        val selectedProtocol = currentConfig?.protocol ?: "wireguard"

        // A tapped group is passed on with the dialog so selectServiceGroup can act on both.
        val adapter = ServiceSelectionAdapter(
            groups = groups,
            selectedProtocol = selectedProtocol,
            onProtocolClick = { group ->
                selectServiceGroup(this, dialog, group)
            }
        )

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        dialog.show()
    }


    companion object {
        /**
         * Builds a six-line plain-text report from whatever the dialog's text views show at that
         * moment, puts it on the primary clip and confirms with a short toast.
         */
        private fun copyConnectionDetails(
            clipboard: ClipboardManager,
            activity: MainActivity,
            exitIp: TextView,
            exitLocation: TextView,
            tunnelServer: TextView,
            protocol: TextView,
            protocolDetail: TextView,
            traffic: TextView,
            duration: TextView,
            dialogView: View
        ) {
            val details = buildString {
                // appendLine ends every entry with a newline, so the copied text also ends with
                // one.
                appendLine("${activity.getString(R.string.app_name)} Connection Details:")
                appendLine("Public Exit IP: ${exitIp.text} (${exitLocation.text})")
                appendLine("Tunnel Server: ${tunnelServer.text}")
                appendLine("Protocol: ${protocol.text} (${protocolDetail.text})")
                appendLine("Session Traffic: ${traffic.text}")
                appendLine("Duration: ${duration.text}")
            }

            val clip = ClipData.newPlainText("Connection Details", details)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                activity,
                activity.getString(R.string.conn_detail_copied_toast),
                Toast.LENGTH_SHORT
            ).show()
        }

        /**
         * Shows the detecting placeholder first, so the old address is replaced before
         * fetchLiveGeoIp is asked for a forced refresh.
         */
        private fun refreshGeoIpFromDetails(
            exitIp: TextView,
            activity: MainActivity,
            finalConfig: VpnProfile,
            dialogView: View
        ) {
            exitIp.text = activity.getString(R.string.live_ip_detecting)
            activity.fetchLiveGeoIp(finalConfig, forceRefresh = true)
        }

        /**
         * performClick runs the target button's own click handling, as if the user had tapped it.
         */
        private fun forwardClick(target: Button, view: View) {
            target.performClick()
        }

        /**
         * Sets the activity's stored details dialog back to null.
         */
        private fun clearActiveDetailsDialog(activity: MainActivity, dialog: DialogInterface) {
            activity.activeDetailsDialog = null
        }
    }
}
