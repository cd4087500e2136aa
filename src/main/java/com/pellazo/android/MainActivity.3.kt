/*
 * The main VPN home screen. It keeps the world-map hole and header logo in step with layout
 * changes, adjusts the home layout for TV, and sends taps to pickers, login or subscription
 * sheets, and connect or disconnect. Connect and disconnect decisions read the shared fields
 * activeProvider, connectJob and lastPowerTap, plus the system VPN state. A hand-entered config is
 * saved from the add-config dialog, and a picked file comes back through filePickerLauncher to
 * handleFilePickerResult.
 */
package com.pellazo.android

import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.tv.TvSupport
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnSystemState
import kotlinx.coroutines.Job
import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * One shared portal client; the subscription badge uses its access token to choose between the
     * login sheet and the subscription details sheet.
     */
    private val apiClient = PortalApiClient.getInstance()
    /**
     * Null means no provider, so every state check on it sees null and counts as not connected.
     */
    private var activeProvider: VpnConnectionProvider? = null
    /**
     * While this job is active, a connect attempt counts as running, so the power button
     * disconnects instead of starting a second attempt.
     */
    private var connectJob: Job? = null
    /**
     * Time of the last accepted power tap, from SystemClock.elapsedRealtime in milliseconds, used
     * to ignore repeat taps within 1200 ms.
     */
    private var lastPowerTap = 0L

    /** The most recently created add-config dialog. */
    private var addConfigDialog: AlertDialog? = null

    /** Opens the system file browser; the picked file is handled by [handleFilePickerResult]. */
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleFilePickerResult(result)
    }

    /**
     * Layout listener: lets the cradle lay itself out when the wave cradle is enabled,
     * otherwise cuts a hole in the world map around the laid-out view.
     */
    private fun onCradleLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // With the wave cradle, layoutCradle is posted so it runs after the current layout pass
        // instead of inside this callback.
        if (resources.getBoolean(R.bool.home_cradle_wave)) {
            binding.root.post { layoutCradle() }
            return
        }
        // The centre is moved into worldMap's coordinates. Example: a view spanning x 100..300
        // with worldMap.left 20 gives centre x 180, and at density 2 the radius is 100 + 12 = 112
        // px.
        binding.worldMap.setHole(
            (left + right) / 2f - binding.worldMap.left,
            (top + bottom) / 2f - binding.worldMap.top,
            (right - left) / 2f + 6f * resources.displayMetrics.density
        )
    }

    /**
     * Layout listener: centres the header logo between the subscription badge and its
     * neighbour (messages button or menu icon) and scales its height to the free space.
     */
    private fun onHeaderLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        val headerLogo = binding.headerLogo
        val badge = binding.userSubscriptionBadge
        // A zero width means the views are not measured yet; returning here also avoids dividing
        // by headerLogo.width below.
        if (headerLogo.width == 0 || badge.width == 0) return

        val gap = (8f * resources.displayMetrics.density).toInt()
        val neighbour: View =
            if (binding.btnMessages.visibility == View.VISIBLE) binding.btnMessages else binding.menuIcon
        // Whichever view sits further left becomes leftView, so the maths works whether the
        // neighbour is left or right of the badge.
        val (leftView, rightView) =
            if (neighbour.left < badge.left) Pair<View, View>(neighbour, badge) else Pair<View, View>(badge, neighbour)

        // The offset is the gap's midpoint minus the logo's untranslated centre. Example:
        // leftView.right 100 and rightView.left 300 give midpoint 200; a logo spanning 150..230
        // has centre 190, so the offset is 10. The 1 px tolerance avoids endless tiny updates.
        val offset = (leftView.right + rightView.left) / 2f - (headerLogo.left + headerLogo.right) / 2f
        if (abs(headerLogo.translationX - offset) > 1f) {
            headerLogo.translationX = offset
        }

        // Example: a gap of 200 px at density 2 gives 100 - 16 = 84 px of half-space.
        val halfSpace = ((rightView.left - leftView.right) / 2f).toInt() - gap
        val maxHeight = resources.getDimensionPixelSize(R.dimen.header_logo_height)
        // The height follows the current aspect ratio: 84 * 2 * 40 / 80 = 84 for a 80x40 logo,
        // then it is clamped between half of header_logo_height and the full value.
        val newHeight = (halfSpace * 2f * headerLogo.height / headerLogo.width).toInt()
            .coerceIn(maxHeight / 2, maxHeight)
        if (headerLogo.layoutParams.height != newHeight && abs(headerLogo.layoutParams.height - newHeight) > 1) {
            // The new layout params are posted, because changing them inside a layout callback
            // would request a layout in the middle of this one.
            headerLogo.post {
                val params = headerLogo.layoutParams
                params.height = newHeight
                headerLogo.layoutParams = params
            }
        }
    }

    /** TV layout: enables D-pad navigation, compacts the home cards and focuses Connect. */
    private fun setupTvSupport() {
        val b = binding
        // D-pad support uses the accent colour, then the rest of this method shrinks the cards so
        // they fit a TV screen.
        TvSupport.enableDpad(b.root, getColor(R.color.accent_blue))

        val density = resources.displayMetrics.density
        // Each selector card's first child, if it has one, gets 10dp padding left and right and
        // 6dp top and bottom.
        for (row in arrayOf(b.protocolSelectorCard, b.serverSelectorCard)) {
            row.getChildAt(0)?.apply {
                val ph = (10 * density).toInt()
                val pv = (6 * density).toInt()
                setPadding(ph, pv, ph, pv)
            }
        }
        (b.protocolSelectorCard.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.bottomMargin = (8 * density).toInt()
        (b.bottomCardsContainer.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.bottomMargin = (32 * density).toInt()
        // The traffic graph is hidden on TV.
        (b.homeTrafficGraph.parent as? View)?.visibility = View.GONE
        // Here the layoutParams are reassigned, which requests a layout. The margins above were
        // edited in place, which does not.
        for (frame in arrayOf(b.protoIconFrame, b.serverFlagFrame)) {
            frame.layoutParams = frame.layoutParams.apply {
                width = (36 * density).toInt()
                height = (36 * density).toInt()
            }
        }
        b.selectedProtocolIcon.layoutParams = b.selectedProtocolIcon.layoutParams.apply {
            width = (32 * density).toInt()
            height = (32 * density).toInt()
        }
        // Single-line names, ellipsized at the end.
        for (tv in arrayOf(b.selectedProtocolName, b.selectedServerName)) {
            tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f)
            tv.maxLines = 1
            tv.ellipsize = android.text.TextUtils.TruncateAt.END
        }
        // This is needed because the in-place bottomMargin edits above do not trigger a layout by
        // themselves.
        b.bottomCardsContainer.requestLayout()

        // Focus starts on Connect, so the first D-pad press works from the main action.
        b.connectButtonWrapper.requestFocus()
    }

    /** Shows the login sheet if needed; otherwise the pending message and ended-subscription popups. */
    private fun showStartupPopups() {
        // Message popups and the ended-subscription sheet are shown only when showLoginIfRequired
        // returns false.
        if (!showLoginIfRequired()) {
            showNextMessagePopup()
            showEndedSheetIfPending()
        }
    }

    private fun onMenuIconClick() {
        binding.drawerLayout.openDrawer(getDrawerSide())
    }

    private fun toggleHomeDetails(preferences: SharedPreferences) {
        // The stored flag defaults to false, so the first toggle opens the details and saves true.
        val open = !preferences.getBoolean("show_home_details", false)
        preferences.edit().putBoolean("show_home_details", open).apply()
        updateHomeDetails(open)
    }

    private fun onProtocolSelectorClick() {
        showProtocolSelectionBottomSheet()
    }

    /** Opens the server picker unless a WireGuard location change is still locked. */
    private fun onServerSelectorClick() {
        // Null means no lock and the picker opens. Zero means the change is still being applied. A
        // positive value is the countdown shown in the toast.
        val lockSeconds = wireGuardLocationLockSeconds()
        if (lockSeconds != null) {
            val message = if (lockSeconds == 0) {
                tr(
                    "\u062a\u063a\u06cc\u06cc\u0631 \u0644\u0648\u06a9\u06cc\u0634\u0646 \u062f\u0631 \u062d\u0627\u0644 \u0627\u0639\u0645\u0627\u0644 \u0627\u0633\u062a",
                    "The location change is being applied"
                )
            } else {
                tr(
                    "$lockSeconds \u062b\u0627\u0646\u06cc\u0647 \u062a\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0628\u0639\u062f\u06cc \u0644\u0648\u06a9\u06cc\u0634\u0646",
                    "${lockSeconds}s until the next location change"
                )
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            return
        }
        showServerSelectionBottomSheet()
    }

    /** Power button: connects when nothing is up or coming up, otherwise disconnects. */
    private fun onPowerClick() {
        val now = SystemClock.elapsedRealtime()
        // Taps less than 1200 ms after the last accepted tap are dropped. Only accepted taps
        // update lastPowerTap, so a steady stream of fast taps cannot extend the window.
        if (now - lastPowerTap < 1200L) return
        lastPowerTap = now
        clearConnectError()

        val providerState = activeProvider?.state?.value
        val connecting = connectJob?.isActive == true
        val systemVpn = VpnSystemState.isOurVpnActive(this)
        VpnLogManager.log(
            "Power",
            "tap: provider=${activeProvider?.javaClass?.simpleName} state=$providerState connecting=$connecting systemVpn=$systemVpn"
        )
        // Connecting counts as up, so a tap while the tunnel is coming up cancels it instead of
        // starting another connection.
        val providerUp = providerState == ConnState.Connected ||
            providerState == ConnState.Connecting
        // Any one of these signals leads to disconnect: the provider is up, a connect job is
        // running, or the system reports our VPN active. This covers a tunnel that survives
        // without an active provider.
        if (providerUp || connectJob?.isActive == true || VpnSystemState.isOurVpnActive(this)) {
            disconnect()
        } else {
            requestPermissionAndConnect()
        }
    }

    private fun onSubscriptionBadgeClick() {
        val token = apiClient.getAccessToken()
        // A null or empty token both count as logged out.
        if (token.isNullOrEmpty()) {
            showLoginBottomSheet()
        } else {
            showSubscriptionDetailsBottomSheet()
        }
    }

    private fun onConnectionDetailsClick() {
        // Details open only in the Connected state. Taps while connecting, or with no provider, do
        // nothing.
        if (activeProvider?.state?.value == ConnState.Connected) {
            showConnectionDetailsBottomSheet()
        }
    }

    /**
     * Opens a dialog where the user can paste a config by hand or import one from a file.
     */
    private fun showAddConfigDialog() {
        val context = this

        // LinearLayout wrapper so we can stack the paste EditText + import button vertically.
        val inputContainer = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Padding is in raw pixels, not dp, so it looks smaller on dense screens.
            setPadding(48, 48, 48, 48)
        }

        // The paste-in-place EditText.
        val input = EditText(context).apply {
            hint = getString(R.string.paste_config_hint)
        }
        inputContainer.addView(input)

        // Import From File button — opens the system file browser.
        val importBtn = android.widget.Button(context).apply {
            text = getString(R.string.import_file_button)
            setOnClickListener {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                }
                filePickerLauncher.launch(intent)
            }
        }
        inputContainer.addView(importBtn)

        val dialog = MaterialAlertDialogBuilder(context)
            .setTitle(getString(R.string.add_custom_config))
            .setView(inputContainer)
            .setPositiveButton(getString(R.string.save_config)) { _, _ ->
                val configText = input.text.toString().trim()
                // Input is trimmed first, so whitespace-only text is ignored and the dialog simply
                // closes without saving.
                if (configText.isNotEmpty()) {
                    parseAndSaveCustomConfig(configText, "Pasted Config")
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()

        // Each call overwrites this reference, so only the most recently created dialog is
        // reachable from it.
        addConfigDialog = dialog
        dialog.show()
    }
}
