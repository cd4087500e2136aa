/*
 * The activity holds an in-memory list of VPN profiles, a selected index into it, and an optional
 * provider whose current state decides how the UI reacts. A protocol group picked in a bottom
 * sheet goes through onProtocolGroupSelected, which moves the selection to a matching profile. For
 * WireGuard it then connects or switches directly; otherwise it opens a second sheet listing the
 * profiles of the same protocol family. That server sheet is searchable, refreshes while
 * connected, and counts down a cooldown. A pick there switches the connection by its index in
 * serverConfigs, while a dismissal without a pick can run a caller-supplied callback.
 */
package com.pellazo.android

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.ServerSelectionAdapter
import com.pellazo.android.vpn.ServiceProtocolGroup
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * A null provider makes every state comparison below false, so the UI treats that case as
     * disconnected.
     */
    private var activeProvider: VpnConnectionProvider? = null
    /**
     * Index into serverConfigs that is shared with protocolSpinner, so readers bounds-check it
     * before use.
     */
    private var currentSelectedConfigIndex: Int = 0
    /**
     * Wall-clock time from System.currentTimeMillis at which the server-change cooldown ends; any
     * value not later than now means no cooldown.
     */
    private var locationCooldownEndMillis: Long = 0L

    private val serverConfigs = mutableListOf<VpnProfile>()

    /**
     * onNoChoice runs only when the sheet is dismissed without a row being selected, which lets a
     * caller undo a provisional selection.
     */
    private fun showServerSelectionBottomSheet(onNoChoice: (() -> Unit)? = null) {
        var didChooseServer = false
        val dialog = createCleanBottomSheet()
        val view = layoutInflater.inflate(R.layout.dialog_server_selection, null)
        dialog.setContentView(view)

        val rv = view.findViewById<RecyclerView>(R.id.serversRecyclerView)
        val badge = view.findViewById<TextView>(R.id.serverCountBadge)
        val emptyHint = view.findViewById<TextView>(R.id.emptyServersText)
        val searchInput = view.findViewById<EditText>(R.id.serverSearchInput)
        if (isTv()) {
            (searchInput.parent as? View)?.visibility = View.GONE
        }

        // An out-of-range index leaves currentProfile null, so the list falls back to the
        // WireGuard profiles.
        val idx = getEffectiveSelectedPosition()
        val currentProfile = when {
            idx >= 0 && idx < serverConfigs.size -> serverConfigs[idx]
            else -> null
        }
        val protocolGroup = currentProfile?.protocol ?: "wireguard"

        // Protocols are grouped into families: a current radius profile lists both openvpn and
        // radius entries, and a singbox profile lists both singbox and v2ray entries.
        val list = when (protocolGroup.lowercase(Locale.US)) {
            "wireguard" -> serverConfigs.filter { it.protocol.equals("wireguard", ignoreCase = true) }
            "openvpn", "radius" -> serverConfigs.filter {
                it.protocol.equals("openvpn", ignoreCase = true) || it.protocol.equals("radius", ignoreCase = true)
            }
            "v2ray", "singbox" -> serverConfigs.filter {
                it.protocol.equals("singbox", ignoreCase = true) || it.protocol.equals("v2ray", ignoreCase = true)
            }
            else -> serverConfigs.filter { it.protocol.equals(protocolGroup, ignoreCase = true) }
        }

        // indexOf returns -1 for a null or absent profile, and the coercion turns that into 0 so
        // the first row is highlighted.
        val initial = list.indexOf(currentProfile).coerceAtLeast(0)

        val isConnected  = activeProvider?.state?.value == ConnState.Connected
        val isConnecting = activeProvider?.state?.value == ConnState.Connecting
        val now = System.currentTimeMillis()
        val cooldownEnd = locationCooldownEndMillis
        // The value is rounded down but never below 1 while a cooldown is running: 1500 ms left
        // gives 1, and 400 ms left gives 0, which is raised to 1.
        val cooldownSeconds = if (cooldownEnd > now) {
            ((cooldownEnd - now) / 1000L).toInt().coerceAtLeast(1)
        } else 0
        // The selection callback maps the chosen profile back to its position in the full
        // serverConfigs list, because the adapter only sees the filtered list.
        val adapter = ServerSelectionAdapter(
            items = list,
            selectedPosition = initial,
            isConnected = isConnected || isConnecting,
            initialCooldownSeconds = cooldownSeconds,
            onSelect = { vp, _ ->
                didChooseServer = true
                val newIdx = serverConfigs.indexOf(vp)
                if (newIdx != -1) switchConnection(newIdx)
                dialog.dismiss()
            }
        )

        // The listener is attached only when a callback exists; didChooseServer is set inside
        // onSelect before dismiss, so the listener sees it.
        if (onNoChoice != null) {
            dialog.setOnDismissListener { if (!didChooseServer) onNoChoice() }
        }

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter
        badge.text = getString(R.string.server_count_format, list.size)

        // This refresh runs only when the state is Connected, not Connecting. It stops at the
        // first check after the sheet closes and is cancelled with the activity's lifecycleScope.
        if (isConnected) {
            lifecycleScope.launch {
                // Rafraîchissement périodique tant que la feuille est affichée
                while (dialog.isShowing) {
                    adapter.notifyDataSetChanged()
                    delay(2000)
                }
            }
        }
        if (cooldownSeconds > 0) {
            // The loop re-reads locationCooldownEndMillis on every pass, so a change to it made
            // elsewhere is picked up. It resets the countdown to 0 only if the sheet is still
            // open.
            lifecycleScope.launch {
                // Compte à rebours du délai avant de pouvoir changer de serveur
                while (locationCooldownEndMillis > System.currentTimeMillis() && dialog.isShowing) {
                    val remaining = ((locationCooldownEndMillis - System.currentTimeMillis()) / 1000L).toInt()
                        .coerceAtLeast(1)
                    adapter.setCooldownRemaining(remaining)
                    delay(1000L)
                }
                if (dialog.isShowing) {
                    adapter.setCooldownRemaining(0)
                }
            }
        }
        // After filtering, the badge and the empty hint reflect adapter.itemCount. The hint text
        // depends on whether the trimmed query is blank.
        val searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val q = s?.toString()?.trim().orEmpty()
                adapter.filter(q)
                badge.text = getString(R.string.server_count_format, adapter.itemCount)
                if (adapter.itemCount == 0) {
                    emptyHint.text = if (q.isEmpty()) getString(R.string.empty_state) else getString(R.string.empty_filtered)
                    emptyHint.visibility = View.VISIBLE
                    rv.visibility = View.GONE
                } else {
                    emptyHint.visibility = View.GONE
                    rv.visibility = View.VISIBLE
                }
            }
        }
        // The watcher is attached even on TV, where the search field's container is hidden.
        searchInput.addTextChangedListener(searchWatcher)
        dialog.show()
    }

    /**
     * While connected, status messages are dropped so the badge keeps its connected text.
     */
    private fun setStatus(message: String) {
        if (activeProvider?.state?.value == ConnState.Connected) {
            return
        }
        binding.connectionStateBadge.text = message
    }

    private fun fillFormWithConfig(config: VpnProfile) {
    }

    companion object {
        /**
         * Kept in the companion object with the activity passed in explicitly, which lets it reach
         * the activity's private members.
         */
        internal fun onProtocolGroupSelected(activity: MainActivity, dialog: BottomSheetDialog, group: ServiceProtocolGroup) {
            // Trouver l'index du service correspondant au protocole choisi
            val isWireGuard = group.protocolKey.equals("wireguard", ignoreCase = true)
            // For WireGuard, activeWireGuardIndex(null) is used unless it returns -1. Otherwise,
            // or on -1, the first profile whose protocol matches protocolKey is used, and the
            // result stays -1 if none matches.
            val chosenConfigIndex = if (isWireGuard) {
                activity.activeWireGuardIndex(null).takeIf { it != -1 }
            } else {
                null
            } ?: activity.serverConfigs.indexOfFirst { it.protocol.equals(group.protocolKey, ignoreCase = true) }

            // Vérifier la connexion active avant de fermer le Bottom Sheet
            val isConnectedOrConnecting = activity.activeProvider?.state?.value == ConnState.Connected ||
                activity.activeProvider?.state?.value == ConnState.Connecting
            // lastProtocol is compared case-sensitively, unlike the protocolKey checks.
            val isWgAlreadyActive = isConnectedOrConnecting &&
                (VpnSystemState.lastProtocol == "wireguard")
            // Position à restaurer si aucun serveur n'est choisi
            val previousPosition = activity.getEffectiveSelectedPosition()
            // With no matching profile, the current selection and cards are left unchanged.
            if (chosenConfigIndex != -1) {
                val firstConfig = activity.serverConfigs[chosenConfigIndex]
                activity.currentSelectedConfigIndex = chosenConfigIndex
                activity.binding.protocolSpinner.setSelection(chosenConfigIndex)
                activity.updateSelectedCards(firstConfig)
            }

            // The protocol sheet is closed before a connection starts or the server sheet opens.
            dialog.dismiss()

            // Cas WireGuard : une fois le pays choisi, lancer la connexion directement.
            val isWireGuardChoice = group.protocolKey.equals("wireguard", ignoreCase = true)
            // Only a matched WireGuard choice connects directly; an unmatched WireGuard choice
            // falls through to the server sheet.
            if (chosenConfigIndex != -1 && isWireGuardChoice) {
                if (isWgAlreadyActive) {
                    // Déjà connecté en WireGuard : ne rien faire
                } else if (isConnectedOrConnecting) {
                    // Changement de protocole ou de pays -> switch automatique
                    activity.switchConnection(chosenConfigIndex)
                } else {
                    // Reached only when the provider is neither Connected nor Connecting.
                    activity.requestPermissionAndConnect()
                }
            } else {
                // Autres protocoles : afficher la sélection des serveurs
                activity.showServerSelectionBottomSheet {
                    // This restores the selection captured before the change when no server was
                    // chosen. For example, previous 2, chosen 5, sheet dismissed: the index goes
                    // back to 2.
                    if (previousPosition >= 0 && previousPosition < activity.serverConfigs.size && previousPosition != activity.currentSelectedConfigIndex) {
                        activity.currentSelectedConfigIndex = previousPosition
                        activity.binding.protocolSpinner.setSelection(previousPosition)
                        activity.updateSelectedCards(activity.serverConfigs[previousPosition])
                    }
                }
            }
        }

        // Utilitaire pour convertir dp en px
        private fun applyParsDesignPx(scale: Float, dpValue: Int): Int { return (dpValue * scale).toInt() }
    }
}
