/*
 * Holds the main screen's state for a VPN client and wires three activity-result launchers into
 * it: VPN permission, IKEv2 provisioning, and picking a config file to import. Most fields are
 * mutable screen, subscription and connection state, and those marked internal can be read or set
 * by other code in the module. The launchers are registered as property initializers, so they
 * exist before the activity starts, as the Activity Result API requires. attachBaseContext
 * rebuilds the base configuration from the saved language, caps font scale and lowers density on
 * TV before any resources are loaded.
 */


package com.pellazo.android

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.GravityCompat
import androidx.core.widget.TextViewCompat
import androidx.core.widget.doAfterTextChanged
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PanelLinks
import com.pellazo.android.portal.PanelMessages
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.portal.PortalApiException
import com.pellazo.android.tv.TvLogin
import com.pellazo.android.tv.TvSupport
import com.pellazo.android.ui.AvatarView
import com.pellazo.android.ui.CradleWave
import com.pellazo.android.ui.MirrorView
import com.pellazo.android.ui.PowerSwitchView
import com.pellazo.android.ui.WorldMapView
import com.pellazo.android.ui.capFontScale
import com.pellazo.android.vpn.AppItem
import com.pellazo.android.vpn.ConfigManager
import com.pellazo.android.vpn.ConnState
import com.pellazo.android.vpn.ConnectionHealth
import com.pellazo.android.vpn.CountryUtils
import com.pellazo.android.vpn.Ikev2Provider
import com.pellazo.android.vpn.OpenConnectProvider
import com.pellazo.android.vpn.OpenVpnProvider
import com.pellazo.android.vpn.ServerSelectionAdapter
import com.pellazo.android.vpn.ServiceProtocolGroup
import com.pellazo.android.vpn.ServiceSelectionAdapter
import com.pellazo.android.vpn.SingBoxProvider
import com.pellazo.android.vpn.SplitAppsAdapter
import com.pellazo.android.vpn.SstpProvider
import com.pellazo.android.vpn.StrongSwanProvider
import com.pellazo.android.vpn.TrafficMonitor
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import com.pellazo.android.vpn.WireGuardProvider
import com.pellazo.android.vpn.ownerUidOrNull
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /** Default geo-IP lookup of the exit address; AppSettings "geoip_url" replaces it. */
        private const val GEO_IP_URL = "https://ipwho.is/"

        const val ACTION_RESUME_CONNECT = "com.pellazo.android.action.RESUME_CONNECT"
        const val ACTION_TILE_CONNECT = "com.pellazo.android.action.TILE_CONNECT"
        const val FUP_AMBER = "#FFA726"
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
            activity.fetchLiveGeoIp(finalConfig, manual = true)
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

    /**
     * Lateinit, so it must be assigned before any method here runs, because each one reads views
     * through it.
     */
    /**
     * Must be initialised before syncAvatar runs, because syncAvatar reads the subscription status
     * dot through it.
     */
    /**
     * Lateinit view binding; reading protocolSpinner before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, and every
     * step of applyParsDesign reads it.
     */
    /**
     * Being lateinit, this must be assigned before layoutFixedPower or any posted layoutHomeTop
     * call touches it, or access throws.
     */
    internal lateinit var binding: ActivityMainBinding

    /**
     * Stays null until onCreate creates it, which happens after the intro setup.
     */
    /**
     * Lateinit source of the user's custom configs, which parseServices appends after all backend
     * rows.
     */
    private lateinit var configManager: ConfigManager

    /**
     * Stays null if the drawer header has no navAvatar view.
     */
    private var navAvatar: AvatarView? = null

    /**
     * Null until setupAvatar installs the top-bar tile.
     */
    /**
     * syncAvatar does nothing until this is set; navAvatar may stay null and is then skipped.
     */
        private var headerAvatar: AvatarView? = null

    /**
     * Set before provisioning; cleared on rejection, on a provisioning exception, and in the
     * finally block of startProvisionedIkev2.
     */
    /**
     * Held between launching IKEv2 provisioning and getting its result; cleared here when the
     * result is anything other than RESULT_OK.
     */
    private var pendingIkev2Provider: com.pellazo.android.vpn.Ikev2Provider? = null

    /**
     * Result of the system prompt launched when [Ikev2Provider.provision]
     * returns an intent for registering the profile.
     */
    /**
     * RESULT_OK continues through startProvisionedIkev2, while any other code, including a cancel,
     * drops the pending provider and shows the denial message.
     */
    private val ikev2ProvisionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) startProvisionedIkev2()
        else {
            pendingIkev2Provider = null
            setStatus(getString(R.string.ikev2_permission_denied))
        }
    }

    /**
     * Assigned only inside applyParsDesign, so it cannot be read before that method has run.
     */
    /**
     * Optional hint arrow view; updateSelectedCards hides it once a protocol is picked while
     * powerSwitch is false.
     */
        private var parsModeArrow: android.view.View? = null

        internal var parsPingText: android.widget.TextView? = null

    /**
     * Null means no provider, so every state check on it sees null and counts as not connected.
     */
    /**
     * Current tunnel provider; logout calls disconnect on it and skips the call when it is null.
     */
    /**
     * Set before connect so the catch blocks can pass it to auto-reconnect or disconnect it;
     * nothing here clears it after a failure.
     */
    /**
     * Compared by identity (!==) in maybeAutoReconnect and in the state collector, so events from
     * a provider that is no longer active are ignored.
     */
    /**
     * Null until a provider is assigned; every state check uses safe calls, so null counts as
     * neither Connected nor Connecting.
     */
    /**
     * Read by disconnect and passed to disconnectTask; may be null.
     */
    /**
     * Null counts as not connected when the state is read before a location change.
     */
    /**
     * Its state value decides the sheet's status badge; null counts as not connected.
     */
    /**
     * A null provider makes every state comparison below false, so the UI treats that case as
     * disconnected.
     */
    internal var activeProvider: VpnConnectionProvider? = null

    /**
     * The shared client instance, which onCreate configures with a device-id store, the app
     * context and the version name.
     */
    /**
     * One shared portal client; the subscription badge uses its access token to choose between the
     * login sheet and the subscription details sheet.
     */
    /**
     * One client serves the token check in syncAvatar and both emergency top-up calls.
     */
    /**
     * Shared client from getInstance; parseServices uses it for per-service connection data and
     * for the public IKEv2 and SSTP server lists.
     */
    internal val apiClient = com.pellazo.android.portal.PortalApiClient.getInstance()

    private var subFairUse: FairUse? = null

    /**
     * Holds the sheet most recently opened by showConnectionDetailsBottomSheet.
     */
    /**
     * Holds the connection details sheet while it is open; clearActiveDetailsDialog sets it back
     * to null.
     */
    internal var activeDetailsDialog: BottomSheetDialog? = null

    /** The most recently created add-config dialog. */
    private var addConfigDialog: AlertDialog? = null

    // ردِ ورود برای هر تلاشِ اتصال فقط یک بار بررسی می‌شود.
    private var authRejectHandled = false

    private var baseHeaderH = 0

    private var captiveDialog: AlertDialog? = null

    /**
     * Non-null while the error look is active; applyConnectError reads it, and clearConnectError
     * does nothing while it is null.
     */
    /**
     * While this is non-null, `setHaloBg` skips `setParsRing` but still updates the wrapper or the
     * switch.
     */
    internal var connectError: String? = null

    /**
     * While this job is active, a connect attempt counts as running, so the power button
     * disconnects instead of starting a second attempt.
     */
    /**
     * Holds the single in-flight connect coroutine; each new attempt cancels the one stored here
     * before replacing it.
     */
    private var connectJob: Job? = null

    private var connectedTop: Int? = null

    // سرویسِ در حالِ اتصال؛ وقتی سرور ورود را نپذیرد، با همین شناسه
    // وضعیتِ واقعیِ اشتراک استعلام می‌شود تا به‌جای خطای عمومی، دلیلِ
    // روشن نمایش داده شود و آمار به‌هنگام گردد.
    private var connectingServiceId: String? = null

    /**
     * Last path built by layoutCradle, in content coordinates; while it is null, layoutNavCradle
     * returns without doing anything.
     */
    private var cradle: Path? = null

    /**
     * Set by fetchLiveGeoIp, even to null, and read first by the details sheet before it falls
     * back to the spinner selection.
     */
    private var currentConnectedProfile: VpnProfile? = null

    /**
     * Copied from provider.engineManagesReconnect on Connected. While it is true and
     * authentication has not failed, a scheduled retry leaves the tunnel to the engine.
     */
    internal var engineReconnecting = false

    // Set once the layout listener on the bottom cards has been installed.
    private var fixedCardsWatch = false

    /**
     * Pixels the halo overlaps the cards; in compact mode it only grows, through maxOf and +=.
     */
    private var fixedNeed = 0

    /**
     * Volatile, so a write from one thread is seen by readers on another without extra locking.
     */
    @Volatile
    internal var geoLastGood: String? = null

    // True while the globe is shown in place of the connect button background.
    internal var globeShown = false

    // Compact home layout: the traffic graph may be hidden so the details panel does not run into the bottom cards.
    private var homeCompact = false

    // Set once the layout listener on the details panel is installed.
    private var homeLayoutWatch = false

    /**
     * Time of the last accepted power tap, from SystemClock.elapsedRealtime in milliseconds, used
     * to ignore repeat taps within 1200 ms.
     */
    private var lastPowerTap = 0L

    /**
     * These four cached lookup results take precedence over profile-derived values in both
     * methods; null means use the fallback.
     */
    internal var lastPublicExitCity: String? = null

    internal var lastPublicExitCountry: String? = null

    internal var lastPublicExitFlag: String? = null

    /**
     * Read by showYouAreIn, which shows this address instead of a country while the power switch
     * is off.
     */
    /**
     * Public exit details of the current tunnel; all four are cleared when switching so stale
     * values are not kept for the next connection.
     */
    internal var lastPublicExitIp: String? = null

    /**
     * Set to "" when no profile resolves; because "" is non-null, the sheet then shows "---" via
     * its blank check rather than the profile host.
     */
    internal var lastTunnelServerHost: String? = null

    /**
     * Identity from currentUnderlying, such as "wifi:100". It is null until first captured and is
     * refreshed whenever the tunnel reaches Connected.
     */
    private var lastUnderlying: String? = null

    // Set while a location change is being applied. Once a change has been sent, the server-required
    // cooldown (wireguard.locationWaitSeconds) blocks further changes until that time passes.
    private var locationChangeInProgress = false

    /**
     * Wall-clock end of the location cooldown, in epoch milliseconds. A value of 0 means no
     * cooldown is running.
     */
    /**
     * Epoch milliseconds when the WireGuard location cooldown ends; 0 means none, and
     * parseServices only ever moves it later, mirroring it to AppSettings.
     */
    /**
     * Epoch milliseconds before which no new change is sent; 0 means no cooldown. The same value
     * is stored under the location_cooldown_end_millis preference key.
     */
    // ── WireGuard change-location lock state ──────────────────────────────
    /**
     * Wall-clock time from System.currentTimeMillis at which the server-change cooldown ends; any
     * value not later than now means no cooldown.
     */
    private var locationCooldownEndMillis = 0L

    /**
     * Coroutine that repaints the lock label each second; null or inactive when no countdown runs.
     */
    private var locationLockTicker: Job? = null

    /**
     * Most recently created login sheet, checked so a second sheet is not opened while one is
     * already showing.
     */
    private var loginSheet: BottomSheetDialog? = null

    /**
     * Read by the item decoration each time offsets are computed, so changing it and invalidating
     * decorations moves the menu.
     */
    private var navMenuOverlap = 0

    /**
     * Keeps the decoration from being added again on later layout passes.
     */
    private var navOverlapAdded = false

    /**
     * While this is null, showConnectError only sets the status text and never enters the error
     * look.
     */
    /**
     * Null until applyParsDesign creates the hint; it starts GONE and sits directly under the
     * status row.
     */
    /**
     * May be null, in which case it adds nothing to the status height.
     */
    private var parsErrorHint: TextView? = null

    /**
     * Picks which protocol icon starts visible: true shows selectedProtocolIcon and hides the mode
     * arrow, false does the opposite.
     */
    /**
     * Becomes true the first time updateSelectedCards runs with powerSwitch false, and stays true
     * afterwards.
     */
    private var parsProtocolChosen = false

    /**
     * Latest size animator; it is cancelled before a new one starts, and while it runs
     * layoutFixedPower does not skip matching targets.
     */
    private var powerAnim: ValueAnimator? = null

    private var providerObserverJob: Job? = null

    /**
     * Set only from the captive dialog's open button. It is consumed by the next VALIDATED non-VPN
     * network event, which then calls requestPermissionAndConnect.
     */
    private var reconnectAfterCaptive = false

    /** Pending tunnel rebuild after an underlying-network switch. */
    private var switchJob: Job? = null

    /**
     * Assigned only in `setupPowerSwitch`; while it is null, `setHaloBg` treats the wrapper
     * background as the ring.
     */
    private var switchView: PowerSwitchView? = null

    private var worldMapCity: String? = null

    /**
     * Latitude, longitude and country code from the last setMapMark call, replayed onto the header
     * map on every header rebuild.
     */
    private var worldMapMark: Triple<Double?, Double?, String?>? = null

    // Ended services keyed by service id.
    /**
     * Insertion-ordered map that is emptied whenever account data is forgotten.
     */
    /** Services the portal reported ended. */
    // Per-service bookkeeping:
    // - endedServices: serviceId → reason when the service has run out.
    //   Ended servers are hidden from the list.
    // - wgActiveLocation: serviceId → id of the active WireGuard location.
    // نگاشتِ شناسهٔ سرویسی که تمام شده → دلیلِ پایانِ آن.
    internal val endedServices = mutableMapOf<String, String>()

    /** Host → location id last switched to for each WireGuard server. */
    /**
     * Maps a service id (the profile host) to the location id last applied to it.
     */
    // WireGuard active location per service: serviceId -> locationId, resynced from the panel.
    private val wgActiveLocation = mutableMapOf<String, String>()

    private var cradleKey = ""

    private val serverConfigs = mutableListOf<VpnProfile>()

    private var currentSelectedConfigIndex = 0

    /** True until the user taps Disconnect; enables automatic reconnection. */
    internal var wantConnected = false

    /**
     * The pending delayed retry. While it is active, maybeAutoReconnect returns true without
     * scheduling another one, and a network-switch rebuild is skipped.
     */
    internal var reconnectJob: Job? = null

    /**
     * Index of the next delay in reconnectDelaysSec. It is incremented for each scheduled retry
     * and reset to 0 on Connected, before a network-switch rebuild, and in cancelAutoReconnect.
     */
    /**
     * Reconnect counter; reconnectDelaysSec below holds five backoff steps, from 3 up to 30
     * seconds.
     */
    internal var reconnectAttempt = 0

    // Portal subscription data: usage bar + days remaining
    private var subUsedBytes = 0L

    /**
     * The sub fields hold the figures from the last updateSidebarUserInfo call and keep these
     * defaults until the first call.
     */
    /**
     * Zero is read as unlimited traffic, but only when subFairUse is null.
     */
    private var subTotalBytes = 0L

    /**
     * Null means no expiry and shows the unlimited text; values of 3 or less are drawn in the
     * status color.
     */
    private var subDaysRemaining: Long? = null

    /**
     * Doubles as the status key: the details sheet matches it against fixed values to choose the
     * badge text and also paints the badge with it, so it must stay a string Color.parseColor
     * accepts.
     */
    // Portal status color + label
    private var subStatusColorHex: String = "#00E676"

    private var subStatusLabel: String = tr("فعال", "Active")

    /**
     * Works in two steps: first it reads the display name from the content provider, then it reads
     * the whole text, which must be non-blank before it is parsed and the add-config dialog is
     * closed.
     */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { uri ->
                try {
                    // Kept when the query throws, returns no rows, lacks the DISPLAY_NAME column
                    // or gives a null name.
                    var fileName = "Imported.conf"
                    // The name lookup has its own try, so a failing query still lets the import go
                    // on with the default name.
                    try {
                        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                                if (nameIndex != -1) fileName = cursor.getString(nameIndex) ?: "Imported.conf"
                            }
                        }
                    } catch (e: Exception) { e.printStackTrace() }

                    // openInputStream may return null, which leaves fileContent null and falls
                    // into the empty-file branch.
                    val fileContent = contentResolver.openInputStream(uri)?.use { stream -> stream.bufferedReader().use { it.readText() } }
                    if (!fileContent.isNullOrBlank()) {
                        parseAndSaveCustomConfig(fileContent, fileName)
                        addConfigDialog?.dismiss()
                    } else {
                        setStatus(tr("فایل انتخاب شده خالی است", "The selected file is empty"))
                    }
                } catch (e: Exception) {
                    // Any failure while reading or parsing ends here, shown in the status line
                    // with the exception message.
                    setStatus(tr("خطا در ایمپورت فایل: ${e.message}", "File import failed: ${e.message}"))
                }
            }
        }
    }

    private val errorHidden = mutableListOf<android.view.View>()

    /**
     * Computed once, on first read, from powerSwitchDelegate and then cached.
     */
    private val powerSwitch: Boolean by lazy {
        powerSwitchDelegate(this)
    }

    // Reconnect backoff delays in seconds
    private val reconnectDelaysSec = intArrayOf(3, 6, 12, 20, 30)

    /**
     * A non-null value means a pulse is running, which keeps `setConnectingPulse(true)` from
     * stacking a second animator set.
     */
    private var pulseAnim: android.animation.AnimatorSet? = null

    // Pulsing circle shown while connecting, added below the other children of the halo wrapper.
    private var pulseView: android.view.View? = null

    private var baseWaveTop = 0

    private var waveLift = -1

    /**
     * Evaluated on first use; attachBaseContext checks newBase directly instead of reading this
     * property.
     */
    private val isTvDevice by lazy { TvSupport.isTv(this) }

    private fun isTv() = isTvDevice

    /** Whether the post-expiry renewal sheet has already been auto-shown. */
    private var endedSheetShown = false

    private var pendingEndedSheet = false

    /** The running fetchDashboardData load; serverConfigs is complete once it has ended. */
    private var dashboardLoadJob: Job? = null

    internal var messagePopup: androidx.appcompat.app.AlertDialog? = null

    /**
     * Runs before onCreate, so every resource lookup of this activity sees the chosen locale. The
     * language code comes from the AppSettings preferences and falls back to en when it is absent
     * or null.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = newBase.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("app_lang", "en") ?: "en"
        val locale = Locale(lang)
        // Also sets the JVM default, so Locale-dependent formatting outside resources follows the
        // app language.
        Locale.setDefault(locale)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(locale)
        // Layout direction follows the locale, so a right-to-left language mirrors the layout.
        config.setLayoutDirection(locale)
        // Applied to the same config before it becomes the activity's context, so the cap holds
        // for every view.
        capFontScale(config)
        // TV screens get a reduced density so the phone layouts fit
        if (TvSupport.isTv(newBase)) {
            // Example: 320 dpi becomes 320 × 0.72 = 230.4, which is truncated to 230.
            config.densityDpi = (config.densityDpi * 0.72f).toInt()
        }
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        // setLocales replaces the list that setLocale put in with this same single-locale list,
        // which is also now the process default.
        config.setLocales(localeList)
        // Only the derived context is attached; newBase keeps its original configuration.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /*
     * Builds and wires the home screen, in two phases. Before super.onCreate it applies the saved
     * theme and language and configures the shared panel client and VPN engine state. After that it
     * inflates the layout, shows or hides feature views based on resource booleans, sets up TV focus
     * handling, runs the intro only on a fresh start, and starts two lifecycle-bound collectors for
     * session and dashboard state. The spinner listener shares serverConfigs and
     * currentSelectedConfigIndex as the selection state. Clicks on the connect controls, the badge and
     * the location container go to mainViewModel, while the selector cards open the protocol and server pickers.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Debuggable builds only: the "test_crash" launch extra forces a crash.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            intent != null &&
            intent.getBooleanExtra("test_crash", false)
        ) {
            throw IllegalStateException("test crash")
        }
        // On "ours" builds the theme is forced to dark; otherwise the user's
        // saved choice applies.
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        val theme = if (!NetfastPanel.isOurs()) (prefs.getString("app_theme", "dark") ?: "dark") else "dark"
        // Both theme and language are applied before super.onCreate and before the layout is
        // inflated, so the views are created with them already in place.
        applyAppTheme(theme)
        // Apply saved language preference.
        applyLanguage(prefs.getString("app_lang", "en") ?: "en")
        super.onCreate(savedInstanceState)
        // Remember the WireGuard engine selected for this session.
        VpnSystemState.setWgViaMihomo(
            getSharedPreferences("AppSettings", MODE_PRIVATE)
                .getString("wg_engine", "native") == "mihomo"
        )
        watchCaptivePortal()
        // Stable device identity store for the panel client.
        apiClient.deviceIdStore = getSharedPreferences("device_identity", MODE_PRIVATE)
        apiClient.appContext = applicationContext
        // App version sent to the panel; keeps the client's default if the
        // package lookup fails or has no version name.
        runCatching {
            apiClient.appVersion =
                packageManager.getPackageInfo(packageName, 0).versionName ?: apiClient.appVersion
        }
        // Runs before inflation, so any world map view created from the layout already sees this
        // static flag.
        WorldMapView.setRectStyle(powerSwitch)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getPowerSwitch is checked three times in onCreate, so setupPowerSwitch and
        // applyParsDesign never both run.
        if (powerSwitch) setupPowerSwitch()

        if (!resources.getBoolean(R.bool.brand_header_badge)) binding.userSubscriptionBadge.visibility = View.GONE
        if (resources.getBoolean(R.bool.header_avatar)) setupAvatar()

        if (!powerSwitch) applyParsDesign()

        // Hide the connection details graph card when disabled.
        if (!resources.getBoolean(R.bool.home_details_graph)) {
            (binding.homeTrafficGraph.parent as? View)?.visibility = View.GONE
        }

        // World-map connection overlay, gated by home_world_map.
        if (resources.getBoolean(R.bool.home_world_map)) {
            binding.worldMap.visibility = View.VISIBLE
            // Re-position the map overlays once the power button has a real layout.
            binding.powerButtonHaloWrapper.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or_, ob ->
                if ((r - l) != (or_ - ol) || (b - t) != (ob - ot)) onCradleLayoutChange(binding.powerButtonHaloWrapper, l, t, r, b, ol, ot, or_, ob)
            }
        }

        // Logo in place of the text title.
        if (resources.getBoolean(R.bool.brand_header_logo)) {
            binding.headerLogo.visibility = View.VISIBLE
            // One listener shared by the badge and the logo: re-position the
            // header badges once their real sizes are known.
            val headerBadgesListener = View.OnLayoutChangeListener(::onHeaderLayoutChange)
            binding.userSubscriptionBadge.addOnLayoutChangeListener(headerBadgesListener)
            binding.headerLogo.addOnLayoutChangeListener(headerBadgesListener)
            // INVISIBLE rather than GONE, so the title keeps its layout space next to the logo.
            binding.appTitle.visibility = View.INVISIBLE
        }

        // Colour the trailing "VIP" of the app name gold.
        val name = getString(R.string.app_name)
        // The length check leaves a name that is exactly "VIP" uncoloured. For "AbcVIP" (length
        // 6), the span covers characters 3 to 6.
        if (name.endsWith("VIP") && name.length > 3) {
            binding.appTitle.text = SpannableString(name).apply {
                setSpan(
                    ForegroundColorSpan(0xFFD4AF37.toInt()),
                    name.length - 3, name.length,
                    0
                )
            }
        }

        if (isTv()) {
            setupTvSupport()
            // The first child of the drawer layout is centred for TV.
            val contentView = binding.drawerLayout.getChildAt(0)
            TvSupport.centerColumn(contentView)

            binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerOpened(drawerView: View) {
                    // Wait a frame for the drawer to become visible/focusable
                    binding.navView.post {
                        // Only rows currently attached to the RecyclerView are checked. If the nav
                        // view's first child is not a RecyclerView, the range is empty and focus
                        // falls back to the nav view itself.
                        val firstFocusable = (0 until ((binding.navView.getChildAt(0) as? RecyclerView)?.childCount ?: 0))
                            .map { (binding.navView.getChildAt(0) as RecyclerView).getChildAt(it) }
                            .firstOrNull { it.isFocusable && it.isShown }
                        (firstFocusable ?: binding.navView).requestFocus()
                    }
                }
                override fun onDrawerClosed(drawerView: View) {
                    // Return focus to the menu button when drawer closes
                    binding.menuIcon.requestFocus()
                }
            })

            // TV initial focus once the main layout is laid out.
            binding.root.post {
                val psc = binding.protocolSelectorCard
                val sc = binding.serverSelectorCard

                // Focus priority is the protocol card, then the server card, then the power halo,
                // depending on which one is currently shown.
                when {
                    psc.isShown -> psc.requestFocus()
                    sc.isShown -> sc.requestFocus()
                    else -> binding.powerButtonHaloWrapper.requestFocus()
                }
            }
        }

        // Initialize Logs, Traffic Monitor and system state
        VpnLogManager.init(applicationContext)
        TrafficMonitor.init(applicationContext)
        VpnSystemState.init(applicationContext)

        // Request notification permission if needed
        requestNotificationPermissionIfNeeded()

        // Handle Quick Settings tile/notification intents
        handleTileIntent(intent)
        // Both tile and resume intents are handled here for the launch intent.
        handleResumeIntent(intent)

        // Splash (+ first-launch onboarding). Each restored (recreated) activity
        // skips the intro so it never flashes again on rotation / process restore.
        if (savedInstanceState == null) {
            val ctrl = IntroController(
                prefs = prefs,
                splashOverlay = binding.splashOverlay,
                splashRing = binding.splashRing,
                splashLogo = binding.splashLogo,
                onboardingOverlay = binding.onboardingOverlay,
                onbIcon = binding.onbIcon,
                onbTitle = binding.onbTitle,
                onbText = binding.onbText,
                onbDots = listOf(binding.onbDot1, binding.onbDot2, binding.onbDot3),
                onbNext = binding.onbNext,
                onbSkip = binding.onbSkip,
            )
            ctrl.setOnDone { }
            ctrl.start()
        } else {
            // On recreation the intro never runs, so its overlay has to be hidden here or it would
            // cover the screen.
            binding.splashOverlay.visibility = View.GONE
        }

        configManager = ConfigManager(this)
        locationCooldownEndMillis = prefs.getLong("location_cooldown_end_millis", 0)
        // An end time that has already passed resets to 0. For example, a stored value of 1000
        // with a current time of 2000 becomes 0.
        if (locationCooldownEndMillis <= System.currentTimeMillis()) locationCooldownEndMillis = 0L

        binding.menuIcon.setOnClickListener { binding.drawerLayout.openDrawer(GravityCompat.START) }

        setupSidebar()

        setupPanelMessages()
        setupPanelLinks()

        // Collect session state while the activity is started.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels the collector when the activity stops and restarts it on
            // each start, so updates only reach visible views.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectSessionState(this@MainActivity)
            }
        }
        // Connection-details toggle: collapsible panel on the home screen.
        binding.homeDetailsToggle.setOnClickListener {
            // The stored flag defaults to false, so the first tap shows the details. The new value
            // is saved before the panel is updated.
            val show = prefs.getBoolean("show_home_details", false).not()
            prefs.edit().putBoolean("show_home_details", show).apply()
            updateHomeDetails(show)
        }
        // Restores the last saved expanded state when the activity is created.
        updateHomeDetails(prefs.getBoolean("show_home_details", false))

        // Collect dashboard state while the activity is started.
        lifecycleScope.launch {
            // Runs as a separate coroutine, so dashboard collection proceeds independently of
            // session collection.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectDashboardState(this@MainActivity)
            }
        }

        binding.protocolSelectorCard.setOnClickListener { onProtocolSelectorClick() }
        binding.serverSelectorCard.setOnClickListener { onServerSelectorClick() }

        // A valid spinner selection becomes the current config and refreshes the cards.
        binding.protocolSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips positions outside serverConfigs, such as a negative position or a list
                // that has shrunk since the spinner was filled.
                if (position < 0 || position >= serverConfigs.size) return
                currentSelectedConfigIndex = position
                val profile = serverConfigs[position]
                updateSelectedCards(profile)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Connect: the button wrapper, halo and icon share one click listener.
        val connectClick = View.OnClickListener { mainViewModel.onMainActionClicked() }
        binding.connectButtonWrapper.setOnClickListener(connectClick)
        binding.powerButtonHaloWrapper.setOnClickListener(connectClick)
        binding.powerIcon.setOnClickListener(connectClick)
        binding.userSubscriptionBadge.setOnClickListener { mainViewModel.onDonateClicked() }
        binding.liveGeoIpContainer.setOnClickListener { mainViewModel.onDashboardLocationClicked() }

        // Initial dashboard load. It runs last, after the listeners and collectors are in place.
        fetchDashboardData()
    }

    /*
     * The main VPN home screen. It keeps the world-map hole and header logo in step with layout
     * changes, adjusts the home layout for TV, and sends taps to pickers, login or subscription
     * sheets, and connect or disconnect. Connect and disconnect decisions read the shared fields
     * activeProvider, connectJob and lastPowerTap, plus the system VPN state. A hand-entered config is
     * saved from the add-config dialog, and a picked file comes back through filePickerLauncher's
     * result callback.
     */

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
        val token = apiClient.accessToken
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

    /*
     * Runs the main screen's sidebar drawer, portal login session, avatar tiles and the saving of
     * user-supplied VPN configs. setupSidebar restores the tokens kept in the LoginPrefs preferences
     * onto apiClient and registers callbacks on it: one writes refreshed tokens back, one offers
     * remembered credentials, and one drops the UI to guest state when the session expires.
     * updateUserLoginUi and handleSessionExpired switch the drawer header, top-bar label and
     * login/logout menu title between user and guest text, then call syncAvatar. The avatar fields
     * stay null until setupAvatar runs. parseAndSaveCustomConfig detects the protocol from the config
     * text, builds a VpnProfile and saves it through configManager, which must be initialized first.
     */

    private fun parseAndSaveCustomConfig(text: String, fallbackName: String) {
        var protocol: String? = null
        val lowerText = text.lowercase(Locale.US)
        
        when {
            lowerText.contains("vless://") || lowerText.contains("vmess://") || lowerText.contains("trojan://") -> protocol = "singbox"
            lowerText.contains("[interface]") && lowerText.contains("[peer]") -> protocol = "wireguard"
            lowerText.contains("client") && lowerText.contains("remote") -> protocol = "openvpn"
            fallbackName.lowercase(Locale.ROOT).endsWith(".conf") -> {
                protocol = "wireguard"
            }
        }

        // On an unknown format it shows a status message and returns, so nothing is saved and the
        // dashboard is not refreshed.
        if (protocol == null) {
            setStatus(tr("فرمت کانفیگ ناشناخته است. (باید شامل [Interface] برای وایرگارد باشد)", "Unknown config format (a WireGuard config must contain [Interface])"))
            return
        }

        val profileName = if (fallbackName == "Pasted Config") {
            val match = Regex("#(.*)$").find(text)
            match?.groupValues?.get(1)?.ifEmpty { "Custom Config" } ?: "Custom Config"
        } else {
            fallbackName
        }
        // Names longer than 25 characters are cut to 25 and get "...", so a 30-character name is
        // shown as 28 characters.
        val finalName = if (profileName.length > 25) profileName.take(25) + "..." else profileName

        // The raw text is stored only in the field that matches the detected protocol.
        val profile = VpnProfile(
            finalName,
            protocol,
            "custom",
            0,
            wireGuardConfig = if (protocol == "wireguard") text else null,
            singBoxConfig = if (protocol == "singbox") text else null,
            caCert = if (protocol == "openvpn") text else null
        )

        configManager.addCustomConfig(profile)
        setStatus(getString(R.string.config_saved))
        fetchDashboardData()
    }

    /**
     * Wires the sidebar menu, its version line and header, and the portal session
     * callbacks. In the wave layout the drawer panel is sized to the font scale,
     * pinned to the screen left and relaid out by [layoutNavCradle] whenever the
     * drawer starts moving.
     */
    private fun setupSidebar() {
        // Every item runs its action, closes the drawer on the side chosen by getDrawerSide, and
        // returns true to consume the click.
        binding.navView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_settings -> showSettingsBottomSheet()
                R.id.nav_add_config -> showAddConfigDialog()
                R.id.nav_support -> openTelegram(PanelLinks.links.value.support)
                R.id.nav_tg_channel -> openTelegram(PanelLinks.links.value.channel)
                R.id.nav_logs -> showLogsDialog()
                R.id.nav_messages -> showMessagesSheet()
                R.id.nav_logout -> {
                    // The logout item also serves as the login entry when there is no token;
                    // updateUserLoginUi retitles it to match.
                    if (!apiClient.accessToken.isNullOrEmpty()) {
                        confirmLogout()
                    } else {
                        showLoginBottomSheet()
                    }
                }
            }
            binding.drawerLayout.closeDrawer(getDrawerSide())
            true
        }

        // Fill the version line
        val versionText = findViewById<TextView>(R.id.sidebarVersionText)
        // If the package lookup fails, only the app name is shown; a null versionName falls back
        // to "1.0.0".
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName ?: "1.0.0"
            versionText?.text = getString(R.string.sidebar_version_format, version, getString(R.string.app_name))
        } catch (e: Exception) {
            versionText?.text = getString(R.string.app_name)
        }

        // Header row → subscription details (guests are sent to log in first).
        val headerView = binding.navView.getHeaderView(0)

        if (resources.getBoolean(R.bool.home_cradle_wave)) {
            headerView.findViewById<View>(R.id.navWorldMap)?.visibility = View.VISIBLE

            // Panel width follows the font scale, kept between half and 85% of the screen.
            val screenWidth = resources.displayMetrics.widthPixels
            // At fontScale 1.0 and density 2.75, (72+125)·2.75 = 541 px. On a 1080 px screen that
            // sits between 540 and 918, so the panel is 541 px wide.
            val wantedWidth = ((72f + 125f * resources.configuration.fontScale) * resources.displayMetrics.density).toInt()
            val panel = binding.navView.parent as View
            val panelParams = panel.layoutParams
            panelParams.width = maxOf(screenWidth / 2, minOf(wantedWidth, screenWidth * 85 / 100))
            panel.layoutParams = panelParams

            // The panel opens from the physical left even under RTL.
            val drawerPanel = binding.navView.parent as View
            val drawerParams = drawerPanel.layoutParams as DrawerLayout.LayoutParams
            drawerParams.gravity = Gravity.LEFT
            drawerPanel.layoutParams = drawerParams

            // The header is forced LTR so its content lines up with a panel that opens from the
            // physical left.
            binding.navView.getHeaderView(0)?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            pinTopBarLtr()

            binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerStateChanged(newState: Int) {
                    // Relays out on every drag or settle transition, so the cradle is laid out
                    // before the panel becomes visible while opening or closing.
                    if (newState != DrawerLayout.STATE_IDLE) {
                        layoutNavCradle()
                    }
                }
            })
        }
        
        // Read persisted token and username and update status
        val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        // Tokens are restored before the login UI is drawn, so a stored session shows as logged
        // in.
        apiClient.accessToken = prefs.getString("accessToken", null)
        apiClient.refreshToken = prefs.getString("refreshToken", null)

        // Each token refresh rewrites both keys, and a null value is stored as null.
        apiClient.onTokensUpdated = { access, refresh ->
            val currentPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
            currentPrefs.edit()
                .putString("accessToken", access)
                .putString("refreshToken", refresh)
                .apply()
        }

        // Credentials for a transparent re-login are offered only when the user
        // has ticked "Remember Me".
        apiClient.credentialsProvider = {
            val p = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
            val rememberMe = p.getBoolean("remember_me", false)
            val u = p.getString("username", null)
            val pw = p.getString("password", null)
            // Returns a username/password pair only when Remember Me is set and both values are
            // non-blank; otherwise it returns null.
            if (rememberMe && !u.isNullOrBlank() && !pw.isNullOrBlank()) u to pw else null
        }

        // The session is gone: fall back to the guest state on the UI thread.
        apiClient.onSessionExpired = {
            // Posting to the UI thread lets handleSessionExpired touch views whichever thread
            // fires the callback.
            runOnUiThread { handleSessionExpired() }
        }

        // The "Guest" default is treated as logged out by updateUserLoginUi.
        val savedUsername = prefs.getString("username", "Guest")
        updateUserLoginUi(!apiClient.accessToken.isNullOrEmpty(), savedUsername)

        // Deferred to the root view's queue so the login prompt opens after the first layout.
        binding.root.post { showLoginIfRequired() }

        headerView.setOnClickListener {
            binding.drawerLayout.closeDrawer(getDrawerSide())
            if (!apiClient.accessToken.isNullOrEmpty()) {
                showSubscriptionDetailsBottomSheet()
            } else {
                showLoginBottomSheet()
            }
        }
    }

    /**
     * Pins the top-bar controls by screen side instead of start/end, so under the
     * RTL wave layout the menu button stays on the left, the profile badge on the
     * right, and the messages button right of the menu button.
     */
    private fun pinTopBarLtr() {
        // Clears all four start/end constraints by passing UNSET, then anchors the view to the
        // parent's left or right edge. The start or end margin moves to the matching left or right
        // margin, so the spacing is kept.
        fun pin(startIds: Int, leftIds: Int, view: View, startSide: Boolean) {
            val lp = view.layoutParams as ConstraintLayout.LayoutParams
            // The margin is read here, before it is zeroed below.
            val margin = if (startSide) lp.marginStart else lp.marginEnd
            lp.startToStart = startIds; lp.startToEnd = startIds
            lp.endToEnd = startIds; lp.endToStart = startIds
            lp.marginStart = 0; lp.marginEnd = 0
            if (startSide) { lp.leftToLeft = leftIds; lp.leftMargin = margin }
            else { lp.rightToRight = leftIds; lp.rightMargin = margin }
            view.layoutParams = lp
        }
        pin(ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.PARENT_ID, binding.menuIcon, true)
        pin(ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.PARENT_ID, binding.userSubscriptionBadge, false)
        // The messages button is re-anchored to the menu icon's right edge instead of its end
        // edge, so it follows the left-pinned icon.
        val lp = binding.btnMessages.layoutParams as ConstraintLayout.LayoutParams
        lp.startToEnd = ConstraintLayout.LayoutParams.UNSET
        lp.leftToRight = binding.menuIcon.id
        binding.btnMessages.layoutParams = lp
    }

    /**
     * The edge the sidebar sits on for this layout: the wave layout pins its panel
     * to the screen left, the others use the layout's start edge.
     */
    private fun getDrawerSide(): Int {
        // closeDrawer needs the gravity the panel really has, so this mirrors the LEFT set in
        // setupSidebar.
        return if (resources.getBoolean(R.bool.home_cradle_wave)) Gravity.LEFT else Gravity.START
    }

    /** A known session just died — settle the UI in the guest state and reach for a fresh login. */
    private fun handleSessionExpired() {
        PanelMessages.reset(this)
        val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        // Clears the tokens in memory and in preferences; the saved username and remembered
        // credentials are kept.
        apiClient.accessToken = null
        apiClient.refreshToken = null
        prefs.edit().remove("accessToken").remove("refreshToken").apply()
        // With no username passed, the guest branch runs.
        updateUserLoginUi(false)

        Toast.makeText(this, getString(R.string.session_expired_msg), Toast.LENGTH_LONG).show()
        showLoginBottomSheet()
    }

    fun updateUserLoginUi(isLoggedIn: Boolean, username: String? = null) {
        val headerView = binding.navView.getHeaderView(0)
        val usernameTv = headerView.findViewById<TextView>(R.id.navUsername)
        val statusTv = headerView.findViewById<TextView>(R.id.navUserStatus)

        val logoutMenuItem = binding.navView.menu.findItem(R.id.nav_logout)

        // A user counts as logged in only with a token and a non-blank name other than "Guest" in
        // any case. For example, (true, "guest") still shows the guest UI.
        if (isLoggedIn && !username.isNullOrBlank() && !username.equals("Guest", ignoreCase = true)) {
            usernameTv?.text = getString(R.string.nav_user_greeting, username)
            binding.subscriptionStatusText.text = username
            logoutMenuItem?.title = getString(R.string.nav_logout)
        } else {
            usernameTv?.text = getString(R.string.nav_user_greeting, getString(R.string.guest_user))
            // The status line is cleared only for guests; the logged-in branch leaves it as it
            // was.
            statusTv?.text = ""
            binding.subscriptionStatusText.text = getString(R.string.login_button)
            logoutMenuItem?.title = getString(R.string.nav_login)
        }

        // Reflect the new login state onto the avatars.
        syncAvatar()
    }

    /**
     * Replaces the top-bar subscription badge's images and the drawer header's
     * logo with avatar tiles; [syncAvatar] keeps them in step with the login state.
     */
    private fun setupAvatar() {
        val density = resources.displayMetrics.density

        // Top-bar badge → clean rounded tile. The badge is a LinearLayout wrapper;
        // its children are hidden, the wrapper is resized to 42dp and one
        // AvatarView fills it.
        val badge = binding.userSubscriptionBadge
        // The original children are hidden rather than removed, so the badge keeps them alongside
        // the added tile.
        for (i in 0 until badge.childCount) badge.getChildAt(i).visibility = View.GONE
        badge.background = null
        badge.setPadding(0, 0, 0, 0)
        // At density 3, the 42dp size gives a tile of 126 px in each dimension.
        badge.layoutParams = badge.layoutParams.apply { height = (42f * density).toInt(); width = (42f * density).toInt() }
        val tile = AvatarView(this)
        badge.addView(tile, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT
        ))
        headerAvatar = tile

        // Drawer-header logo → show the tile in its place (logged in / out alike).
        val headerView = binding.navView.getHeaderView(0)
        headerView.findViewById<View>(R.id.navLogo)?.visibility = View.GONE
        navAvatar = headerView.findViewById<AvatarView>(R.id.navAvatar)?.apply {
            visibility = View.VISIBLE
        }

        // Fills both tiles right away for the current login state.
        syncAvatar()
    }

    /*
     * The activity code here drives the secondary screens around a VPN account: avatar state, links
     * out to a browser or Telegram, dialogs for extra volume, renewal, logs and logout, and the
     * emergency top-up flow. The top-up flow runs in a fixed order: bindEmergencyCharge loads offers
     * for the ids in endedServices, confirmEmergencyCharge asks the user, and claimEmergencyCharge
     * performs the claim and closes the detail sheet on success. Portal calls go through the shared
     * apiClient on Dispatchers.IO inside lifecycleScope, and the views are updated after withContext
     * returns. Every user-facing text passes a Persian and an English variant to tr.
     */

    /**
     * Gives both avatars the same name and status colour, so they always show the same state.
     */
    private fun syncAvatar() {
        headerAvatar ?: return
        // A null or empty token counts as logged out, so a username left in LoginPrefs is ignored.
        val hasToken = !apiClient.accessToken.isNullOrEmpty()
        val username = if (hasToken) getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("username", null) else null
        // The status colour is the current tint of the status dot, and it is only read when a
        // username was found; otherwise null is passed.
        val statusColor = if (username != null) binding.subscriptionStatusDot.backgroundTintList?.defaultColor else null

        listOfNotNull(headerAvatar, navAvatar).forEach {
            it.setName(username)
            it.setStatus(statusColor)
        }
    }

    /**
     * Opens a URL in the browser, or shows a toast when the device
     * has no app that can handle the link.
     */
    private fun openBrowserUrl(url: String) {
        // Any exception, such as no activity matching the VIEW intent, ends in a toast instead of
        // a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, tr("امکان باز کردن مرورگر وجود ندارد", "Could not open the browser"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openTelegram(usernameOrChannel: String) {
        val match = Regex("""^https?://(?:t\.me|telegram\.me)/([^/?#]+)""").find(usernameOrChannel)
        // An http link to any other host goes straight to the browser.
        if (match == null && usernameOrChannel.startsWith("http")) {
            openBrowserUrl(usernameOrChannel)
            return
        }
        // Without a match the whole input is used, so "@news" becomes "news".
        val clean = (match?.groupValues?.get(1) ?: usernameOrChannel).removePrefix("@")
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$clean"))
            startActivity(intent)
        } catch (e: Exception) {
            openBrowserUrl("https://t.me/$clean")
        }
    }

    /**
     * Resellers only get a contact note with OK; other users get the pack message, or a default
     * text, plus an optional route to renewal.
     */
    private fun showExtraVolumeInfo(fup: FairUse, reseller: Boolean) {
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(tr("خرید حجم اضافه", "Buy extra volume"))
        if (reseller) {
            builder.setMessage(
                tr("برای خرید حجم اضافه با نماینده خود تماس بگیرید.", "Contact your reseller to buy extra volume.")
            )
                .setPositiveButton(tr("باشه", "OK"), null)
        } else {
            builder.setMessage(
                fup.packMessage ?: tr("حجم اضافه را از پورتال یا ربات خرید کنید.", "Buy extra volume in the portal or the bot.")
            )
            // The resource flag decides whether the dialog can open the renewal sheet or only
            // offers OK.
            if (resources.getBoolean(R.bool.show_renew_button)) {
                builder.setPositiveButton(tr("پورتال / ربات", "Portal / bot")) { _, _ -> showRenewalOptionsDialog() }
                    .setNegativeButton(tr("بستن", "Close"), null)
            } else {
                builder.setPositiveButton(tr("باشه", "OK"), null)
            }
        }
        builder.show()
    }

    /**
     * Formats an emergency top-up size given in megabytes, using gigabytes
     * from 1024 MB upwards.
     */
    fun emergencySize(mb: Int): String = when {
        mb >= 1024 && mb % 1024 == 0 -> tr("${mb / 1024} گیگابایت", "${mb / 1024} GB")
        mb >= 1024 -> {
            val gb = mb / 1024.0
            tr(String.format(Locale.US, "%.1f گیگابایت", gb), String.format(Locale.US, "%.1f GB", gb))
        }
        else -> tr("$mb مگابایت", "$mb MB")
    }

    /**
     * Picks reseller wording or portal/support wording based on hide_contact_links; null or any
     * other reason yields null.
     */
    fun emergencyReasonNote(reason: String?): String? {
        val noContact = resources.getBoolean(R.bool.hide_contact_links)
        return when (reason) {
            "already_claimed" -> if (noContact) {
                tr("شارژ اضطراری این دوره استفاده شده است. برای ادامه، سرویس را از نماینده خود تمدید کنید.", "The emergency top-up was already used this period. Renew through your reseller to continue.")
            } else {
                tr("شارژ اضطراری این دوره استفاده شده است. برای ادامه، سرویس را از پرتال تمدید کنید.", "The emergency top-up was already used this period. Renew in the portal to continue.")
            }
            "suspended" -> if (noContact) {
                tr("سرویس معلق است؛ با نماینده خود تماس بگیرید.", "The service is suspended; contact your reseller.")
            } else {
                tr("سرویس معلق است؛ با پشتیبانی تماس بگیرید.", "The service is suspended; contact support.")
            }
            else -> null
        }
    }

    /** Binds the emergency top-up button and note of a service detail sheet
     *  for the ended services. */
    private fun bindEmergencyCharge(sheetView: View, sheet: BottomSheetDialog) {
        // Takes a copy of the ids, so changes to the map while the coroutine runs do not affect
        // the loop.
        val serviceIds = endedServices.keys.toList()
        if (serviceIds.isEmpty()) return
        val btn = sheetView.findViewById<Button>(R.id.btnEmergencyCharge)
        val note = sheetView.findViewById<TextView>(R.id.subDetailEmergencyNote)
        lifecycleScope.launch {
            // Tries services in map order; failed calls are skipped, and the first successful
            // response alone decides the button.
            for (serviceId in serviceIds) {
                val result = withContext(Dispatchers.IO) { apiClient.getEmergencyCharge(serviceId) }
                if (result !is ApiResult.Success) continue
                val ec: EmergencyCharge = result.data
                note.visibility = View.VISIBLE
                note.text = emergencyReasonNote(ec.reason)
                // When available, the button offers the small top-up and binds this serviceId and
                // its sizes for the confirmation dialog.
                if (ec.available) {
                    val sizeStr = emergencySize(ec.smallMb)
                    btn.text = tr("⚡ شارژ اضطراری $sizeStr (${ec.smallDays} روز)", "⚡ Emergency top-up $sizeStr (${ec.smallDays} days)")
                    btn.isEnabled = true
                    btn.setOnClickListener {
                        confirmEmergencyCharge(serviceId, ec.smallMb, ec.smallDays, sheet, btn)
                    }
                } else {
                    btn.text = tr("شارژ اضطراری استفاده شده", "Emergency top-up already used")
                    btn.isEnabled = false
                }
                // Leaves the coroutine so the hiding code below only runs when every call failed
                // or there were no successes.
                return@launch
            }
            // Nothing could be loaded — hide both elements rather than mislead.
            btn.visibility = View.GONE
            note.visibility = View.GONE
        }
    }

    /**
     * Only asks for confirmation; nothing is claimed unless the positive button calls
     * claimEmergencyCharge.
     */
    fun confirmEmergencyCharge(serviceId: String, mb: Int, days: Int, sheet: BottomSheetDialog, btn: Button) {
        val gbLabel = emergencySize(mb)
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("شارژ اضطراری", "Emergency top-up"))
            .setMessage(
                tr("$gbLabel حجم و $days روز اعتبار به سرویس اضافه شود؟\nاین امکان فقط یک‌بار تا تمدید بعدی وجود دارد.", "Add $gbLabel and $days day(s) to the service?\nThis is available only once until the next renewal.")
            )
            .setPositiveButton(tr("فعال‌سازی", "Activate")) { _, _ -> claimEmergencyCharge(serviceId, sheet, btn) }
            .setNegativeButton(tr("انصراف", "Cancel"), null)
            .show()
    }

    private fun claimEmergencyCharge(serviceId: String, sheet: BottomSheetDialog, btn: Button) {
        // Kept so the label can be restored if the claim fails.
        val originalText = btn.text
        // Disabling the button before the request stops a second claim while the first is in
        // flight.
        btn.isEnabled = false
        btn.text = tr("در حال فعال‌سازی…", "Activating…")
        lifecycleScope.launch {
            when (val result = withContext(Dispatchers.IO) { apiClient.claimEmergencyCharge(serviceId) }) {
                is ApiResult.Success -> {
                    Toast.makeText(
                        this@MainActivity,
                        tr("✅ ${result.data.message} (${emergencySize(result.data.addedMb)})", "✅ ${result.data.message} (${emergencySize(result.data.addedMb)})"),
                        Toast.LENGTH_LONG
                    ).show()
                    // Closing the sheet on success avoids leaving a button bound to an offer that
                    // has now been used.
                    sheet.dismiss()
                }
                else -> {
                    // Any non-success result re-enables the button so the user can retry.
                    btn.text = originalText
                    btn.isEnabled = true
                    Toast.makeText(this@MainActivity, tr("خطا در فعال‌سازی. دوباره تلاش کنید.", "Activation failed. Try again."), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Offers Telegram bot and web portal renewal in a bottom sheet; each card closes the sheet
     * before leaving the app.
     */
    private fun showRenewalOptionsDialog() {
        val sheet = createCleanBottomSheet()
        val view: View = layoutInflater.inflate(R.layout.dialog_renew_options, null)
        sheet.setContentView(view)

        val cardBot: View = view.findViewById(R.id.cardRenewTelegramBot)
        val cardPortal: View = view.findViewById(R.id.cardRenewWebPortal)
        val botTarget = PanelLinks.renewLink()
        // Hide the Telegram option when no renewal link is configured.
        cardBot.visibility = if (botTarget.isBlank()) View.GONE else View.VISIBLE

        cardBot.setOnClickListener {
            sheet.dismiss()
            openTelegram(botTarget)
        }

        cardPortal.setOnClickListener {
            sheet.dismiss()
            openBrowserUrl("https://portal.example")
        }

        sheet.show()
    }

    private fun showLogsDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(Color.parseColor("#0B0E14"))
        }
        val scroll = ScrollView(this)
        val logText = TextView(this).apply {
            // The text is a snapshot taken when the dialog opens and does not update while it is
            // shown.
            text = VpnLogManager.getAllLogsText().ifBlank { tr("هیچ لاگی ثبت نشده است.", "No logs yet.") }
            setTextColor(Color.parseColor("#00E5FF"))
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setPadding(16, 16, 16, 16)
        }
        scroll.addView(logText)
        // The scroll area has a fixed height of 600 pixels, and longer logs scroll inside it.
        container.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 600
        ))
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.nav_logs))
            .setView(container)
            .setPositiveButton(getString(R.string.copy_logs)) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Reads the logs again when copying, so lines added after the dialog opened are
                // included.
                cm.setPrimaryClip(ClipData.newPlainText("VPN Logs", VpnLogManager.getAllLogsText()))
                setStatus(getString(R.string.logs_copied))
            }
            .setNeutralButton(getString(R.string.clear_logs)) { _, _ ->
                VpnLogManager.clear()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Logout only runs after the user confirms; cancel does nothing.
     */
    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.logout_confirm_title))
            .setMessage(getString(R.string.logout_confirm_message))
            .setPositiveButton(getString(R.string.yes_logout)) { _, _ ->
                performLogout()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /*
     * Handles the account side of the main screen: signing out, wiping per-account server data, and
     * presenting the login bottom sheet. Logout runs as one coroutine that stops the tunnel, asks the
     * server to end the session, clears stored preferences and tokens, then reopens the login sheet.
     * The sheet is gated when the brand resource requires login and no access token is held. A gated
     * sheet cannot be dismissed and, on phones, becomes an opaque full page. On TV devices the sheet
     * shows a QR panel beside the form, and credentials received through it are typed in and
     * submitted. A device-limit error can be turned into a picker that hands the chosen device id to a
     * callback.
     */

    private fun performLogout() {
        // Running in lifecycleScope lets the later delay suspend rather than block, and the whole
        // sequence is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            // Stop auto-reconnect, then drop the tunnel.
            try {
                // Auto-reconnect is cancelled before the disconnect so the dropped tunnel is not
                // brought back. Any failure is only logged, so the local clean-up below still
                // runs.
                cancelAutoReconnect()
                activeProvider?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Best-effort server-side logout.
            try {
                // A failed server logout, for example when offline, is ignored so the user is
                // still signed out locally.
                apiClient.logout()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Committed clears of the saved login and connection data.
            getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().clear().commit()
            // This line and the one above use commit(), which writes synchronously, so the sheet
            // shown at the end reads empty username and password fields.
            getSharedPreferences("ConnectionCache", Context.MODE_PRIVATE).edit().clear().commit()
            forgetPreviousAccountServers()

            // With no access token, showLoginBottomSheet builds the gated, non-cancellable sheet
            // whenever login is required.
            apiClient.accessToken = null
            apiClient.refreshToken = null

            // Clear panel message cache
            PanelMessages.reset(this@MainActivity)

            serverConfigs.clear()
            currentSelectedConfigIndex = 0

            updateUserLoginUi(false)
            setStatus("Logged out")

            Toast.makeText(this@MainActivity, tr("خروج از حساب با موفقیت انجام شد", "Logged out successfully"), Toast.LENGTH_SHORT).show()

            // Show the login sheet after a short delay.
            delay(200)
            // showLoginBottomSheet returns early if a sheet is already showing, so repeated
            // logouts do not stack sheets.
            showLoginBottomSheet()
        }
    }

    /**
     * Drop all saved server/profile data from the previous account.
     */
    fun forgetPreviousAccountServers() {
        VpnSystemState.forgetSavedProfile(this)
        getSharedPreferences("ConnectionCache", Context.MODE_PRIVATE).edit().clear().commit()
        // Only the cached services JSON is removed here, so the saved username, password and
        // remember_me survive this call.
        getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit()
            .remove("cached_services_json").commit()
        // Unlike the commits above, apply() writes asynchronously. Dropping the last server name
        // and protocol keeps a new account from restoring the previous selection.
        getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit()
            .remove("last_selected_server_name")
            .remove("last_selected_proto")
            .apply()
        serverConfigs.clear()
        // In-memory state is reset together with the stored data.
        endedServices.clear()
        subFairUse = null
        currentSelectedConfigIndex = 0
    }

    // region Login (bottom sheet shown inside the main window)

    private fun loginRequired(): Boolean = resources.getBoolean(R.bool.login_required)

    /**
     * While either overlay is visible, the gate holds but defers opening the sheet.
     */
    private fun introShowing(): Boolean =
        binding.splashOverlay.visibility == View.VISIBLE ||
            binding.onboardingOverlay.visibility == View.VISIBLE

    /**
     * Login gate. When the brand sets `login_required` and no access token exists, the
     * login sheet is shown, unless the splash / onboarding intro is still showing or the
     * activity is finishing or destroyed.
     *
     * Returns true if the gate holds (overlays/content must not be shown/loaded).
     */
    private fun showLoginIfRequired(): Boolean {
        if (!loginRequired()) return false
        if (!apiClient.accessToken.isNullOrEmpty()) return false
        // The gate still returns true when the sheet is not opened now. Example: login_required is
        // true, the token is an empty string and the splash is visible, so no sheet opens and true
        // is returned.
        if (!introShowing() && !isFinishing && !isDestroyed) showLoginBottomSheet()
        return true
    }

    /**
     * Turn the gate sheet into an opaque full page: solid background, title hidden,
     * the logo added above the login form, no dim and full height.
     */
    private fun makeLoginFullPage(dialog: BottomSheetDialog, sheetView: View) {
        // This relies on the layout's structure: child 0 of the sheet view is the form column, and
        // child 0 of that column is the title.
        sheetView.setBackgroundColor(getColor(R.color.bg_sheet))
        (sheetView as? ViewGroup)?.getChildAt(0)?.let { form ->
            val col = form as? LinearLayout
            col?.getChildAt(0)?.visibility = View.GONE // title
            // Logo above the form.
            if (col != null) {
                val d = resources.displayMetrics.density
                val logo = ImageView(this).apply {
                    setImageResource(R.drawable.login_logo)
                    adjustViewBounds = true
                    contentDescription = getString(R.string.app_name)
                }
                // Index 1 puts the logo right after the hidden title, making it the first visible
                // child. At density 2.0 the logo is 220 px wide with a 56 px bottom margin.
                col.addView(
                    logo,
                    1,
                    LinearLayout.LayoutParams((110 * d).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
                        .apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = (28 * d).toInt()
                        },
                )
            }
            // Center the form vertically and let it fill the page height.
            col?.gravity = Gravity.CENTER_VERTICAL
            col?.layoutParams = col?.layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        // A dim amount of zero removes the scrim behind the sheet.
        dialog.window?.setDimAmount(0f)
        dialog.window?.statusBarColor = getColor(R.color.bg_sheet)
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        // At show time the Material container is made transparent so the sheet's solid color is
        // what shows. Both the container and the sheet are stretched to full height before the
        // sheet is expanded again.
        dialog.setOnShowListener {
            dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.apply {
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            }
            sheetView.layoutParams = sheetView.layoutParams?.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    private fun showLoginBottomSheet() {
        // A call while the sheet is showing does nothing; otherwise the new dialog replaces the
        // stored reference.
        if (loginSheet?.isShowing == true) return
        val dialog = createCleanBottomSheet().also { loginSheet = it }
        // gated is evaluated once, when the sheet is created.
        val gated = loginRequired() && apiClient.accessToken.isNullOrEmpty()
        if (gated) {
            // The gated sheet can't be cancelled or dragged away; back press closes the app.
            dialog.window?.setWindowAnimations(R.style.LoginPageFade)
            dialog.setCancelable(false)
            dialog.behavior.isDraggable = false
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    // Back on key-up finishes the activity. Returning true consumes the event, and
                    // every other key falls through.
                    finish(); true
                } else false
            }
        }
        // Start full-height.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        // The layout is inflated without a parent, so its layout params come from whichever
        // container it is added to below.
        val sheetView = layoutInflater.inflate(R.layout.dialog_login, null)
        // TV devices: two-column layout with the QR panel and the login form side by side.
        if (isTv()) {
            // Two-column layout: QR panel first, then the login form.
            val row = android.widget.LinearLayout(this).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity     = android.view.Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_bottom_sheet)
            }
            // TV auto-login: received credentials are filled in and submitted.
            val tvLogin = TvLogin(getString(R.string.app_name)) { user, pass ->
                sheetView.findViewById<EditText>(R.id.loginSheetUsername).setText(user)
                // The callback fills the same fields and clicks submit, so TV auto-login goes
                // through the same click handler, including the empty checks and the remember
                // flag.
                sheetView.findViewById<EditText>(R.id.loginSheetPassword).setText(pass)
                sheetView.findViewById<View>(R.id.loginSheetSubmitBtn).performClick()
            }
            // If start throws, the token is null and the QR panel is built from null.
            val tvToken = runCatching { tvLogin.start() }.getOrNull()
            val qrPanel = TvLogin.buildQrPanel(this, tvToken)
            // Both columns use zero width and weight 1, so they split the row evenly.
            row.addView(qrPanel, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The form's own background is dropped because the row already carries
            // bg_bottom_sheet.
            sheetView.background = null
            row.addView(sheetView, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            dialog.setContentView(row)
            // Stop TvLogin when dialog is dismissed
            dialog.setOnDismissListener { tvLogin.stop() }
            dialog.window?.setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        } else {
            dialog.setContentView(sheetView)
            // Full-page styling applies only to gated phone sheets; TV sheets keep the two-column
            // row.
            if (gated) makeLoginFullPage(dialog, sheetView)
        }

        val usernameField = sheetView.findViewById<EditText>(R.id.loginSheetUsername)
        val passwordField = sheetView.findViewById<EditText>(R.id.loginSheetPassword)
        val rememberCheck = sheetView.findViewById<CheckBox>(R.id.loginSheetRememberMe)
        val loginBtn      = sheetView.findViewById<MaterialButton>(R.id.loginSheetSubmitBtn)
        val progress      = sheetView.findViewById<ProgressBar>(R.id.loginSheetProgressBar)
        val errorText     = sheetView.findViewById<TextView>(R.id.loginSheetErrorText)

        val loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        usernameField.setText(loginPrefs.getString("username", ""))
        passwordField.setText(loginPrefs.getString("password", ""))
        // remember_me defaults to true when it has never been stored.
        rememberCheck.isChecked = loginPrefs.getBoolean("remember_me", true)

        loginBtn.setOnClickListener {
            // Both fields are trimmed, so whitespace-only input counts as empty and surrounding
            // spaces are not sent.
            val username = usernameField.text.toString().trim()
            val password = passwordField.text.toString().trim()

            if (username.isEmpty() || password.isEmpty()) {
                errorText.text = tr("لطفاً نام کاربری و کلمه عبور را وارد نمایید", "Please enter your username and password")
                errorText.visibility = View.VISIBLE
                return@setOnClickListener
            }

            // The progress bar is shown and the button disabled before the async attempt. The same
            // views are passed on to the sign-in call.
            progress.visibility   = View.VISIBLE
            loginBtn.isEnabled    = false
            errorText.visibility  = View.GONE

            // This form always passes null for the phone.
            doSheetLogin(
                this, loginPrefs, rememberCheck,
                dialog, progress, loginBtn, errorText,
                username, password, null,
            )
        }

        dialog.show()
    }

    /**
     * Launches one sign-in attempt with the given credentials on the lifecycle scope.
     */
    private fun doSheetLogin(
        activity: MainActivity,
        loginPrefs: SharedPreferences,
        rememberCheck: CheckBox,
        dialog: BottomSheetDialog,
        progress: ProgressBar,
        btn: MaterialButton,
        errorText: TextView,
        username: String,
        password: String,
        phone: String?,
    ) {
        // The attempt runs on the activity's lifecycle scope, so an in-flight sign-in is cancelled
        // if the activity is destroyed.
        activity.lifecycleScope.launch {
            doSheetLoginCoroutine(
                activity, username, password, phone, loginPrefs, rememberCheck,
                dialog, progress, btn, errorText,
            )
        }
    }

    /**
     * Pick-which-device sign-out prompt for a login that hit the device limit.
     * Lists the devices from the error details and passes the chosen device id to [onPick].
     * Returns false if the error didn't carry a device list (caller shows generic error).
     */
    fun showDeviceLimitPicker(e: PortalApiException, onPick: (String) -> Unit): Boolean {
        // It expects details shaped like {limit, devices:[{id, name, platform, lastSeenAt}]}.
        // Missing details or a missing devices array makes it return false.
        val details = e.details ?: return false
        val devices = details.optJSONArray("devices") ?: return false
        val labels = ArrayList<String>()
        val ids = ArrayList<String>()
        for (i in 0 until devices.length()) {
            // Entries that are not objects are skipped, and each row adds exactly one label and
            // one id, so both lists stay index-aligned.
            val device = devices.optJSONObject(i) ?: continue
            val platform = device.optString("platform").ifBlank { "—" }
            // take(10) keeps at most the first ten characters, for example the yyyy-MM-dd part of
            // an ISO-8601 timestamp.
            val lastSeen = device.optString("lastSeenAt").take(10)
            val label = StringBuilder()
            // Example: a blank name with platform android and a timestamp gives the label "Device
            // (android)" followed by a "Last active" line.
            label.append(device.optString("name").ifBlank { tr("دستگاه", "Device") })
            label.append(" ($platform)")
            if (lastSeen.isNotBlank()) {
                label.append(tr("\nآخرین فعالیت: $lastSeen", "\nLast active: $lastSeen"))
            }
            labels.add(label.toString())
            // An entry without an id still gets a row, with an empty id string.
            ids.add(device.optString("id"))
        }
        if (ids.isEmpty()) return false
        // When the limit field is absent, the number of listed devices is used; three parsed
        // devices give 3.
        val limit = details.optInt("limit", ids.size)
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("سقف $limit دستگاه پر است؛ یکی را برای خروج انتخاب کنید", "Device limit ($limit) reached; choose one to sign out"))
            .setItems(labels.toTypedArray()) { _, which -> onPick(ids[which]) }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
        // True means the picker was shown. The choice arrives later through onPick, and Cancel
        // calls nothing.
        return true
    }

    // endregion

    /*
     * Builds and runs the settings bottom sheet for MainActivity. showSettingsBottomSheet inflates the
     * layout, loads each control's starting state from the private "AppSettings" preferences, wires
     * the listeners, and writes the choices back when the save button is pressed. Most values are
     * stored only on save. The split-tunnel mode is written early when the user leaves to manage apps,
     * the bypass list is written on every edit, and a language change is written at once and restarts
     * the activity. The DNS and language sections are collapsible groups handled by bindCollapsible
     * and refreshCollapsible, whose header shows the checked option and an arrow.
     */

    private fun showSettingsBottomSheet() {
        val bottomSheetDialog = createCleanBottomSheet()
        // The sheet opens fully and skips the collapsed state, so dragging it down hides it
        // instead of stopping at a peek height.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.behavior.skipCollapsed = true

        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
        bottomSheetDialog.setContentView(dialogView)

        val prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

        val switchKillSwitch = dialogView.findViewById<SwitchMaterial>(R.id.switchKillSwitch)
        val switchSplitTunnel = dialogView.findViewById<SwitchMaterial>(R.id.switchSplitTunnel)
        val splitConfigContainer = dialogView.findViewById<View>(R.id.splitTunnelConfigContainer)
        val rgSplitMode = dialogView.findViewById<RadioGroup>(R.id.splitModeRadioGroup)
        val rbSplitBypass = dialogView.findViewById<RadioButton>(R.id.rbSplitBypass)
        val rbSplitAllow = dialogView.findViewById<RadioButton>(R.id.rbSplitAllow)
        val btnManageSplitApps = dialogView.findViewById<View>(R.id.btnManageSplitApps)
        val tvSplitAppsCount = dialogView.findViewById<TextView>(R.id.tvSplitAppsCount)
        val dnsRadioGroup = dialogView.findViewById<RadioGroup>(R.id.dnsRadioGroup)
        val btnSaveSettings = dialogView.findViewById<Button>(R.id.btnSaveSettings)

        // Defaults apply only when a key is absent: split tunneling starts enabled, the split mode
        // is "bypass" and DNS is "cloudflare". killSwitchEnabled is also the baseline the save
        // handler compares against.
        val killSwitchEnabled = prefs.getBoolean("kill_switch_enabled", false)
        val splitTunnelEnabled = prefs.getBoolean("split_tunnel_enabled", true)
        val splitMode = prefs.getString("split_mode", "bypass") ?: "bypass"
        val splitApps = prefs.getStringSet("split_packages", emptySet()) ?: emptySet()
        val savedDnsMode = prefs.getString("dns_mode", "cloudflare") ?: "cloudflare"

        switchKillSwitch.isChecked = killSwitchEnabled
        dialogView.findViewById<SwitchMaterial>(R.id.switchIkev2StrongSwan).isChecked =
            prefs.getString("ikev2_engine", "strongswan") == "strongswan"
        dialogView.findViewById<SwitchMaterial>(R.id.switchAutoReconnect).isChecked =
            prefs.getBoolean("auto_reconnect", true)
        dialogView.findViewById<RadioGroup>(R.id.batteryRadioGroup).check(
            when (prefs.getString("battery_saver", "auto")) {
                "on" -> R.id.rbBatteryOn
                "off" -> R.id.rbBatteryOff
                else -> R.id.rbBatteryAuto
            },
        )
        switchSplitTunnel.isChecked = splitTunnelEnabled
        splitConfigContainer.visibility = if (splitTunnelEnabled) View.VISIBLE else View.GONE
        // Any stored mode other than "allow", including an unexpected string, selects bypass.
        if (splitMode == "allow") rbSplitAllow.isChecked = true else rbSplitBypass.isChecked = true
        updateSplitCountText(tvSplitAppsCount, splitApps.size)

        switchSplitTunnel.setOnCheckedChangeListener { _, checked ->
            splitConfigContainer.visibility = if (checked) View.VISIBLE else View.GONE
        }

        // Only the split mode is stored here, not the other controls. The sheet is rebuilt from
        // preferences when it reopens, so any other unsaved edits are dropped. apply() writes
        // asynchronously, but the in-memory preferences already hold the new value when the sheet
        // is reopened.
        fun commitMode(onApplied: () -> Unit) {
            val mode = if (rbSplitAllow.isChecked) "allow" else "bypass"
            prefs.edit().putString("split_mode", mode).apply()
            bottomSheetDialog.dismiss()
            onApplied()
        }

        fun onManageSplitApps() {
            commitMode {
                // The callback ignores its argument and opens a fresh settings sheet, so the app
                // count label is recomputed from the stored package set.
                showSplitTunnelAppsDialog { _ ->
                    this@MainActivity.showSettingsBottomSheet()
                }
            }
        }

        btnManageSplitApps.setOnClickListener { onManageSplitApps() }

        // The bypass-list field may be absent from the layout. When it is present, its text is
        // saved on every edit, independent of the save button, and a null Editable is stored as an
        // empty string.
        val etSplitBypass = dialogView.findViewById<EditText?>(R.id.etSplitBypassList)
        etSplitBypass?.let { field ->
            field.setText(prefs.getString("split_bypass_list", ""))
            field.doAfterTextChanged { seq ->
                prefs.edit().putString("split_bypass_list", seq?.toString() ?: "").apply()
            }
        }

        tvSplitAppsCount.setOnClickListener { onManageSplitApps() }

        // This runs before bindCollapsible attaches the group's listener, so the restoring check
        // does not collapse the group. Any stored value not listed, such as "system", checks the
        // system button.
        when (savedDnsMode) {
            "google" -> dialogView.findViewById<RadioButton?>(R.id.rbDnsGoogle)?.isChecked = true
            "adguard_adblock" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsAdguardAdblock)?.isChecked = true
            "adguard_home" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsAdguardHome)?.isChecked = true
            "shecan" -> dialogView.findViewById<RadioButton?>(R.id.rbDnsShecan)?.isChecked = true
            "cloudflare" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsCloudflare)?.isChecked = true
            else -> dialogView.findViewById<RadioButton?>(R.id.rbDnsSystem)?.isChecked = true
        }

        val savedLang = prefs.getString("app_lang", "en") ?: "en"
        val langGroup = dialogView.findViewById<RadioGroup?>(R.id.languageRadioGroup)
        val rbFa = dialogView.findViewById<RadioButton?>(R.id.rbLangPersian)
        val rbEn = dialogView.findViewById<RadioButton?>(R.id.rbLangEnglish)
        // Any value other than "en" shows Persian. This is done before the listener below is
        // attached, so restoring the check does not trigger a restart.
        if (savedLang == "en") rbEn?.isChecked = true else rbFa?.isChecked = true

        val dnsSelector = dialogView.findViewById<TextView?>(R.id.dnsSelector)
        val languageSelector = dialogView.findViewById<TextView?>(R.id.languageSelector)

        bindCollapsible(dnsSelector, dnsRadioGroup)
        bindCollapsible(languageSelector, langGroup)

        // This replaces the collapse-on-selection listener that bindCollapsible just put on the
        // language group. Choosing the language already saved does nothing. Choosing the other one
        // stores it with commit(), which is synchronous, so the value is persisted before the
        // activity restarts in a cleared task.
        langGroup?.setOnCheckedChangeListener { _, checkedId ->
            val lang = if (checkedId == R.id.rbLangEnglish) "en" else "fa"
            if (lang != savedLang) {
                prefs.edit().putString("app_lang", lang).commit()
                applyLanguage(lang); bottomSheetDialog.dismiss()
                val restart = Intent(this, MainActivity::class.java)
                restart.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(restart); finish()
            }
        }

        btnSaveSettings.setOnClickListener {
            // Anything but an explicitly checked English button, including a missing button, is
            // saved as "fa".
            val selectedLang =
                if (dialogView.findViewById<RadioButton?>(R.id.rbLangEnglish)?.isChecked == true) "en" else "fa"
            val langChanged = selectedLang != savedLang

            // With nothing checked, checkedRadioButtonId is -1 and falls to "system", which
            // matches how loading maps unknown values.
            val dnsMode = when (dnsRadioGroup.checkedRadioButtonId) {
                R.id.rbDnsCloudflare -> "cloudflare"
                R.id.rbDnsGoogle -> "google"
                R.id.rbDnsAdguardAdblock -> "adguard_adblock"
                R.id.rbDnsAdguardHome -> "adguard_home"
                R.id.rbDnsShecan -> "shecan"
                else -> "system"
            }

            val newSplitMode = if (rbSplitAllow.isChecked) "allow" else "bypass"
            // The guide appears only on an off-to-on change relative to the value read when the
            // sheet opened. Saving again with the switch already on shows nothing.
            if (switchKillSwitch.isChecked && !killSwitchEnabled) showKillSwitchGuide()

            // All settings go in one synchronous commit, so they are stored before a possible
            // restart below. split_mode is written again here even if commitMode already wrote it.
            prefs.edit()
                .putBoolean("kill_switch_enabled", switchKillSwitch.isChecked)
                .putString(
                    "ikev2_engine",
                    if (dialogView.findViewById<SwitchMaterial>(R.id.switchIkev2StrongSwan).isChecked) {
                        "strongswan"
                    } else {
                        "system"
                    },
                )
                .putBoolean(
                    "auto_reconnect",
                    dialogView.findViewById<SwitchMaterial>(R.id.switchAutoReconnect).isChecked,
                )
                .putString(
                    "battery_saver",
                    when (dialogView.findViewById<RadioGroup>(R.id.batteryRadioGroup).checkedRadioButtonId) {
                        R.id.rbBatteryOn -> "on"
                        R.id.rbBatteryOff -> "off"
                        else -> "auto"
                    },
                )
                .putBoolean("split_tunnel_enabled", switchSplitTunnel.isChecked)
                .putString("split_mode", newSplitMode)
                .putString("app_lang", selectedLang)
                .putString("dns_mode", dnsMode)
                .commit()

            // A language change restarts the activity instead of showing the toast. The return
            // skips both the toast and the dismiss below.
            if (langChanged) {
                applyLanguage(selectedLang)
                bottomSheetDialog.dismiss()
                val restart = Intent(this, MainActivity::class.java)
                restart.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(restart)
                finish()
                return@setOnClickListener
            }
            Toast.makeText(this, getString(R.string.settings_saved_toast), Toast.LENGTH_SHORT).show()
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    private fun updateSplitCountText(textView: TextView, count: Int) {
        // The count is the size of the stored package set, so three saved packages put 3 into the
        // format's placeholder.
        textView.text = getString(R.string.split_manage_apps_format, count)
    }

    /** Shows the current RadioButton text + a ▾/▴ arrow indicator. */
    private fun refreshCollapsible(group: RadioGroup, header: TextView) {
        // When nothing is checked the id is -1, which matches no view, so current is null and the
        // label part stays blank.
        val current = group.findViewById<RadioButton?>(group.checkedRadioButtonId)
        val arrow = if (group.visibility == View.VISIBLE) "▴" else "▾"
        // With nothing selected and the group hidden, the header shows three spaces followed by ▾.
        header.text = "${current?.text ?: ""}   $arrow"
    }

    /** Wires a collapsible section header so that tapping it toggles the RadioGroup. */
    private fun bindCollapsible(header: TextView?, group: RadioGroup?) {
        // Either view may be missing from the layout. In that case the section keeps its layout
        // state and gets no toggle.
        if (header == null || group == null) return
        header.setOnClickListener {
            group.visibility = if (group.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            refreshCollapsible(group, header)
        }
        // Collapse on selection
        group.setOnCheckedChangeListener { _, _ ->
            group.visibility = View.GONE
            refreshCollapsible(group, header)
        }
        // Sets the header text once at bind time, using the group's visibility as it comes from
        // the layout.
        refreshCollapsible(group, header)
    }

    /*
     * Builds a bottom-sheet picker for choosing which launchable apps belong to a saved split-tunnel
     * package set, and applies the app language and night mode. The picker reads the saved selection
     * from private preferences and shows a progress bar. An IO coroutine then loads and tags the apps,
     * sorts them, and on the main thread passes the list, the views, the preferences and the callback
     * to updateSplitAppsDialog. applyLanguage and applyAppTheme each take a stored setting string and
     * change process-wide state.
     */

    /**
     * onAppsUpdated is not invoked here; it is passed on to updateSplitAppsDialog together with
     * the dialog itself.
     */
    private fun showSplitTunnelAppsDialog(onAppsUpdated: (Int) -> Unit) {
        val bottomSheetDialog = createCleanBottomSheet()
        // Starting expanded with collapsed skipped means the sheet opens at full height, and
        // dragging it down hides it rather than stopping half-way.
        bottomSheetDialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.behavior.setSkipCollapsed(true)
         val dialogView = layoutInflater.inflate(R.layout.dialog_split_tunnel_apps, null)
         bottomSheetDialog.setContentView(dialogView)

         val searchInput: EditText = dialogView.findViewById(R.id.splitSearchInput)
         // The search field is removed entirely when isTv() reports true.
         if (isTv()) {
             searchInput.visibility = View.GONE
         }

         val quickIranianButton: Button = dialogView.findViewById(R.id.btnQuickIranian)
         val selectAllButton: Button = dialogView.findViewById(R.id.btnSelectAll)
         val deselectAllButton: Button = dialogView.findViewById(R.id.btnClearAll)
         val progressBar: ProgressBar = dialogView.findViewById(R.id.splitAppsProgressBar)
         val recyclerView: RecyclerView = dialogView.findViewById(R.id.splitAppsRecyclerView)
         val saveButton: Button = dialogView.findViewById(R.id.btnSaveSplitApps)
         val countHeader: TextView = dialogView.findViewById(R.id.splitAppsCountHeader)
          
          val sharedPrefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
         // The stored set is copied into a mutable set, so later edits never touch the instance
         // returned by preferences; a missing key yields an empty set.
         val currentPackages = sharedPrefs.getStringSet("split_packages", emptySet())?.toMutableSet() ?: mutableSetOf()
         
         var currentAdapter: SplitAppsAdapter? = null

         // Hide RecyclerView initially to show progress bar
         progressBar.visibility = View.VISIBLE
         recyclerView.visibility = View.GONE

         // Querying activities and loading labels and icons runs off the main thread; views are
         // only touched after the switch back to Main.
         lifecycleScope.launch(Dispatchers.IO) {
             val pm = packageManager
             val mainIntent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
             // Keywords that mark an app as Iranian when found in its package name or label
             val iranianKeywords = listOf(".ir", "snapp", "tap33", "bazaar", "digikala",
                 "divar", "rubika", "torob", "neshan", "balad", "shaparak", "bank", "mci", "irancell",
                 "rightel", "nobitex", "wallex", "splus", "eitaa", "bale", "gap", "asanpardakht", "sadad",
                 "tejarat", "mellat", "melli", "saderat", "sep", "parsian", "pasargad", "saman", "shahr",
                 "refah", "keshavarzi", "resalat", "maskan", "sina", "postbank", "gardeshgari", "karafarin")
              // The app's own package is skipped, and distinctBy keeps only the first entry per
              // package, since one app can expose several launcher activities.
              val unsortedApps = pm.queryIntentActivities(mainIntent, 0).mapNotNull { resolveInfo ->
                 val packageName = resolveInfo.activityInfo.packageName
                 if (packageName != this@MainActivity.packageName) {
                     val name = resolveInfo.loadLabel(pm).toString()
                     val icon = resolveInfo.loadIcon(pm)
                     val isSelected = currentPackages.contains(packageName)
                     // This is a plain substring test on the lowercased package name and label, so
                     // "com.example.gapp" is tagged because it contains "gap". Locale.ROOT keeps
                     // the lowercasing independent of the device language.
                     val isIranian = iranianKeywords.any { keyword ->
                         packageName.lowercase(Locale.ROOT).contains(keyword) ||
                             name.lowercase(Locale.ROOT).contains(keyword)
                     }
                     AppItem(name, packageName, icon, isSelected, isIranian)
                 } else null
             }.distinctBy { it.packageName }

             // Initial sorting: Selected first, then Iranian, then Alphabetical
              val apps = unsortedApps.sortedWith(
                 compareByDescending<AppItem> { it.isSelected }
                     .thenByDescending { it.isIranian }
                     .thenBy { it.packageName }
             )

              withContext(Dispatchers.Main) {
                  updateSplitAppsDialog(progressBar, recyclerView, currentAdapter, apps, countHeader,
                      searchInput, quickIranianButton, selectAllButton, deselectAllButton, saveButton,
                      sharedPrefs, onAppsUpdated, bottomSheetDialog)
              }
         }

         // The sheet is shown immediately while loading continues, so the progress bar is visible
         // until the list arrives.
         bottomSheetDialog.show()
    }

    private fun applyLanguage(langCode: String) {
        // A failure in the AppCompat locale call is only printed. The process default locale and
        // the resources configuration below are still updated.
        try {
            val appLocales = LocaleListCompat.forLanguageTags(langCode)
            AppCompatDelegate.setApplicationLocales(appLocales)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val locale = Locale(langCode)
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // Setting the layout direction from the locale lets right-to-left languages mirror the
        // layout.
        config.setLayoutDirection(locale)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Any value other than "light" or "system", including an empty or unknown string, selects dark
     * mode.
     */
    private fun applyAppTheme(theme: String) {
        when (theme) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "system" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    /*
     * Loads the portal's service list on a coroutine tied to the activity's lifecycle, caches the raw
     * JSON in preferences, and derives expiry and throttle state from it to drive notifications and a
     * renewal sheet. fetchDashboardData is the entry point; live data goes through parseServices,
     * which fills endedServices, and when credentials are missing or a call fails,
     * loadCachedOrEmptyServers sends cached JSON through the same parser. endedSheetShown and
     * pendingEndedSheet keep the renewal sheet to one automatic showing per expiry. parseIsoDate turns
     * portal timestamps into epoch milliseconds.
     */

    /**
     * Fetches all data from the API and populates the UI.
     */
    fun fetchDashboardData() {
        setStatus(getString(R.string.fetching_servers))
        val prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE)

        dashboardLoadJob = lifecycleScope.launch {
            try {
                // No access token and no stored credentials: fall back to cached servers
                if (apiClient.accessToken == null && apiClient.credentialsProvider?.invoke() == null) {
                    loadCachedOrEmptyServers(prefs)
                    return@launch
                }

                // ── 1. Fetch services (server list) ──
                val servicesData = apiClient.getServices()

                // Cache the raw services JSON for offline display
                prefs.edit().putString("cached_services_json", servicesData.toString()).apply()

                // ── 2. Parse services & track ended ones ──
                parseServices(servicesData)

                // ── 3. Expired when every listed service reports ended ──
                val services = servicesData.optJSONArray("services")
                // Compares counts, not identities: with 3 listed services and 3 entries in
                // endedServices the result is true, while an empty or absent array always gives
                // false.
                val allEnded = services != null && services.length() > 0 &&
                        endedServices.size >= services.length()

                // ── 3b. Notify / auto-prompt renewal unless the ended check says to stop here ──
                if (noteEndedCheck(allEnded)) {
                    return@launch
                }
                if (allEnded) {
                    val firstEnded = endedServices.values.firstOrNull()
                    if (firstEnded != null) SubscriptionNotifier.notifyEnded(this@MainActivity, firstEnded)
                } else {
                    // Renewed / resumed again — drop the expired notification.
                    SubscriptionNotifier.clear(this@MainActivity)
                }

                // Throttle notification
                val fu = subFairUse
                // A throttle notice is pointless once everything has ended, so expiry suppresses
                // it and clears any shown one.
                if (fu != null && fu.throttled && !allEnded) {
                    SubscriptionNotifier.notifyThrottled(
                        this@MainActivity,
                        fu.throttledAt,
                        fu.throttledNote(resources.getBoolean(R.bool.hide_contact_links)),
                    )
                } else {
                    SubscriptionNotifier.clearThrottled(this@MainActivity)
                }

                // The pending flag lets showEndedSheetIfPending defer the sheet until it can be
                // displayed.
                if (allEnded && !endedSheetShown) {
                    // Deferred: only shown once the sheet can actually display.
                    pendingEndedSheet = true
                    showEndedSheetIfPending()
                }
                // Resetting after a renewal lets a later expiry show the sheet again.
                if (!allEnded) endedSheetShown = false

                // ── 4. Refresh the UI ──
                val savedUsername = prefs.getString("username", null)
                if (!savedUsername.isNullOrBlank()) {
                    updateUserLoginUi(true, savedUsername)
                }

            } catch (e: PortalApiException) {
                // An expired token still gets the cached servers on screen before the session is
                // ended.
                if (e.errorType == "UNAUTHORIZED") {
                    // Token already expired — show cached servers, then end the session
                    loadCachedOrEmptyServers(prefs)
                    handleSessionExpired()
                } else {
                    // Falls back to the error type when the exception carries no message.
                    val msg = getString(R.string.error_fetching_servers, e.message ?: e.errorType)
                    setStatus(msg)
                    loadCachedOrEmptyServers(prefs)
                }
            } catch (e: Exception) {
                val msg = getString(R.string.error_fetching_servers, userError(e))
                setStatus(msg)
                loadCachedOrEmptyServers(prefs)
            }
        }
    }

    /**
     * Shows cached servers without waiting for a network call,
     * or the empty state if there is no usable cache.
     */
    private suspend fun loadCachedOrEmptyServers(prefs: android.content.SharedPreferences) {
        // Only load cache if we don't already have servers displayed
        if (serverConfigs.isEmpty()) {
            val cachedJson = prefs.getString("cached_services_json", null)
            if (!cachedJson.isNullOrBlank()) {
                // Malformed cached JSON is swallowed and falls through to the empty state.
                try {
                    val cachedData = org.json.JSONObject(cachedJson)
                    parseServices(cachedData)
                    setStatus(getString(R.string.servers_loaded_from_cache))
                    return // Cache loaded, no need for empty state
                } catch (_: Exception) { /* cache broken, show empty */ }
            }
            // No cache at all — show empty state
            parseServices(null)
            // The foreign-VPN warning is only considered on this no-cache path.
            if (ForeignVpnGate.shouldWarn(this, null)) {
                ForeignVpnGate.warn(this)
            }
        }
    }

    private fun parseIsoDate(dateStr: String): Long? {
        if (dateStr.isBlank()) return null
        // Order matters: SimpleDateFormat.parse does not require the whole string to be consumed,
        // so the bare date pattern must come last or it would match a full timestamp by its
        // leading date and drop the time.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (format in formats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.US)
                // The quoted 'Z' is only a literal, so UTC must be set for those times to be read
                // as UTC; the XXX patterns take their offset from the string instead.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                val date = sdf.parse(dateStr)
                if (date != null) return date.time
            } catch (e: Exception) {
                // try next
            }
        }
        // Blank input or no matching pattern yields null.
        return null
    }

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
            var firstFairUse: FairUse? = null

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
                if (firstFairUse == null) {
                    firstFairUse = FairUse.from(service)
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
                                val finalName = pLabel.ifBlank { locationName.ifBlank { "OpenVPN ${j + 1}" } }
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
                                    caCert = pText,
                                    subProtocol = "OpenVPN",
                                    location = pLabel.ifBlank { locationName }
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
                                caCert = radius.optString("text"),
                                subProtocol = "OpenVPN",
                                location = locationName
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
                                    singBoxConfig = vlessLink,
                                    subProtocol = protoName,
                                    location = locationName.ifBlank { remark }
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
                                subProtocol = "AnyConnect",
                                location = finalName,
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
                                caCert = s.optString("ca", "").ifEmpty { ikev2.optString("ca", "") }.ifEmpty { null },
                                subProtocol = "IKEv2",
                                location = finalName,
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
                                subProtocol = "SSTP",
                                location = finalName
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
                                        wireGuardConfig = if (isActive && wgText.isNotBlank()) wgText else null,
                                        subProtocol = "WireGuard",
                                        location = locName,
                                        locationId = locId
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
                                wireGuardConfig = wgText,
                                subProtocol = "WireGuard",
                                location = locationName,
                                locationId = activeLocId.takeIf { it.isNotEmpty() }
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
                            subProtocol = protoLabel
                        ))
                    }
                }
            }

            // Update sidebar UI
            updateSidebarUserInfo(earliestExpireAt, totalBytes, usedBytes, firstFairUse)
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

    /*
     * Updates the main screen's subscription readout, builds the app's bottom sheets, and switches the
     * home screen between an error look and the idle look. updateSidebarUserInfo stores the figures in
     * the sub fields, picks a status colour and label from days left, bytes left and throttling, then
     * writes them to the sidebar and the nav header. showConnectError records a reason in connectError
     * and applyConnectError hides the visible stats rows into errorHidden; clearConnectError makes
     * exactly those rows visible again and empties the list, so the two calls work as a pair.
     * setCradleGlow and setParsRing both reach the page CradleWave as layer index 2 of the drawer's
     * first child background.
     */

    /** Update the sidebar subscription SECTION (username + traffic line + status dot) using real backend data. */
    private fun updateSidebarUserInfo(expireAtMillis: Long?, totalBytes: Long, usedBytes: Long, fairUse: FairUse? = null) {
        try {
            this@MainActivity.subTotalBytes = totalBytes
            this@MainActivity.subUsedBytes = usedBytes
            this@MainActivity.subFairUse = fairUse

            // Clamped at zero, so overuse counts as nothing left: a total of 10 GB with 12 GB used
            // gives 0.
            val remainingBytes = if (totalBytes > usedBytes) totalBytes - usedBytes else 0L
            // Throttling wins, then the fair-use figure, then unlimited when the total is 0,
            // otherwise GiB to one decimal: 1610612736 bytes gives "1.5 GB".
            val remainingStr = if (fairUse?.throttled == true) {
                tr("سرعت کاهش یافته", "Speed reduced")
            } else if (fairUse != null) {
                FairUse.formatBytes(fairUse.remainingBytes)
            } else {
                if (totalBytes == 0L) getString(R.string.unlimited)
                else String.format(Locale.US, "%.1f GB", remainingBytes / (1024.0 * 1024.0 * 1024.0))
            }
            // Days
            val daysRemaining: Long? = expireAtMillis?.let { exp ->
                val diff = exp - System.currentTimeMillis()
                // toDays truncates, so 2.9 days left gives 2; a past expiry gives 0, which is
                // treated as expired below, and a null expiry shows as unlimited.
                if (diff > 0) TimeUnit.MILLISECONDS.toDays(diff) else 0L
            }
            subDaysRemaining = daysRemaining
            val daysStr = daysRemaining?.toString() ?: getString(R.string.unlimited)
            // Username: prefer the value the login flow saved to SharedPreferences,
            // otherwise fall back to a generic "Account".
            val savedUser = getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("username", null)
            val userStr = savedUser?.takeIf { it.isNotBlank() } ?: tr("حساب کاربری", "Account")
            binding.subscriptionStatusText.text = userStr

            // Status colour: expired, throttled, expiring soon or active
            val (colorHex, color) = when {
                // Order matters: expiry first, then an exhausted quota (only when the total is
                // above 0, so unlimited never hits it), then throttling, then a warning for 1 to 3
                // days or 1 byte up to 2 GiB left. For example, 5 days and 1 GiB left falls into
                // the warning branch.
                daysRemaining != null && daysRemaining <= 0 -> "#EF4444" to getColor(R.color.state_error)
                totalBytes > 0 && remainingBytes <= 0 -> "#EF4444" to getColor(R.color.state_error)
                fairUse?.throttled == true -> FUP_AMBER to Color.parseColor(FUP_AMBER)
                (daysRemaining != null && daysRemaining in 1L..3L) || (totalBytes > 0 && remainingBytes in 1..(2L * 1024 * 1024 * 1024)) ->
                    "#FFD600" to Color.parseColor("#FFD600")
                else -> "#00E676" to Color.parseColor("#00E676")
            }
            subStatusColorHex = colorHex

            // Status word (active/expiring/expired) plus the throttled case
            subStatusLabel = when {
                // Follows the same branch order as the colour so that label and colour always
                // agree; the emoji is removed from the resource string and the rest is trimmed.
                daysRemaining != null && daysRemaining <= 0 -> getString(R.string.sub_detail_status_expired).replace("🔴", "").trim()
                totalBytes > 0 && remainingBytes <= 0 -> getString(R.string.sub_detail_status_expired).replace("🔴", "").trim()
                fairUse?.throttled == true -> tr("سرعت کاهش یافته", "Speed reduced")
                (daysRemaining != null && daysRemaining in 1L..3L) || (totalBytes > 0 && remainingBytes in 1..(2L * 1024 * 1024 * 1024)) ->
                    getString(R.string.sub_detail_status_expiring).replace("🟡", "").trim()
                else -> getString(R.string.sub_detail_status_active).replace("🟢", "").trim()
            }

            // Only the dot takes the colour value; the hex string is kept for the nav header
            // below.
            binding.subscriptionStatusDot.backgroundTintList = ColorStateList.valueOf(color)

            // Sync the avatar
            syncAvatar()

            // Sync Status to Nav Header
            val navUserStatus = binding.navView.getHeaderView(0).findViewById<TextView>(R.id.navUserStatus)
            if (navUserStatus != null) {
                // If the first header view has no such text view, the header is left as it was.
                navUserStatus.text = getString(R.string.status_days_remaining_format, subStatusLabel, daysStr) + "\n" + getString(R.string.nav_remaining_traffic, remainingStr)

                // The resource boolean picks a fixed header colour in place of the status colour.
                val navSubColor = if (resources.getBoolean(R.bool.nav_header_on_color)) getColor(R.color.nav_header_sub) else Color.parseColor(subStatusColorHex)
                navUserStatus.setTextColor(navSubColor)
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so fields assigned before the failure keep
            // their new values.
            e.printStackTrace()
        }
    }

    /**
     * Creates a BottomSheetDialog with a transparent container.
     * On TV it opens fully expanded, without window animation and with D-pad support.
     */
    private fun createCleanBottomSheet(): BottomSheetDialog {
        // The dialog is returned without being shown; the caller shows it.
        return BottomSheetDialog(this, R.style.TransparentBottomSheetDialogTheme).apply {
            if (isTv()) {
                // On TV, cap the width, open expanded and skip the window animation.
                behavior.maxWidth = (720 * resources.displayMetrics.density).toInt()
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                window?.setWindowAnimations(0)
            }
            // The design_bottom_sheet view is looked up only once the dialog shows, so its
            // transparency is set in the show listener.
            setOnShowListener { di ->
                val sheet = (di as? BottomSheetDialog)?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                // Make the design_bottom_sheet container itself transparent.
                sheet?.setBackgroundColor(Color.TRANSPARENT)
                if (isTv() && sheet != null) {
                    // On TV, the sheet and the accent colour are passed to TvSupport.enableDpad.
                    TvSupport.enableDpad(sheet, getColor(R.color.accent_blue))
                }
            }
        }
    }

    /** Turn the glow of the CradleWave backgrounds (page layer 2 and the nav header wave) on or off. */
    private fun setCradleGlow(on: Boolean) {
        // Passes two glow colours when on and null when off, to both drawables below.
        val colors = if (on) intArrayOf(0xFFFF8B85.toInt(), 0xFFE5393D.toInt()) else null
        (binding.drawerLayout.getChildAt(0).background as? LayerDrawable)?.let { bg ->
            val cradle = if (bg.numberOfLayers >= 3) bg.getDrawable(2) as? CradleWave.Drawable else null
            cradle?.setGlow(colors)
        }

        // Also push to the navWave header background
        val navWave = binding.navView.getHeaderView(0)?.findViewById<View>(R.id.navWave)
        (navWave?.background as? CradleWave.Drawable)?.setGlow(colors)
    }

    /** Set the power ring gradient of the page CradleWave layer to match the given halo background. */
    private fun setParsRing(haloRes: Int) {
        // Only the idle and connected halos get a ring gradient, connected at alpha 128; any other
        // halo, including the error one, passes null with alpha 255.
        val (ringColors, alpha) = when (haloRes) {
            R.drawable.bg_power_outer_ring_idle -> intArrayOf(0xFFB7C1D4.toInt(), 0xFF95A6BB.toInt()) to 255
            R.drawable.bg_power_outer_ring_connected -> intArrayOf(0xFF57DEC5.toInt(), 0xFF1AAFE0.toInt()) to 128
            else -> null to 255
        }
        val drawable = binding.drawerLayout.getChildAt(0).background as? LayerDrawable
        // Same layer lookup as setCradleGlow; if no CradleWave is found, nothing changes.
        val cradle = if (drawable != null && drawable.numberOfLayers >= 3) drawable.getDrawable(2) as? CradleWave.Drawable else null
        cradle?.setRingGradient(ringColors, alpha)
    }

    /** Wraps a String mapping function. */
    internal class TextMap(private val map: (String) -> String) : android.text.method.TransformationMethod {
        /**
         * The invoke operator lets a TextMap be called like a function.
         */
        operator fun invoke(s: String): String = map(s)

        override fun getTransformation(source: CharSequence?, view: View?): CharSequence? = source?.let { map(it.toString()) }

        override fun onFocusChanged(view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, rect: android.graphics.Rect?) {}
    }

    private fun textMap(map: (String) -> String) = TextMap(map)

    /** Show the error hint and error look while switched off; otherwise just show the reason as status. */
    fun showConnectError(reason: String) {
        // When switched on, or with no hint view, the reason goes only to the status and
        // connectError stays unchanged.
        if (powerSwitch || parsErrorHint == null) { setStatus(reason); return }
        connectError = reason
        applyConnectError()
    }

    fun applyConnectError() {
        // Nothing happens without a stored reason.
        val reason = connectError ?: return
        binding.activeStatsContainer.visibility = View.VISIBLE

        // Hide the visible stats rows, except the badge row and the error hint.
        for (i in 0 until binding.activeStatsContainer.childCount) {
            val child = binding.activeStatsContainer.getChildAt(i)
            // The badge row and the hint are skipped so they stay on screen during the error.
            if (child == binding.statusBadgeRow || child == parsErrorHint) continue
            // Only rows that are visible now are hidden and recorded. On a second call they are
            // already hidden, so they are not added again.
            if (child.visibility == View.VISIBLE) {
                // The session duration text keeps its space
                if (child == binding.sessionDurationText) child.visibility = View.INVISIBLE
                else child.visibility = View.GONE
                errorHidden.add(child)
            }
        }

        binding.connectionStateBadge.text = "FAILED"
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_error))

        parsErrorHint?.let {
            it.text = reason + " • " + tr("برای تلاش دوباره بزنید", "Tap to retry")
            it.visibility = View.VISIBLE
        }
        // Error visuals: icon tint, power button, halo, and the glow turned on.
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.pars_power_error)
        setHaloBg(R.drawable.pars_halo_error)
        setCradleGlow(true)
    }

    /** Revert the screen to the normal idle look after an error. */
    fun clearConnectError() {
        // Repeated calls are ignored once the error is cleared.
        if (connectError == null) return
        connectError = null
        parsErrorHint?.visibility = View.GONE
        for (v in errorHidden) {
            // Every recorded row, including the session duration text that was only made
            // invisible, becomes visible again.
            v.visibility = View.VISIBLE
        }
        errorHidden.clear()
        setCradleGlow(false)
        // The whole stats container is hidden after its rows are restored.
        showIdleLook()
    }

    /** The idle look: no stats, the DISCONNECTED badge, and the idle power button and halo. */
    private fun showIdleLook() {
        binding.activeStatsContainer.visibility = View.GONE

        binding.connectionStateBadge.setTextColor(getColor(R.color.state_idle))
        binding.connectionStateBadge.text = "DISCONNECTED"
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon_idle))
        setPowerLook(R.drawable.bg_connect_button_idle)
        setHaloBg(R.drawable.bg_power_outer_ring_idle)
    }

    /** Home-screen location label: the location while switched on, otherwise "Choose Server". */
    private fun locationLabel(): String {
        // The label depends only on powerSwitch at the time of the call.
        return if (powerSwitch) getString(R.string.location_label) else tr("انتخاب سرور", "Choose Server")
    }

    /** Timer text colour: the given colour while switched on, otherwise a fixed dark blue. */
    fun timerColor(res: Int): Int {
        // While switched off, the res argument is ignored.
        if (!powerSwitch) return 0xFF0E2A47.toInt()
        return getColor(res)
    }

    /*
     * Restyles the inflated main screen at runtime rather than through layout XML. applyParsDesign
     * takes the views from binding and reorders them. It hides some, adds new labels, icons and an
     * error hint, and sets fonts, colors, margins and tile shapes. The views it creates are kept in
     * the error-hint, ping-text and mode-arrow fields. parsProtocolChosen decides which protocol icon
     * starts visible. Both binding and parsModeArrow are lateinit, so binding must be assigned before
     * applyParsDesign runs, and parsModeArrow cannot be read until it has run.
     */

    /**
     * Works in place on the inflated hierarchy: it removes, re-inserts and adds views by index, so
     * it expects the children in their inflated order. Each call adds new views.
     */
    private fun applyParsDesign() {
        val density = resources.displayMetrics.density
        // Truncates toward zero; at density 2.75, px(38) is 104.5, stored as 104.
        fun px(dp: Int): Int = (dp * density).toInt()
        // The textSize setter takes scaled pixels (sp), so sizeSp is in sp, not px.
        fun style(view: TextView, typeface: Typeface?, sizeSp: Float, color: Int) {
            view.typeface = typeface
            view.textSize = sizeSp
            view.setTextColor(color)
        }
        // getFont can return null; a null typeface makes the TextView fall back to its default
        // font.
        val nunitoReg = ResourcesCompat.getFont(this, R.font.nunito_regular)
        val nunitoBold = ResourcesCompat.getFont(this, R.font.nunito_bold)

        // Gradient backdrop painted on the window itself.
        window.setBackgroundDrawable(GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(0xFF4EB6D7.toInt(), 0xFF2384D2.toInt(), 0xFF175BC3.toInt())))
        // The transparent status bar has no color of its own, so it lets the window gradient
        // behind it show through.
        window.statusBarColor = Color.TRANSPARENT

        // --- Header: avatar bubble + status row ---
        headerAvatar?.visibility = View.GONE
        // Adds a 32dp person icon, centred, inside the subscription badge.
        binding.userSubscriptionBadge.addView(ImageView(this).apply {
            setImageResource(R.drawable.pars_ic_person)
        }, LinearLayout.LayoutParams(px(32), px(32)).apply { gravity = Gravity.CENTER })
        binding.userSubscriptionBadge.gravity = Gravity.CENTER

        // Move the status row to the second slot of the stats container.
        val statsRow = binding.activeStatsContainer
        val statusRow = binding.statusBadgeRow
        // A view that still has a parent cannot be added elsewhere, so it is removed first. Index
        // 1 is counted after that removal.
        statsRow.removeView(statusRow)
        statsRow.addView(statusRow, 1)
        style(binding.sessionDurationText, nunitoBold, 32f, 0xFF0E2A47.toInt())
        binding.connectionStatusDot.visibility = View.GONE
        statusRow.setPadding(0, 0, 0, 0)

        // "Status:" label
        val statusLabel = TextView(this).apply {
            text = tr("وضعیت:", "Status:")
            style(this, nunitoReg, 14f, 0xFF4A5B70.toInt())
        }
        // Index 0 puts the label before the existing badge and duration views in the row.
        statusRow.addView(statusLabel, 0)

        style(binding.connectionStateBadge, nunitoBold, 14f,
            getColor(R.color.state_idle))
        // A transformation method changes only what is displayed; the text stored in the badge
        // keeps its original case.
        binding.connectionStateBadge.transformationMethod = textMap { it.uppercase(Locale.ROOT) }

        // Error hint, right under the status row, centred; hidden until needed.
        val errorHint = TextView(this).apply {
            style(this, nunitoReg, 12.3f, getColor(R.color.state_error))
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(px(24), px(2), px(24), 0)
            visibility = View.GONE
            // Tap to copy the full error text to the clipboard.
            setOnClickListener {
                // Copies the full stored text, which can be longer than the two ellipsized lines
                // on screen. An empty hint copies nothing and shows no toast.
                val shown = text?.toString().orEmpty()
                if (shown.isNotEmpty()) {
                    val clip = android.content.ClipData.newPlainText(
                        tr("متن خطا", "Error"), shown)
                    val clipboard = getSystemService(
                        android.content.Context.CLIPBOARD_SERVICE)
                        as android.content.ClipboardManager
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this@MainActivity,
                        tr("متن خطا کپی شد", "Error copied"),
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
        parsErrorHint = errorHint
        // statusRow sits at index 1, so the hint lands at index 2, right below it.
        statsRow.addView(errorHint,
            statsRow.indexOfChild(statusRow) + 1,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))

        // Hide the home details toggle.
        binding.homeDetailsToggle.visibility = View.GONE

        // --- Geo-IP + ping block: no tile background ---
        val geoContainer = binding.liveGeoIpContainer
        geoContainer.background = null
        // Collapse the flag and location views to zero width.
        for (slot in arrayOf<View>(binding.liveGeoFlagImg, binding.liveGeoFlagText,
            binding.liveGeoLocationText)) {
            // The views stay VISIBLE but take no horizontal space unless a layout weight gives
            // them some.
            slot.layoutParams = slot.layoutParams.apply { width = 0 }
        }
        binding.btnRefreshGeoIp.visibility = View.GONE
        style(binding.liveGeoIpText, nunitoReg, 14f, 0xFF4A5B70.toInt())
        binding.liveGeoIpText.transformationMethod = textMap { it.uppercase(Locale.ROOT) }

        // Ping text, appended after the geo-ip text in the same row.
        val geoIpIndex = geoContainer.indexOfChild(binding.liveGeoIpText)
        val pingText = TextView(this).apply {
            style(this, nunitoReg, 14f, 0xFF4A5B70.toInt())
        }
        parsPingText = pingText
        geoContainer.addView(pingText, geoIpIndex + 1)

        // Detach the geo-ip row from its parent.
        (geoContainer.parent as? ViewGroup)?.removeView(geoContainer)
        // The casts below throw ClassCastException if these views' layout params do not support
        // margins.
        val bottomWidgets = binding.bottomCardsContainer
        (binding.protocolSelectorCard.layoutParams as ViewGroup.MarginLayoutParams)
            .bottomMargin = px(10)
        (binding.serverSelectorCard.layoutParams as ViewGroup.MarginLayoutParams)
            .bottomMargin = px(10)
        (bottomWidgets.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = px(14)

        // --- Cards: protocol/server tiles ---
        for (card in arrayOf(binding.protocolSelectorCard, binding.serverSelectorCard)) {
            // The radius is given in pixels, so 20f * density makes it 20dp.
            card.radius = 20f * density
            card.strokeWidth = px(1)
            (card.getChildAt(0))?.setPadding(px(12), px(10), px(12), px(10))
        }
        for (frame in arrayOf(binding.protoIconFrame, binding.serverFlagFrame)) {
            frame.layoutParams = frame.layoutParams.apply {
                width = px(38); height = px(38)
            }
        }
        // Kept as the opposite of the mode arrow's visibility, so only one of the two shows at a
        // time.
        binding.selectedProtocolIcon.visibility = if (parsProtocolChosen) View.VISIBLE else View.INVISIBLE
        binding.protoIconFrame.background = null

        // Overlay the mode icon until a protocol is chosen.
        parsModeArrow = ImageView(this).apply {
            setImageResource(R.drawable.pars_ic_mode)
            visibility = if (parsProtocolChosen) View.GONE else View.VISIBLE
        }
        (binding.selectedProtocolIcon.parent as ViewGroup).addView(parsModeArrow,
            FrameLayout.LayoutParams(px(38), px(38)))
        // Main tiles go bolder; the tiny card labels stay regular.
        for (nm in arrayOf(binding.selectedProtocolName, binding.selectedServerName)) {
            style(nm, nunitoBold, 18f, 0xFF1F6FD0.toInt())
            (nm.parent as ViewGroup).getChildAt(0)?.let { if (it is TextView) style(it, nunitoReg, 12f, 0xFF4A5B70.toInt()) }
        }

        (binding.selectedProtocolName.parent as ViewGroup).getChildAt(0)
            .let { if (it is TextView) it.text = tr("انتخاب پروتکل", "Choose Protocol") }
        // The protocol caption is set through its parent's first child, while the server caption
        // has a binding of its own.
        binding.serverCardLabel.text = tr("انتخاب سرور", "Choose Server")

        // Arrow frames show only the icon, no tile background drawable.
        for (frame in arrayOf(binding.protoArrowFrame, binding.serverArrowFrame)) {
            frame.background = null
            (frame.getChildAt(0) as? ImageView)?.imageTintList =
                ColorStateList.valueOf(0xFF0E2A47.toInt())
        }

        // --- Move the traffic stats into the bottom cards container ---
        val trafficStats = binding.trafficStatsContainer
        (trafficStats.parent as ViewGroup).removeView(trafficStats)
        bottomWidgets.addView(trafficStats, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        trafficStats.setPadding(0, 0, 0, 0)
        trafficStats.background = null
        // Icons for the download and upload labels.
        val tileIconByLabel = mapOf(
            binding.downloadLabel to R.drawable.pars_ic_download,
            binding.uploadLabel to R.drawable.pars_ic_upload,
        )
        for (i in 0 until trafficStats.childCount) {
            val child = trafficStats.getChildAt(i)
            // Hidden children still count in i. With three LinearLayout tiles the margins come out
            // (0,3), (3,3), (3,0) dp, which gives 6dp gaps between tiles.
            if (child !is LinearLayout) { child.visibility = View.GONE; continue }
            val lp = (child.layoutParams as LinearLayout.LayoutParams).apply {
                marginStart = if (i == 0) 0 else px(3)
                marginEnd = if (i == trafficStats.childCount - 1) 0 else px(3)
            }
            child.layoutParams = lp
            child.background = ContextCompat.getDrawable(
                this, R.drawable.pars_tile)
            child.setPadding(px(5), px(10), px(5), px(10))

            val labelView = child.getChildAt(0) as? TextView
            val valueView = child.getChildAt(1) as? TextView
            // Labels sentence-case, values bold.
            if (labelView != null) {
                style(labelView, nunitoReg, 11f, 0xFF4A5B70.toInt())
                // For example, "DOWNLOAD" becomes "Download".
                labelView.text = labelView.text.toString().lowercase()
                    .replaceFirstChar { it.uppercase() }
            }
            if (valueView != null) {
                valueView.typeface = nunitoBold
                valueView.setTextColor(0xFF0E2A47.toInt())
            }
            // Rebuild the tile as icon + vertical(label, value).
            val iconId = labelView?.let { tileIconByLabel[it] } ?: continue
            val stack = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
            }
            // Detaches the label and value so they can be added to the stack without the
            // single-parent error.
            child.removeAllViews()
            stack.addView(labelView)
            valueView?.let { stack.addView(it) }
            child.orientation = LinearLayout.HORIZONTAL
            child.gravity = Gravity.CENTER_VERTICAL
            val iconView = ImageView(this).apply { setImageResource(iconId) }
            child.addView(iconView, LinearLayout.LayoutParams(px(13), px(19)))
            // Zero width with weight 1 lets the stack fill whatever the 13dp icon leaves.
            child.addView(stack, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        // Fit each tile's text views to one auto-sized line.
        for (idx in 0 until trafficStats.childCount) {
            val tile = trafficStats.getChildAt(idx) as? ViewGroup ?: continue
            // In rebuilt tiles the last child is the stack. Otherwise the last child is usually a
            // TextView, so the tile itself holds the text views.
            val holder = tile.getChildAt(tile.childCount - 1) as? ViewGroup ?: tile
            for (t in 0 until holder.childCount) {
                (holder.getChildAt(t) as? TextView)?.apply {
                    // One line, height capped at 1.4x the text size, autosized down
                    // from the current size.
                    val baseSp = (textSize / this@MainActivity.resources.displayMetrics.scaledDensity)
                        .toInt().coerceAtLeast(8)
                    maxLines = 1
                    gravity = Gravity.CENTER
                    layoutParams = layoutParams.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                        // textSize here is in px, so 42px text gets a 58px line height (42 × 1.4 =
                        // 58.8, truncated).
                        height = (textSize * 1.4f).toInt()
                    }
                    // Shrinks the text in 1sp steps from baseSp down to 7sp until it fits on one
                    // line.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this, 7, baseSp, 1, TypedValue.COMPLEX_UNIT_SP)
                }
            }
        }
    }

    private fun TextView.applyParsDesignStyle(typeface: Typeface?, size: Float, color: Int) {
        this.typeface = typeface
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(color)
        letterSpacing = 0f
        isAllCaps = false
    }

    private fun TextView.applyParsDesignStatus(status: String) = when (status) {
        "CONNECTING..." -> tr("در حال اتصال...", "Connecting...")
        "RECONNECTING..." -> tr("اتصال دوباره...", "Reconnecting...")
        "CONNECTED" -> tr("متصل", "Connected")
        "DISCONNECTED" -> tr("قطع", "Disconnected")
        "FAILED" -> tr("خطا", "Error")
        else -> status
    }

    private fun TextView.applyParsDesignConnectClick() {
        binding.connectButtonWrapper.performClick()
    }

    private fun TextView.applyParsDesignAddress(value: String): String = if (value.firstOrNull()?.isDigit() == true) "IP $value" else value

    private fun setupPanelLinks() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observePanelLinks()
            }
        }
    }

    private fun setupPanelMessages() {
        val m = com.pellazo.android.portal.PanelMessages

        // With panel_messages = false there's no message system at all: hide the
        // drawer item and the in-app entry points.
        if (!resources.getBoolean(R.bool.panel_messages)) {
            binding.navView.menu.findItem(R.id.nav_messages)?.isVisible = false
            binding.btnMessages.visibility = View.GONE
            binding.messagesBadge.visibility = View.GONE
            return
        }

        if (powerSwitch) {
            binding.btnMessages.visibility = View.VISIBLE
            binding.btnMessages.setOnClickListener { showMessagesSheet() }
        }

        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    lifecycleScope.launch {
                        m.refresh(this@MainActivity)
                    }
                }
            },
        )
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                m.messages.collect { msgs ->
                    updateMessageBadges(msgs.count { !it.read })
                    showNextMessagePopup()
                }
            }
        }
    }

    fun updateMessageBadges(unread: Int) {
        val label = if (unread > 99) "99+" else unread.toString()
        binding.messagesBadge.text = label
        binding.messagesBadge.visibility = if (unread > 0) View.VISIBLE else View.GONE
        binding.navView.menu.findItem(R.id.nav_messages)?.actionView?.let { v ->
            (v as? TextView)?.run {
                text = label
                visibility = if (unread > 0) View.VISIBLE else View.GONE
            }
        }
    }

    // One at a time, only while RESUMED.
    fun showNextMessagePopup() {
        val m = com.pellazo.android.portal.PanelMessages
        if (messagePopup?.isShowing == true) return
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (binding.splashOverlay.visibility == View.VISIBLE || binding.onboardingOverlay.visibility == View.VISIBLE) return
        val msg = m.messages.value.find { it.isPopup && !it.read } ?: return

        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(msg.title)
            .setMessage(msg.body)
        val link = msg.linkUrl
        if (link != null) {
            builder.setPositiveButton(msg.linkLabel ?: tr("باز کردن", "Open")) { _, _ ->
                this.openBrowserUrl(link)
            }
            builder.setNegativeButton(tr("بستن", "Close"), null)
        } else {
            builder.setPositiveButton(tr("باشه", "OK"), null)
        }
        builder.setOnDismissListener {
            messagePopup = null
            showNextMessagePopup()
        }
        messagePopup = builder.show()
        m.markRead(applicationContext, msg.id)
    }

    private fun showMessagesSheet() {
        val m = com.pellazo.android.portal.PanelMessages
        val dialog = createCleanBottomSheet()
        val view = layoutInflater.inflate(R.layout.dialog_messages, null)
        dialog.setContentView(view)
        // Open at full height and skip the collapsed state, so the sheet doesn't
        // snap open at different heights depending on the content length.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        val list = view.findViewById<LinearLayout>(R.id.messagesList)
        val empty = view.findViewById<View>(R.id.messagesEmpty)

        val expanded = mutableSetOf<String>()
        val dots = mutableMapOf<String, View>()
        var rendered: List<com.pellazo.android.portal.PanelMessage>? = null

        // Reactive, diffed: rebuild the rows only when the message LIST changes (a
        // refresh/sync); mark-as-read just flips the dot in place so a tap doesn't
        // rebuild rows that are already showing.
        val job = lifecycleScope.launch {
            m.messages.collect { msgs ->
                empty.visibility = if (msgs.isEmpty()) View.VISIBLE else View.GONE
                val snapshot = msgs.map { it.copy(read = false) }
                if (snapshot != rendered) {
                    rendered = snapshot
                    list.removeAllViews()
                    dots.clear()
                    for (msg in msgs) {
                        val row = layoutInflater.inflate(R.layout.item_panel_message, list, false)
                        val body = row.findViewById<TextView>(R.id.messageBody)
                        row.findViewById<TextView>(R.id.messageTitle).text = msg.title
                        body.text = msg.body
                        // Collapsed to 2 lines by default; tap to expand the body in place.
                        body.maxLines = if (expanded.contains(msg.id)) Int.MAX_VALUE else 2
                        row.setOnClickListener {
                            if (!expanded.add(msg.id)) expanded.remove(msg.id)
                            body.maxLines = if (expanded.contains(msg.id)) Int.MAX_VALUE else 2
                            m.markRead(applicationContext, msg.id)
                        }
                        val btn = row.findViewById<Button>(R.id.messageLink)
                        val link = msg.linkUrl
                        btn.visibility = if (link == null) View.GONE else View.VISIBLE
                        btn.text = msg.linkLabel ?: tr("باز کردن", "Open")
                        if (link != null) btn.setOnClickListener {
                            m.markRead(applicationContext, msg.id)
                            this@MainActivity.openBrowserUrl(link)
                        }
                        dots[msg.id] = row.findViewById(R.id.messageUnreadDot)
                        list.addView(row)
                    }
                }
                for (msg in msgs) dots[msg.id]?.visibility = if (msg.read) View.GONE else View.VISIBLE
            }
        }
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
    }

    /*
     * Runs the main connect screen: it keeps the server list, the selected index and cached
     * subscription figures in fields, shows them in a details bottom sheet, and starts a VPN
     * connection for the chosen server. Connecting begins in requestPermissionAndConnect, which either
     * asks for the system VPN permission and then calls startConnection, or, for IKEv2 without a
     * strongSwan preference, provisions a system profile and dials it in startProvisionedIkev2. The
     * IKEv2 path shares pendingIkev2Provider between provisioning, the confirmation launcher and the
     * dialing coroutine, so it must be set before the system prompt is launched. serviceEndedReason
     * turns account JSON into a reason the service has stopped, or null.
     */

    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // Connect only once the VPN permission has actually been granted.
        val granted = result.resultCode == RESULT_OK && VpnService.prepare(this) == null
        if (granted) {
            startConnection()
        } else {
            // Turns the switch back off without animation so it does not show a connection that
            // never started.
            binding.powerSwitch.setCheckedNoAnimate(false)
            setStatus(getString(R.string.permission_denied))
        }
    }

    /**
     * Builds the sheet from the cached fields only, with no network call, so it shows whatever
     * figures were last stored.
     */
    private fun showSubscriptionDetailsBottomSheet() {
        val bottomSheet = createCleanBottomSheet()
        val sheetView = layoutInflater.inflate(R.layout.dialog_subscription_details, null)
        bottomSheet.setContentView(sheetView)
        val tvUsername = sheetView.findViewById<TextView>(R.id.subDetailUsername)
        val tvStatusBadge = sheetView.findViewById<TextView>(R.id.subDetailStatusBadge)
        val tvPlanType = sheetView.findViewById<TextView>(R.id.subDetailPlanType)
        val tvRemainingDays = sheetView.findViewById<TextView>(R.id.subDetailRemainingDays)
        val tvRemainingTraffic = sheetView.findViewById<TextView>(R.id.subDetailRemainingTraffic)
        val tvTrafficRatio = sheetView.findViewById<TextView>(R.id.subDetailTrafficRatio)
        val progressTraffic = sheetView.findViewById<ProgressBar>(R.id.subDetailProgressBar)
        val btnBuyExtraVolume = sheetView.findViewById<Button>(R.id.btnBuyExtraVolume)
        val btnRenewSubscription = sheetView.findViewById<Button>(R.id.btnRenewSubscription)
        if (!resources.getBoolean(R.bool.show_renew_button)) {
            btnRenewSubscription.visibility = View.GONE
        }
        val btnLogout = sheetView.findViewById<Button>(R.id.btnLogoutSubscription)
        val prefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        tvUsername.text = prefs.getString("username", tr("کاربر گرامی", "User"))
        // A fourth color value shows the stored label with a prefix; any value not listed falls
        // through to the expired text.
        tvStatusBadge.text = when (subStatusColorHex) {
            "#00E676" -> getString(R.string.sub_detail_status_active)
            "#FFD600" -> getString(R.string.sub_detail_status_expiring)
            FUP_AMBER -> "\uD83D\uDFE0 $subStatusLabel"
            else -> getString(R.string.sub_detail_status_expired)
        }
        tvStatusBadge.setTextColor(Color.parseColor(subStatusColorHex))
        tvRemainingDays.text = if (subDaysRemaining != null) {
            getString(R.string.sub_detail_days_format, subDaysRemaining)
        } else {
            getString(R.string.unlimited)
        }
        // For example 2 days uses the status color, while 10 days or null uses hl_cyan.
        tvRemainingDays.setTextColor(
            if (subDaysRemaining != null && subDaysRemaining!! <= 3) Color.parseColor(subStatusColorHex) else getColor(R.color.hl_cyan)
        )
        val totalBytes = subTotalBytes
        val usedBytes = subUsedBytes
        // Clamped so overuse never goes negative: total 5 GB and used 6 GB gives 0.
        val remainingBytes = if (totalBytes > usedBytes) totalBytes - usedBytes else 0L
        val fup = subFairUse
        // Three cases in order: fair-use data wins, then a total of zero means unlimited, else
        // metered bytes.
        if (fup != null) {
            // Fair-use plan: show usage against the included limit.
            tvPlanType?.let { it.text = "${it.text}  •  FUP" }
            tvRemainingTraffic.text = if (fup.throttled) {
                tr("کاهش سرعت", "Reduced")
            } else {
                FairUse.formatBytes(fup.remainingBytes)
            }
            if (fup.throttled) {
                tvRemainingTraffic.setTextColor(Color.parseColor(FUP_AMBER))
            }
            tvTrafficRatio.text = "${FairUse.formatBytes(fup.usedBytes)} / ${FairUse.formatBytes(fup.limitBytes)}"
            // The fraction is truncated, not rounded: 0.456 becomes 45.
            progressTraffic.progress = (fup.usedFraction * 100.0).toInt()
            if (fup.throttled) {
                progressTraffic.progressTintList =
                    ColorStateList.valueOf(Color.parseColor(FUP_AMBER))
            }
            val hideContacts = resources.getBoolean(R.bool.hide_contact_links)
            if (fup.throttled) {
                val tvFupNote = sheetView.findViewById<TextView>(R.id.subDetailFupNote)
                tvFupNote.text = fup.throttledNote(hideContacts)
                tvFupNote.visibility = View.VISIBLE
            }
            // Without packs for sale the button keeps the visibility the layout gives it.
            if (fup.sellsPacks) {
                btnBuyExtraVolume.text = tr("خرید حجم اضافه", "Buy extra volume")
                btnBuyExtraVolume.visibility = View.VISIBLE
                btnBuyExtraVolume.setOnClickListener {
                    showExtraVolumeInfo(fup, hideContacts)
                }
            }
        } else if (totalBytes == 0L) {
            tvRemainingTraffic.text = getString(R.string.unlimited)
            tvTrafficRatio.text = getString(R.string.sub_detail_unlimited_traffic)
            progressTraffic.progress = 100
        } else {
            // Divides by 2^30 bytes per GB: total 10,737,418,240 and used 2,684,354,560 give 10.0
            // GB total, 2.5 GB used, 7.5 GB left and 25 percent.
            val totalGb = totalBytes.toDouble() / 1_073_741_824.0
            val usedGb = usedBytes.toDouble() / 1_073_741_824.0
            val remainingGb = remainingBytes.toDouble() / 1_073_741_824.0
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            tvRemainingTraffic.text = String.format(Locale.US, "%.1f GB", remainingGb)
            tvTrafficRatio.text = String.format(Locale.US, "%.1f GB / %.1f GB", usedGb, totalGb)
            // coerceIn caps overuse: used 12 GB of 10 GB gives 120, shown as 100.
            val pct = ((usedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt().coerceIn(0, 100)
            progressTraffic.progress = pct
        }
        bindEmergencyCharge(sheetView, bottomSheet)
        btnRenewSubscription.setOnClickListener {
            bottomSheet.dismiss()
            showRenewalOptionsDialog()
        }
        // Manual re-sync: clear the cached servers and reload the dashboard.
        sheetView.findViewById<Button>(R.id.btnResyncServers).setOnClickListener {
            bottomSheet.dismiss()
            apiClient.clearServerCache()
            Toast.makeText(this, R.string.resync_started, Toast.LENGTH_SHORT).show()
            fetchDashboardData()
        }
        btnLogout.setOnClickListener {
            bottomSheet.dismiss()
            confirmLogout()
        }
        bottomSheet.show()
    }

    /**
     * Falls back in order: the stored index, then the spinner position, then the first server,
     * then -1 for an empty list. For example stored 5, list size 3 and spinner at 1 returns 1 and
     * stores 1 so later calls agree.
     */
    private fun getEffectiveSelectedPosition(): Int {
        val size = serverConfigs.size
        var pos = currentSelectedConfigIndex
        if (pos in 0 until size) return pos
        pos = binding.protocolSpinner.selectedItemPosition
        if (pos in 0 until serverConfigs.size) {
            currentSelectedConfigIndex = pos
            return pos
        }
        if (serverConfigs.isNotEmpty()) {
            currentSelectedConfigIndex = 0
            return 0
        }
        return -1
    }

    /**
     * Asks for the system VPN permission when needed, then starts the
     * connection for the selected server.
     */
    private fun requestPermissionAndConnect() {
        val position = getEffectiveSelectedPosition()
        // Any negative result means the list is empty, so nothing is connected and only a toast is
        // shown.
        if (position < 0 || position >= serverConfigs.size) {
            Toast.makeText(
                this,
                getString(R.string.please_select_server),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // IKEv2 goes through the system profile flow unless strongSwan is preferred.
        val selected = serverConfigs[position]
        // An IKEv2 server with strongSwan preferred skips this branch and goes through the
        // VpnService permission path like other protocols.
        if (selected.protocol == "ikev2" && !com.pellazo.android.vpn.StrongSwanProvider.isPreferred(this)) {
            provisionAndConnectIkev2()
            return
        }

        // prepare returns null once permission is already held, so the launcher is only used on
        // first use or after revocation.
        val prepareIntent = VpnService.prepare(this)
        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            startConnection()
        }
    }

    /**
     * Provisions the IKEv2 profile through [Ikev2Provider.provision], asking the
     * user to confirm via [ikev2ProvisionLauncher] when the system needs it.
     */
    private fun provisionAndConnectIkev2() {
        // Returns before any state is touched, so an older device leaves the providers as they
        // were.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            setStatus(getString(R.string.error_ikev2_version))
            return
        }
        val profile = createProfile()
        // createProfile has already shown the message, so this only stops.
        if (profile == null) return
        // Fresh connect attempt: forget the previous traffic session.
        TrafficMonitor.forgetSession()

        // Both fields are set before provision runs so the launcher callback can find the provider
        // after the system prompt.
        val provider = Ikev2Provider(this)
        activeProvider = provider
        VpnSystemState.remember(profile)
        pendingIkev2Provider = provider
        try {
            val intent = provider.provision(profile)
            if (intent == null) {
                // Nothing to confirm: connect straight away.
                startProvisionedIkev2()
            } else {
                setStatus(getString(R.string.please_confirm_ikev2))
                ikev2ProvisionLauncher.launch(intent)
            }
        } catch (e: Exception) {
            // Dropping the pending provider keeps a half-provisioned profile from being dialed
            // later.
            pendingIkev2Provider = null
            setStatus(getString(R.string.error_ikev2_profile, e.message))
        }
    }

    /** Second half of the IKEv2 flow: dial the already-provisioned profile. */
    private fun startProvisionedIkev2() {
        // Without a pending provider there is nothing to dial, so it returns without a status
        // change.
        val provider = pendingIkev2Provider ?: return
        // Runs in lifecycleScope, so the dial is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            setStatus(getString(R.string.connecting))
            try {
                val ok = provider.startProvisioned()
                if (ok) {
                    setStatus(getString(R.string.connected))
                } else if (provider.authFailed) {
                    handleAuthRejected()
                } else {
                    showConnectError(getString(R.string.connection_failed))
                }
            } catch (e: Exception) {
                // With the switch still on only the status text shows the error.
                if (powerSwitch) {
                    setStatus(getString(R.string.error_generic, userError(e)))
                } else {
                    showConnectError(userError(e))
                }
            } finally {
                // Cleared on success, failure or exception, so each provisioned provider is dialed
                // at most once.
                pendingIkev2Provider = null
            }
        }
    }

    /** Builds an IKEv2 [VpnProfile] from the selected server, or null when none is selected. */
    private fun createProfile(): VpnProfile? {
        val position = getEffectiveSelectedPosition()
        if (position < 0 || position >= serverConfigs.size) {
            setStatus(getString(R.string.please_select_server))
            Toast.makeText(this, getString(R.string.please_select_server), Toast.LENGTH_SHORT).show()
            return null
        }
        // Forces protocol to ikev2 and systemIkev2 to true whatever protocol the stored server
        // has.
        return serverConfigs[position].copy(protocol = "ikev2", systemIkev2 = true)
    }

    /** Why the account can no longer carry traffic, or null while it can. */
    private fun serviceEndedReason(account: org.json.JSONObject): String? {
        // Lowercased with Locale.US so "SUSPENDED" or "Expired" from the server still match.
        val status = account.optString("status", "").lowercase(Locale.US)
        val totalBytes = account.optLong("totalTrafficBytes", 0)
        val usedBytes = account.optLong("usedTrafficBytes", 0)
        val expiresAt = parseIsoDate(account.optString("expireAt", ""))
        // Checked in order: suspension first, then expiry by status or date, then traffic. For
        // example status active with total 1000 and used 1000 bytes gives the used-up reason,
        // while a total of 0 is never treated as used up.
        return when {
            status == "suspended" ->
                tr("اشتراک شما غیرفعال شده است", "Your subscription is suspended")
            // && binds tighter than ||, so a past expiry date counts as expired on its own; a null
            // date skips the date check.
            status == "expired" || expiresAt != null && expiresAt <= System.currentTimeMillis() ->
                tr("مدت اشتراک شما به پایان رسیده است", "Your subscription has expired")
            totalBytes > 0 && usedBytes >= totalBytes ->
                tr("حجم اشتراک شما تمام شده است", "Your subscription data is used up")
            else -> null
        }
    }

    /*
     * Handles subscription-ended cases around VPN connection attempts on the main screen.
     * startConnection checks any service recorded in endedServices against the portal through
     * fetchService before it calls startConnectionChecked or shows the ended notice through
     * showSubscriptionEnded. A later login rejection reaches handleAuthRejected, which reads the
     * connectingServiceId set by startConnection and runs once per attempt because of
     * authRejectHandled. showSubscriptionEnded passes confirmed ended results to noteEndedCheck, whose
     * persisted counter logs out on the third ended result in a row, and showEndedSheetIfPending waits
     * to show the details sheet until the screen is resumed.
     */

    /**
     * شمارندهٔ پی‌درپیِ بررسی‌هایی که پایان‌اشتراک را نشان داده‌اند.
     * بعد از سه بار پشتِ سرهم، اپ از حساب خارج می‌شود؛ بررسیِ فعال
     * شمارنده را صفر می‌کند.
     */
    private fun noteEndedCheck(ended: Boolean): Boolean {
        // این خروج با منبعِ logout_after_ended_checks خاموش می‌شود.
        if (!resources.getBoolean(R.bool.logout_after_ended_checks)) return false
        // The counter is kept in SharedPreferences, so ended checks keep adding up across activity
        // instances and app restarts.
        val prefs = getSharedPreferences("SubscriptionCheck", MODE_PRIVATE)
        // One active result clears the streak, so logout needs three ended checks with no active
        // check between them.
        if (!ended) {
            prefs.edit().remove("ended_checks").apply()
            return false
        }
        // A stored 0 gives checks 1 and a stored 1 gives 2, and both are saved and return false; a
        // stored 2 gives 3, which falls through to logout.
        val checks = prefs.getInt("ended_checks", 0) + 1
        VpnLogManager.log("API", "subscription ended: check $checks of 3")
        if (checks < 3) {
            prefs.edit().putInt("ended_checks", checks).apply()
            return false
        }
        // The counter is cleared before logout so the next login starts a fresh streak.
        prefs.edit().remove("ended_checks").apply()
        Toast.makeText(
            this,
            tr(
                "اشتراک شما به پایان رسیده است؛ از حساب خارج شدید. بعد از تمدید دوباره وارد شوید.",
                "Your subscription has ended; you were logged out. Log in again after renewing.",
            ),
            Toast.LENGTH_LONG,
        ).show()
        performLogout()
        // true tells showSubscriptionEnded the session is gone and it must stop updating the
        // screen.
        return true
    }

    /** یک دور صدا زدنِ مهارشدهٔ APIِ پورتال برای یک سرویسِ مشخص؛ خطا یا
     * لغوِ مهلت، null برمی‌گرداند (هیچ‌وقت کرش نمی‌کند). */
    private suspend fun fetchService(serviceId: String): JSONObject? = try {
        // The 8000 ms timeout cancels a slow call, and that exception, like any other Throwable,
        // becomes null below, so callers read null as an unreachable portal.
        val response = withTimeout(8000) { apiClient.getServices() }
        val array = response.optJSONArray("services")
        // Entries that aren't objects are skipped, the first entry with a matching id wins, and a
        // missing services array gives null.
        array?.let { a ->
            (0 until a.length())
                .mapNotNull { a.optJSONObject(it) }
                .firstOrNull { it.optString("id") == serviceId }
        }
    } catch (_: Throwable) { null }

    private fun showEndedSheetIfPending() {
        // The flag stays set when any condition fails, so a later call can still show the sheet.
        if (pendingEndedSheet && !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !introShowing()
        ) {
            // Returning before the flag is cleared keeps the sheet pending while the login sheet
            // is open.
            if (loginSheet?.isShowing == true) return
            pendingEndedSheet = false
            // Only the first recorded reason is shown; with an empty map the flag is already
            // cleared and nothing appears.
            val reason = endedServices.values.firstOrNull() ?: return
            endedSheetShown = true
            VpnLogManager.log("API", "subscription ended: showing the subscription sheet")
            setStatus(reason)
            try { showSubscriptionDetailsBottomSheet() } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
    }

    private fun showSubscriptionEnded(serviceId: String, reason: String, service: JSONObject?) {
        // The reason is recorded first, so later startConnection calls treat this service as ended
        // even if this method returns early.
        endedServices[serviceId] = reason
        VpnLogManager.log("Connect", "subscription ended: $reason")
        SubscriptionNotifier.notifyEnded(this, reason)
        // Only a portal answer (service non-null) counts toward the logout streak; the
        // stored-reason path in startConnection passes null and never moves the counter.
        val hardLogout = service != null && noteEndedCheck(true)
        if (hardLogout) return
        if (service != null) {
            try {
                updateSidebarUserInfo(
                    parseIsoDate(service.optString("expireAt", "")),
                    service.optLong("totalTrafficBytes", 0),
                    service.optLong("usedTrafficBytes", 0),
                    FairUse.from(service),
                )
            } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
        // The error is shown even when the sheet below can't open, so the reason stays visible
        // when the screen isn't resumed.
        showConnectError(reason)
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) &&
            !introShowing() && loginSheet?.isShowing != true
        ) {
            try { showSubscriptionDetailsBottomSheet() } catch (_: Throwable) { /* نمایش بی‌خطر */ }
        }
    }

    /**
     * سرور ورود را نپذیرفته؛ به‌جای حدسِ دلیل، وضعیت اشتراک استعلام و
     * پیامِ روشن نمایش داده می‌شود.
     */
    fun handleAuthRejected() {
        // startConnection resets this guard for each attempt, so repeated rejection callbacks from
        // one attempt make only one portal query.
        if (authRejectHandled) return
        authRejectHandled = true
        val id = connectingServiceId
        VpnLogManager.log("Connect", "server rejected the login; checking the subscription")
        // No service id was recorded for this attempt, for example with a custom host, so there is
        // nothing to look up.
        if (id == null) {
            showConnectError(getString(R.string.connection_failed))
            return
        }
        lifecycleScope.launch {
            val service = fetchService(id)
            // A service that is found but not ended points to another device holding the session;
            // no service means the portal failed or didn't list it.
            val ended = service?.let { serviceEndedReason(it) }
            when {
                ended != null -> showSubscriptionEnded(id, ended, service)
                service != null -> showConnectError(
                    tr(
                        "سرور ورود را نپذیرفت؛ اگر این اشتراک روی دستگاه دیگری وصل است، آن را قطع کنید",
                        "The server rejected the login; if this subscription is connected on another device, disconnect it there",
                    ),
                )
                else -> showConnectError(
                    tr(
                        "سرور ورود را نپذیرفت؛ وضعیت اشتراک خود را بررسی کنید",
                        "The server rejected the login; check your subscription",
                    ),
                )
            }
        }
    }

    fun startConnection() {
        // وقتی سروری نیست و سرویسی تمام‌شده ثبت شده، پیش از هر کاری وضعیت
        // با پورتال تصدیق می‌شود: باز هم تمام → اطلاعیهٔ دقیق؛ فعال شده →
        // داده‌های داشبورد تازه می‌شود؛ پورتال در دسترس نیست → همان دلیلِ
        // ذخیره‌شده.
        if (serverConfigs.isEmpty() && endedServices.isNotEmpty()) {
            // Only the first recorded ended service is checked again.
            val (id, reason) = endedServices.entries.first()
            setStatus(getString(R.string.connecting))
            // When the portal can't be reached, the stored reason is shown again with a null
            // service, so the logout counter doesn't move.
            lifecycleScope.launch {
                val service = fetchService(id)
                val ended = service?.let { serviceEndedReason(it) }
                when {
                    service != null && ended != null -> showSubscriptionEnded(id, ended, service)
                    // When the service is active again, only the dashboard is refreshed, since
                    // there are no server configs to connect with.
                    service != null -> fetchDashboardData()
                    else -> showSubscriptionEnded(id, reason, null)
                }
            }
            return
        }
        // A null profile stops the attempt before connectingServiceId or the guard change.
        // createProfile checks the selection; the selected server connects with its own protocol.
        val startProfile = createProfile()?.let { serverConfigs[getEffectiveSelectedPosition()] } ?: return
        // A "custom" host has no portal service, so targetId is null and both the recheck and the
        // rejection lookup are skipped.
        val targetId = startProfile.host.takeIf { it != "custom" }
        connectingServiceId = targetId
        authRejectHandled = false
        connectProfile(startProfile)
    }

    /*
     * Runs one VPN connection attempt from the main screen, from a selected server profile to a
     * connected provider or a reported error. It first makes sure the requested protocol's Go engine
     * matches the one already loaded, then cancels any earlier attempt and launches a coroutine. For
     * portal servers the coroutine fetches whatever config the profile lacks, chosen by protocol. It
     * then picks a provider, records it in shared state and connects. Failures go to auto-reconnect
     * first and only then to the UI, with timeouts and cancellations handled separately from other
     * errors.
     */

    /**
     * Starts a connection for startProfile, or restarts the app's engine instead when the required
     * Go engine differs from the one already loaded.
     */
    private fun startConnectionChecked(startProfile: VpnProfile) {
        val requested = VpnSystemState.goEngineFor(startProfile.protocol)
        val loaded = VpnSystemState.loadedGoEngine
        // The check is skipped when either value is null, i.e. the protocol needs no Go engine or
        // none has been loaded yet; it only triggers when both are known and differ.
        if (requested != null && loaded != null && loaded != requested) {
            restartForEngine()
            return
        }

        // Cancelling makes the old coroutine throw CancellationException, which its own catch logs
        // as "cancelled" and rethrows, so it shows no error UI.
        connectJob?.cancel()

        wantConnected = true
        showConnectingUi()
        TrafficMonitor.forgetSession()
        // Launched in lifecycleScope, so the attempt is also cancelled when the activity's
        // lifecycle is destroyed.
        connectJob = lifecycleScope.launch {
        setStatus(getString(R.string.connecting))
        try {
            val connectStartedAt = System.currentTimeMillis()
            val selectedProfile = startProfile
            val portalHost = selectedProfile.host

            // Portal servers: fetch the connection config the profile is missing.
            val profile: VpnProfile = if (portalHost == "custom") selectedProfile else {
            VpnLogManager.log("Connect", "start ${selectedProfile.protocol} '${selectedProfile.name}'")
            when (selectedProfile.protocol) {
                "wireguard" -> {
                    if (selectedProfile.wireGuardConfig.isNullOrBlank()) {
                        val locationId = selectedProfile.locationId
                        var wgText = ""
                        if (!locationId.isNullOrBlank()) {
                            // Switch the service to the profile's location; the response
                            // may already carry the config.
                            val switched = apiClient.changeServiceLocation(portalHost, locationId)
                            wgActiveLocation[portalHost] = locationId
                            // Missing keys yield "" here, so the blank checks below cover both an
                            // absent object and an empty text.
                            wgText = switched.optJSONObject("wireguard")?.optString("text", "") ?: ""
                        }
                        if (wgText.isBlank()) {
                            val cd = apiClient.getServiceConnection(portalHost)
                            wgText = cd.optJSONObject("wireguard")?.optString("text", "") ?: ""
                        }
                        // Thrown into the generic Exception catch, which shows it through
                        // userError.
                        if (wgText.isBlank()) throw Exception(tr("متن کانفیگ وایرگارد از سرور خالی دریافت شد.", "The server returned an empty WireGuard config."))
                        val updated = selectedProfile.copy(wireGuardConfig = wgText)
                        // Writing the filled profile back means the next connect to this entry
                        // skips the fetch; if the position is out of range, the config is used
                        // only for this attempt.
                        val sp = getEffectiveSelectedPosition()
                        if (sp in serverConfigs.indices) serverConfigs[sp] = updated
                        updated
                    } else {
                        selectedProfile
                    }
                }
                "openvpn", "radius" -> {
                    // For these protocols caCert holds the whole config text, so an empty caCert
                    // is what marks the profile as not yet fetched.
                    if (selectedProfile.caCert.isNullOrBlank()) {
                        val cd = apiClient.getServiceConnection(portalHost)
                        val radius = cd.optJSONObject("radius") ?: cd.optJSONObject("openvpn")
                        val profiles = radius?.optJSONArray("profiles")
                        // Prefer the portal profile whose label matches the server name.
                        val configText = if (profiles != null && profiles.length() > 0) {
                            var matched: String? = null
                            for (i in 0 until profiles.length()) {
                                val entry = profiles.optJSONObject(i) ?: continue
                                val label = entry.optString("label", "")
                                // Matching is case-insensitive in both directions, e.g. name
                                // "Germany 1" and label "germany" match. An empty or missing label
                                // is contained in every name, so such an entry matches.
                                if (selectedProfile.name.contains(label, ignoreCase = true) ||
                                    label.contains(selectedProfile.name, ignoreCase = true)) {
                                    matched = entry.optString("text")
                                    break
                                }
                            }
                            // Without a label match, the first profile entry is used.
                            matched ?: profiles.optJSONObject(0)?.optString("text")
                        } else if (radius != null && radius.has("text")) {
                            radius.optString("text")
                        } else if (cd.has("text")) {
                            cd.optString("text")
                        } else null
                        // "radius" is rewritten to "openvpn" so the provider choice below picks
                        // OpenVpnProvider. Empty portal credentials fall back to the profile's
                        // own.
                        selectedProfile.copy(
                            protocol = "openvpn",
                            username = radius?.optString("username", "")?.ifEmpty { null } ?: selectedProfile.username,
                            password = radius?.optString("password", "")?.ifEmpty { null } ?: selectedProfile.password,
                            caCert = configText
                        )
                    } else selectedProfile
                }
                "singbox" -> {
                    if (selectedProfile.singBoxConfig.isNullOrBlank()) {
                        val cd = apiClient.getServiceConnection(portalHost)
                        // Takes only the first v2ray link as the sing-box config.
                        val linkText = cd.optJSONObject("v2ray")?.optJSONArray("links")?.optString(0)
                        selectedProfile.copy(protocol = "singbox", singBoxConfig = linkText)
                    } else selectedProfile
                }
                // "ikev2", "anyconnect" → pass through unchanged.
                else -> selectedProfile
            }
            }

            val cfgMs = System.currentTimeMillis() - connectStartedAt
            VpnLogManager.log("Connect", "config ready in $cfgMs ms")
            // The else branch covers "wireguard" and any protocol not listed; with wgViaMihomo
            // set, WireGuard runs through SingBoxProvider.
            val provider = when (profile.protocol) {
                "ikev2"        -> StrongSwanProvider(this@MainActivity)
                "anyconnect"   -> OpenConnectProvider(this@MainActivity).also {
                    // A disabled AnyConnect provider aborts with IllegalStateException, which the
                    // generic catch reports.
                    if (!it.isEnabled) {
                        throw IllegalStateException(getString(R.string.error_anyconnect_unavailable))
                    }
                }
                "openvpn"      -> OpenVpnProvider(this@MainActivity)
                "sstp"         -> SstpProvider(this@MainActivity)
                "singbox"      -> SingBoxProvider(this@MainActivity)
                else           -> if (VpnSystemState.wgViaMihomo) SingBoxProvider(this@MainActivity)
                                  else WireGuardProvider(this@MainActivity)
            }

            activeProvider = provider
            // Recording the engine lets the next startConnectionChecked detect a mismatch and
            // restart instead.
            VpnSystemState.goEngineFor(profile.protocol)?.let { VpnSystemState.loadedGoEngine = it }
            VpnSystemState.remember(profile)
            // Observation starts before connect so states emitted during connecting are not
            // missed.
            observeProviderState(provider, profile)
            // A false result is handled in order: auto-reconnect first, then auth rejection, then
            // a generic failure message.
            val ok = provider.connect(profile)
            if (ok) {
                // Final status will be set from state flow.
            } else if (maybeAutoReconnect(provider)) {
                // A reconnect attempt took over.
            } else if (provider.authFailed) {
                handleAuthRejected()
            } else {
                showConnectError(getString(R.string.connection_failed))
            }
        } catch (e: TimeoutCancellationException) {
            // Caught before CancellationException, of which it is a subclass:
            // a timeout is reported as a failure, not treated as a cancel.
            val online = VpnSystemState.hasUnderlyingNetwork(this@MainActivity)
            // The network check only changes the log line and the message shown, not the recovery
            // path.
            VpnLogManager.log("Connect", "timed out" + if (online) "" else " (no network)")
            // Give auto-reconnect a chance before reporting the failure.
            val provider = activeProvider
            // Returning here leaves the reconnect attempt to report its own outcome.
            if (provider != null && maybeAutoReconnect(provider)) return@launch
            // Errors from disconnect are swallowed so the timeout message is still shown.
            provider?.let { try { it.disconnect() } catch (_: Throwable) {} }
            val msg = if (!online) tr("اینترنت وصل نیست", "No internet connection")
                      else getString(R.string.connection_failed)
            // With the power switch on, only the status text changes; otherwise the connect-error
            // UI is shown.
            if (powerSwitch) setStatus(msg) else showConnectError(msg)
        } catch (e: CancellationException) {
            VpnLogManager.log("Connect", "cancelled")
            // Rethrown so the coroutine still ends as cancelled instead of being treated as a
            // failure.
            throw e
        } catch (e: Exception) {
            VpnLogManager.log("Connect", "failed: ${e.javaClass.simpleName}: ${e.message}")
            // Give auto-reconnect a chance before surfacing the error.
            val provider = activeProvider
            if (provider != null && maybeAutoReconnect(provider)) return@launch
            // Same split as for timeouts: status text while the switch is on, otherwise the error
            // UI.
            if (powerSwitch) {
                setStatus(getString(R.string.error_generic, userError(e)))
            } else {
                showConnectError(userError(e))
            }
        }
        }
    }

    /*
     * Drives the home screen's power control in one of two modes, picked by the `home_power_switch`
     * boolean resource: a round connect button that can flip over to show a globe, or a
     * `PowerSwitchView` placed inside the halo wrapper. `showConnectingUi` colours the status badge
     * and then calls `setPowerLook` and `setHaloBg`. `setPowerLook` switches the connecting pulse on
     * or off and flips the button only when the globe's visibility has to change. `setHaloBg` either
     * sets the wrapper's ring background or maps the ring drawable onto a switch state, using a null
     * `switchView` to tell the two modes apart. `setupPowerSwitch` must run before the switch exists;
     * it rewires constraints, and later layout changes re-post `layoutHomeTop`, while
     * `layoutSwitchPower` sizes the switch.
     */

    private fun setConnectingPulse(on: Boolean) {
        // With the pulse disabled by resource, or in switch mode, the call does nothing at all.
        if (!resources.getBoolean(R.bool.power_connecting_pulse) || powerSwitch) return
        if (!on) {
            // The animator set is dropped but the view is only hidden, so the next connecting
            // state reuses it.
            pulseAnim?.cancel(); pulseAnim = null
            pulseView?.visibility = View.INVISIBLE
            return
        }
        if (pulseAnim != null) return
        val host = binding.powerButtonHaloWrapper
        val pv = pulseView ?: View(this).apply {
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(getColor(R.color.state_connecting))
            }
            // An explicit width in the layout params wins; `MATCH_PARENT` and `WRAP_CONTENT` are
            // negative, so they fall back to the measured width, e.g. -1 uses the current `width`.
            val sz = binding.connectButtonWrapper.layoutParams.width.takeIf { it > 0 }
                ?: binding.connectButtonWrapper.width
            // Index 0 places the pulse beneath the wrapper's other children, so it is drawn behind
            // the button.
            host.addView(this, 0, android.widget.FrameLayout.LayoutParams(sz, sz, Gravity.CENTER))
            pulseView = this
        }
        pv.visibility = View.VISIBLE
        // Each property animator loops forever over 1300ms, so the pulse runs until it is
        // cancelled.
        fun anim(p: android.util.Property<View, Float>, vararg v: Float) =
            ObjectAnimator.ofFloat(pv, p, *v).apply {
                repeatCount = ObjectAnimator.INFINITE; duration = 1300
            }
        // The circle grows to 1.32x while fading from 0.55 to 0 alpha, all three running in step.
        pulseAnim = android.animation.AnimatorSet().apply {
            playTogether(
                anim(View.SCALE_X, 1f, 1.32f), anim(View.SCALE_Y, 1f, 1.32f),
                anim(View.ALPHA, 0.55f, 0f),
            )
            interpolator = android.view.animation.DecelerateInterpolator()
            start()
        }
    }

    // Swaps between the plain button background and the globe with a 3D flip.
    fun setPowerLook(bg: Int) {
        // Only the connecting drawable keeps the pulse on; any other background stops it.
        setConnectingPulse(bg == R.drawable.bg_connect_button_connecting)
        // The globe is wanted only in button mode, only when the globe resource or
        // `NetfastPanel.isOurs()` allows it, and never in the idle state.
        val wantGlobe = (resources.getBoolean(R.bool.home_globe) || NetfastPanel.isOurs()) &&
                !powerSwitch &&
                bg != R.drawable.bg_connect_button_idle
        if (!wantGlobe) binding.globe.idle()
        else if (bg == R.drawable.bg_connect_button_connecting) binding.globe.spin()
        else binding.globe.settle()

        val v = binding.connectButtonWrapper
        // When no flip is needed, the plain button still gets the new background, so a change such
        // as connecting to connected shows without animation.
        if (wantGlobe == globeShown) {
            if (!globeShown) v.setBackgroundResource(bg)   // keep ring look in sync
            return
        }
        globeShown = wantGlobe

        val dp = resources.displayMetrics.density
        // Camera distance is scaled by density so the Y rotation keeps the same perspective on
        // every screen.
        v.cameraDistance = 8000f * dp
        // Cancelling stops a half-finished flip without running its end action, so only this
        // call's swap is applied.
        v.animate().cancel()
        // The view turns edge-on at 90° for 170ms, swaps content while it cannot be seen, then
        // turns back from -90° to 0°, so the whole flip takes 340ms.
        v.animate().rotationY(90f).setDuration(170)
            .withEndAction {
                if (wantGlobe) {
                    v.background = null
                    binding.powerIcon.visibility = View.INVISIBLE
                    binding.globe.visibility = View.VISIBLE
                } else {
                    v.setBackgroundResource(bg)
                    binding.powerIcon.visibility = View.VISIBLE
                    binding.globe.visibility = View.GONE
                }
                v.rotationY = -90f
                v.animate().rotationY(0f).setDuration(170).start()
            }.start()
    }

    private fun setupPowerSwitch() {
        val density = resources.displayMetrics.density

        // Resize and reposition the world map
        binding.worldMap.visibility = View.VISIBLE
        (binding.worldMap.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // The values are in dp and scaled to pixels; at density 2 the map gets a 152px top
            // margin and a 340px height.
            topMargin = (76 * density).toInt()
            height = (170 * density).toInt()
            marginStart = (16 * density).toInt()
            marginEnd = (16 * density).toInt()
            binding.worldMap.layoutParams = this
        }

        // Hide the round connect button and the status badge row
        binding.connectButtonWrapper.visibility = View.GONE
        binding.statusBadgeRow.visibility = View.GONE
        binding.powerButtonHaloWrapper.background = null
        val sv = PowerSwitchView(this)
        // On TV the switch works in tap mode instead of its default interaction.
        sv.setTapMode(isTv())
        binding.powerButtonHaloWrapper.addView(
            sv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        if (isTv()) {
            binding.powerButtonHaloWrapper.apply {
                // The wrapper takes D-pad focus and forwards focus changes to the switch's focus
                // ring.
                isFocusable = true
                setTag(R.id.tv_focus_done, true)
                setOnFocusChangeListener { _, hasFocus -> sv.setFocusRing(hasFocus) }
            }
        }
        switchView = sv

        // Re-run the home layout when the world map moves vertically
        binding.worldMap.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if (top == oldTop && bottom == oldBottom) return@addOnLayoutChangeListener
            // Posting defers `layoutHomeTop` until after the current layout pass.
            binding.root.post { layoutHomeTop() }
        }

        (binding.powerButtonHaloWrapper.parent as ConstraintLayout).run {
            // The constraints are cloned from the live parent, edited, and then applied back in
            // one step.
            val cs = ConstraintSet().also { it.clone(this) }
            // The bottom cards now sit 14dp above the switch, not against the parent's bottom.
            cs.clear(R.id.bottomCardsContainer, ConstraintSet.BOTTOM)
            cs.connect(
                R.id.bottomCardsContainer, ConstraintSet.BOTTOM,
                R.id.powerButtonHaloWrapper, ConstraintSet.TOP, (14 * density).toInt(),
            )
            // power switch is anchored to the bottom of the parent
            cs.clear(R.id.powerButtonHaloWrapper, ConstraintSet.TOP)
            cs.connect(
                R.id.powerButtonHaloWrapper, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (28 * density).toInt(),
            )
            // activeStatsContainer goes right below the world map
            cs.connect(
                R.id.activeStatsContainer, ConstraintSet.TOP,
                R.id.worldMap, ConstraintSet.BOTTOM, 0,
            )
            cs.applyTo(this)
        }

        // Adjust margins of bottom tiles
        binding.protocolSelectorCard.layoutParams.let {
            (it as ViewGroup.MarginLayoutParams).bottomMargin = (10 * density).toInt()
        }
        // A 14dp margin here matches the 14dp gap given to the constraint above.
        binding.bottomCardsContainer.layoutParams.let {
            (it as ViewGroup.MarginLayoutParams).bottomMargin = (14 * density).toInt()
        }
    }

    fun setHaloBg(res: Int) {
        // The parsed ring follows only in button mode without an error; switch mode never calls
        // it.
        if (!powerSwitch && connectError == null) setParsRing(res)
        val sv = switchView
        if (sv == null) {
            // no switch: the ring is the halo wrapper's background
            binding.powerButtonHaloWrapper.setBackgroundResource(res)
            return
        }
        // Drawables other than the connected and connecting rings all map to `IDLE`.
        sv.setState(
            when (res) {
                R.drawable.bg_power_outer_ring_connected -> PowerSwitchView.State.CONNECTED
                R.drawable.bg_power_outer_ring_connecting -> PowerSwitchView.State.CONNECTING
                else -> PowerSwitchView.State.IDLE
            }
        )
    }

    // Sizes the power switch to the map width (at most 340dp) and 64dp high, and hides the traffic
    // graph in compact mode when the details panel would reach the bottom cards.
    private fun layoutSwitchPower(d: Float) {
        val worldMap = binding.worldMap
        // A width of 0 means the map has not been measured, so nothing is sized yet.
        if (worldMap.width == 0) return       // not laid out yet
        val lp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // At density 3, a 1000px map gives `min(1000, 1020) = 1000`, while a 1200px map is capped
        // at 1020.
        val size = min(worldMap.width, (340 * d).toInt())
        val h = (64 * d).toInt()              // switch height
        val graph = binding.homeTrafficGraph.parent as View
        val graphOn = !homeCompact && resources.getBoolean(R.bool.home_details_graph)
        if (homeCompact) {
            if (binding.homeDetailsPanel.isShown && binding.bottomCardsContainer.height > 0) {
                // Hide the graph when the details panel ends within 8dp of the bottom cards.
                val pl = IntArray(2).also { binding.homeDetailsPanel.getLocationOnScreen(it) }[1] +
                        binding.homeDetailsPanel.height
                val bl = IntArray(2).also { binding.bottomCardsContainer.getLocationOnScreen(it) }[1] -
                        (8 * d).toInt()
                if (pl > bl && graph.visibility == View.VISIBLE) graph.visibility = View.GONE
            }
        } else if (graphOn) graph.visibility = View.VISIBLE
        // The listener is installed once; it re-posts the layout whenever the panel's height
        // changes, such as after the graph is hidden.
        if (!homeLayoutWatch) {
            homeLayoutWatch = true
            binding.homeDetailsPanel.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
                if (b - t != ob - ot) binding.root.post { layoutHomeTop() }
            }
        }
        // Layout params are reassigned only on a real change, since each reassignment requests
        // another layout.
        if (lp.width != size || lp.height != h) {
            lp.width = size; lp.height = h
            binding.powerButtonHaloWrapper.layoutParams = lp
        }
    }

    private fun showConnectingUi() {
        binding.connectionStatusDot.setBackgroundTintList(
            ColorStateList.valueOf(getColor(R.color.state_connecting))
        )
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_connecting))
        binding.connectionStateBadge.text = "CONNECTING..."

        // Restores the normal icon tint before the button shows the connecting look.
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.bg_connect_button_connecting)
        setHaloBg(R.drawable.bg_power_outer_ring_connecting)
    }

    /*
     * Keeps a VPN tunnel running for as long as the user wants it, and recovers it after drops,
     * network switches and captive portals. observeProviderState collects the active provider's state
     * flow: Connected starts ConnectionHealth and resets the retry counters, while Disconnected or
     * Error hands off to maybeAutoReconnect. maybeAutoReconnect either gives up or schedules one
     * delayed retry from reconnectDelaysSec. A system network callback tracks the validated non-VPN
     * network, so a switch between networks triggers a delayed rebuild. On a captive portal the tunnel
     * is torn down, the login page opens, and the app reconnects once the network validates. The work
     * is coordinated through wantConnected, activeProvider, reconnectJob and reconnectAttempt, and it
     * runs on the main thread through runOnUiThread or lifecycleScope.
     */

    /**
     * Clearing wantConnected here also makes any retry job or switch job that is already running
     * exit at its wantConnected check.
     */
    private fun cancelAutoReconnect() {
        ConnectionHealth.stop()
        wantConnected = false
        reconnectAttempt = 0
        engineReconnecting = false
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * The settings intent runs inside runCatching, so a device without that screen does not crash
     * the activity.
     */
    private fun showKillSwitchGuide() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.kill_switch_dialog_title)
            .setMessage(getString(R.string.kill_switch_dialog_msg, getString(R.string.app_name)))
            .setPositiveButton(R.string.open_settings) { _, _ ->
                runCatching { startActivity(Intent("android.settings.VPN_SETTINGS")) }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /** Asks once (not on TV) to exempt the app from battery optimizations. */
    fun askBatteryUnrestrictedOnce() {
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // The flag is stored before the dialog is shown, so the prompt appears at most once even
        // if the user dismisses it.
        if (prefs.getBoolean("battery_asked", false) || isTv()) return
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.battery_dialog_title)
            .setMessage(getString(R.string.battery_dialog_msg, getString(R.string.app_name)))
            .setPositiveButton(R.string.allow) { _, _ ->
                runCatching {
                    // Tries the app's own details screen first. Only if that launch throws does it
                    // open the general optimization list.
                    startActivity(
                        Intent(
                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:$packageName")
                        )
                    )
                }.onFailure {
                    // Fall back to the general battery optimization list.
                    runCatching { startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) }
                }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    private fun showCaptivePortalDialog() {
        // Prevents a second dialog from stacking on one that is already visible, since both the
        // network callback and maybeAutoReconnect can call this.
        if (captiveDialog?.isShowing == true) return
        captiveDialog = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.captive_title)
            .setMessage(R.string.captive_msg)
            .setPositiveButton(R.string.captive_open) { _, _ ->
                // Tear down the tunnel before opening the login page.
                // Reconnection should happen whenever it was intended, not only if
                // the tunnel was already "Connected".
                val was = wantConnected || activeProvider?.state?.value == ConnState.Connected
                disconnect()
                reconnectAfterCaptive = was
                // Runs in lifecycleScope, so the launch is cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    com.pellazo.android.network.CaptivePortalBrowser
                        .openAuthenticated(this@MainActivity)
                }
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /** Detects network validation changes and shows/resolves the Captive portal prompt. */
    private fun watchCaptivePortal() {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return
        // A default request excludes VPN networks. Removing NOT_VPN lets this callback also see
        // them, and onCapabilitiesChanged then filters out VPN transports itself.
        val req = android.net.NetworkRequest.Builder()
            .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // If registration throws, it is only logged, and neither captive nor network-switch
        // detection runs for this activity.
        try {
            cm.registerNetworkCallback(req, object : android.net.ConnectivityManager.NetworkCallback() {
                // Callbacks arrive off the main thread, so work is posted to the UI thread. If no
                // validated network remains, checkUnderlyingSwitch keeps the old baseline.
                override fun onLost(network: android.net.Network) {
                    runOnUiThread { checkUnderlyingSwitch() } // even on losing the network
                }
                override fun onCapabilitiesChanged(
                    network: android.net.Network,
                    caps: android.net.NetworkCapabilities
                ) {
                    // Events of VPN networks (our own tunnel included) are ignored.
                    if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) return
                    runOnUiThread { checkUnderlyingSwitch() }
                    // Both flags are read on the callback thread. The decision that uses them is
                    // made later on the UI thread.
                    val captive = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                    val validated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    runOnUiThread {
                        // The prompt is shown only while a tunnel is wanted or connected.
                        if (captive && (wantConnected || activeProvider?.state?.value == ConnState.Connected)) {
                            // The captive branch wins over the validated branch for the same
                            // event, so a reconnect happens only once the portal capability is
                            // gone.
                            VpnLogManager.log("Captive", "Captive portal on underlying network")
                            showCaptivePortalDialog()
                        } else if (validated && reconnectAfterCaptive) {
                            // Cleared first so that later VALIDATED events for the same network do
                            // not start another connect.
                            reconnectAfterCaptive = false
                            captiveDialog?.dismiss()
                            VpnLogManager.log("Captive", "Network validated after login; reconnecting")
                            android.widget.Toast.makeText(
                                this@MainActivity, R.string.captive_done,
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            requestPermissionAndConnect()
                        }
                    }
                }
            })
        } catch (e: Throwable) {
            VpnLogManager.log("Captive", "Network callback failed: ${e.message}")
        }
    }

    /** Identity of the current non-VPN underlying network for diffing. */
    private fun currentUnderlying(): String? = try {
        val cm = getSystemService(android.net.ConnectivityManager::class.java) ?: return null
        // Pairs each network with its capabilities, drops networks without capabilities, and keeps
        // only validated non-VPN ones.
        cm.allNetworks.mapNotNull { n ->
            cm.getNetworkCapabilities(n)?.let { n to it }
        }.filter {
            !it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN) &&
                it.second.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.let { c ->
            // Prefer Wi-Fi or Ethernet, otherwise take the first validated network.
            c.firstOrNull { it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                it.second.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) }
                ?: c.firstOrNull()
        }?.let { (n, caps) ->
            // The network id is part of the value, so a switch between two
            // networks of the same type is detected as well.
            (if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
                "cell" else "wifi") + ":" + n
        }
    } catch (_: Throwable) { null }

    /**
     * When the underlying network changes while a tunnel is wanted, the tunnel
     * is rebuilt on the new network. OpenVPN and IKEv2 tunnels are left alone.
     */
    private fun checkUnderlyingSwitch() {
        // A null result keeps the old baseline. So going from wifi:100 to no network and back to
        // wifi:100 triggers no rebuild, while wifi:100 to cell:101 does.
        val cur = currentUnderlying() ?: return
        val prev = lastUnderlying
        // The baseline is updated before the wanted/protocol checks, so it follows the network
        // even while no tunnel is wanted.
        lastUnderlying = cur
        // 'prev==null' is the initial capture.
        if (prev == null || prev == cur) return
        val proto = com.pellazo.android.vpn.VpnSystemState.lastProtocol
        val native = proto == "openvpn" || proto == "ikev2"
        if (!wantConnected || native) return
        if (!getSharedPreferences("AppSettings", MODE_PRIVATE).getBoolean("auto_reconnect", true)) return
        // Wait a few seconds after the network handover so it can stabilize, and
        // do not start another cycle if an automatic recovery is already running.
        switchJob?.cancel()
        switchJob = lifecycleScope.launch {
            delay(2500)
            if (!wantConnected || reconnectJob?.isActive == true) return@launch
            VpnLogManager.log("Reconnect", "Underlying network changed (" + prev + " -> " + cur + "); rebuilding " + proto + " tunnel")
            // The counter is reset so the rebuild uses the first delay. maybeAutoReconnect then
            // waits 3 s more, disconnects the current tunnel and calls connectProfile.
            reconnectAttempt = 0
            activeProvider?.let { maybeAutoReconnect(it) }
        }
    }

    /** True when the system revoked this app's VPN permission. */
    fun lostVpnPermission(): Boolean = com.pellazo.android.vpn.VpnSystemState.revoked

    /**
     * Handle an unexpected disconnect while [wantConnected] is true. Returns true if a reconnect was scheduled.
     */
    fun maybeAutoReconnect(provider: VpnConnectionProvider): Boolean {
        // Nothing is scheduled for providers that have been replaced, or once the user no longer
        // wants the tunnel.
        if (!wantConnected || provider !== activeProvider) return false
        if (reconnectJob?.isActive == true) return true
        // The first matching condition wins. For example, a revoked permission is reported even
        // when the retries are also exhausted.
        val giveUpReason: String? = when {
            com.pellazo.android.vpn.VpnSystemState.revoked ->
                "permission revoked"
            com.pellazo.android.vpn.VpnSystemState.isForeignVpnActive(this) ->
                "another VPN is active"
            lostVpnPermission() ->
                "another VPN app took over"
            !getSharedPreferences("AppSettings", MODE_PRIVATE).getBoolean("auto_reconnect", true) ->
                "disabled in settings"
            provider.authFailed ->
                "authentication failed"
            // After five scheduled retries the counter is 5, which equals the array size.
            reconnectAttempt >= reconnectDelaysSec.size ->
                "gave up after $reconnectAttempt attempts"
            else -> null
        }
        if (giveUpReason != null) {
            VpnLogManager.log("Reconnect", "No auto reconnect: $giveUpReason")
            // This check must come before cancelAutoReconnect, which resets the counter to 0.
            if (reconnectAttempt >= reconnectDelaysSec.size) {
                android.widget.Toast.makeText(this, R.string.reconnect_gave_up, android.widget.Toast.LENGTH_LONG).show()
            }
            cancelAutoReconnect()
            // When another VPN took over, the tunnel is shut down through the same
            // path as the Disconnect button; wantConnected is already false here.
            if (giveUpReason.startsWith("another VPN") || giveUpReason == "permission revoked") {
                android.widget.Toast.makeText(
                    this,
                    tr(
                        "VPN دیگری روشن شد؛ اتصال ${getString(R.string.app_name)} قطع شد",
                        "Another VPN was turned on; ${getString(R.string.app_name)} disconnected"
                    ),
                    android.widget.Toast.LENGTH_LONG
                ).show()
                disconnect()
            }
            // Returns true only in the takeover/revoked cases, where disconnect() was called.
            // Every other give-up returns false.
            return giveUpReason.startsWith("another VPN") || giveUpReason == "permission revoked"
        }
        // Health checks stop while retrying. The next Connected state restarts them.
        com.pellazo.android.vpn.ConnectionHealth.stop()
        // Behind a captive portal reconnecting does not help; wait for the Wi-Fi
        // login and reconnect once the network is validated.
        if (com.pellazo.android.vpn.VpnSystemState.isCaptivePortal(this)) {
            VpnLogManager.log("Reconnect", "Captive portal detected; waiting for Wi-Fi login")
            showCaptivePortalDialog()
            return true
        }
        // Postfix increment reads the current slot and then advances it. The first call waits 3 s
        // and logs "attempt 1"; the fifth call waits 30 s and leaves the counter at 5.
        val delaySec = reconnectDelaysSec[reconnectAttempt++]
        VpnLogManager.log("Reconnect", "Connection lost; attempt $reconnectAttempt in ${delaySec}s")
        binding.connectionStatusDot.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.state_reconnecting)))
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_reconnecting))
        binding.connectionStateBadge.text = "RECONNECTING..."
        setPowerLook(R.drawable.bg_connect_button_connecting)
        setHaloBg(R.drawable.bg_power_outer_ring_connecting)
        setStatus(getString(R.string.reconnecting))
        // The toast is shown only for the first retry of a series, not for each later one.
        if (reconnectAttempt == 1) {
            android.widget.Toast.makeText(this, R.string.reconnecting, android.widget.Toast.LENGTH_SHORT).show()
        }
        reconnectJob = lifecycleScope.launch {
            delay(delaySec * 1000L)
            // Rechecked after the wait, because the user may have tapped Disconnect meanwhile.
            if (!wantConnected) return@launch
            val current = activeProvider ?: return@launch
            // Let the engine retry; otherwise close the tunnel and reconnect.
            if (engineReconnecting && !current.authFailed) return@launch
            // A failing disconnect is swallowed so that the reconnect still runs. If activeProfile
            // is null, nothing is started.
            runCatching { current.disconnect() }
            connectProfile(activeProfile ?: return@launch)
        }
        return true
    }

    private fun observeProviderState(provider: VpnConnectionProvider, profile: VpnProfile) {
        // Only one collector exists at a time, so only the newest provider's flow drives the
        // reconnect logic.
        providerObserverJob?.cancel()
        providerObserverJob = lifecycleScope.launch {
            provider.state.collect { state ->
                if (provider !== activeProvider) return@collect
                when (state) {
                    ConnState.Connected -> {
                        // Sets the switch baseline to the network on which the tunnel came up.
                        lastUnderlying = currentUnderlying()
                        engineReconnecting = provider.engineManagesReconnect
                        reconnectJob?.cancel()
                        reconnectJob = null
                        reconnectAttempt = 0
                        com.pellazo.android.vpn.ConnectionHealth.start(this@MainActivity, profile)
                    }
                    ConnState.Disconnected, ConnState.Error -> {
                        com.pellazo.android.vpn.ConnectionHealth.stop()
                        engineReconnecting = false
                        // While the user still wants the tunnel, schedule a reconnect.
                        if (wantConnected) {
                            // maybeAutoReconnect checks wantConnected and provider identity again
                            // itself.
                            maybeAutoReconnect(provider)
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        syncWithRealVpnState()
        showEndedSheetIfPending()
        com.pellazo.android.update.AppUpdater.check(this, apiClient.baseUrl)
    }

    /*
     * Lays out the home screen's top area and its layered background. updateHomeDetails shows or hides
     * the details panel, fills the traffic graph from TrafficMonitor's history and then calls
     * layoutHomeTop. layoutHomeTop sizes the power button and header logo and sets the power button's
     * top margin from dimension resources and the on-screen positions of the details panel and bottom
     * cards. It also registers, once, layout listeners that post another run of itself. State kept
     * between calls (homeCompact, connectedTop, the captured base sizes) makes results depend on
     * earlier calls, and setWaveLift reshapes background layers 1 and 2 and the world map around sizes
     * captured on its first effective call.
     */

    /** Show/hide the home details panel; → layoutHomeTop() moves the power button accordingly. */
    private fun updateHomeDetails(open: Boolean) {
        // the details panel is only shown when the power switch is on.
        binding.homeDetailsPanel.visibility =
            if (open && powerSwitch) View.VISIBLE else View.GONE
        binding.homeDetailsToggle.text = getString(
            if (open) R.string.details_open else R.string.details_closed
        )
        if (open) {
            // draw the graph from the traffic history.
            val (up, down) = TrafficMonitor.history()
            // The graph is only refreshed when opening, so a closed panel keeps the last data it
            // was given.
            binding.homeTrafficGraph.setData(up, down)
        }
        layoutHomeTop() // open/close → header size + power button shift to match
    }

    /** Sizes the header logo and the power button, and sets the power button's top margin so that it
     *  and the details panel fit above the bottom cards. No animation. */
    private fun layoutHomeTop() {
        // Every pixel size below is dp times this density, e.g. at density 2 the full 190dp halo
        // is 380px.
        val d = resources.displayMetrics.density
        val logoH = resources.getDimensionPixelSize(R.dimen.header_logo_height)   // full size (R)
        val minLogoH = resources.getDimensionPixelSize(R.dimen.header_logo_height_connected) // compact size (r)
        val targetLogoH = if (homeCompact) minLogoH else logoH

        // the power switch and the fixed power button have their own layouts.
        if (powerSwitch) { layoutSwitchPower(d); return }
        if (resources.getBoolean(R.bool.home_power_fixed)) { layoutFixedPower(d); return }

        // power button size: full 190dp, compact 156dp.
        val powerSize = ((if (homeCompact) 156 else 190) * d).toInt()
        // Width alone is compared, and the inner button is resized only inside this branch, so the
        // two sizes always change together and an unchanged size triggers no relayout.
        if (binding.powerButtonHaloWrapper.layoutParams.width != powerSize) {
            binding.powerButtonHaloWrapper.layoutParams = binding.powerButtonHaloWrapper.layoutParams.apply {
                width = powerSize; height = powerSize
            }
            binding.connectButtonWrapper.layoutParams = binding.connectButtonWrapper.layoutParams.apply {
                width = ((if (homeCompact) 116 else 140) * d).toInt()  // inner connect button shrinks with the halo (140 → 116)
                height = width
            }
        }

        if (binding.headerLogo.layoutParams.height != targetLogoH) {
            binding.headerLogo.layoutParams =
                binding.headerLogo.layoutParams.apply { height = targetLogoH }
        }

        // top margin of the power button: home_power_margin_top minus the amount the logo shrank.
        var top = resources.getDimensionPixelSize(R.dimen.home_power_margin_top) - (logoH - targetLogoH)

        if (homeCompact && binding.homeDetailsPanel.isShown && binding.bottomCardsContainer.height > 0) {
            // pull the power button up by how far the details panel (+8dp) reaches into the bottom cards.
            val powerLp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams

            val loc = IntArray(2)
            binding.homeDetailsPanel.getLocationOnScreen(loc)
            val detailsBottom = loc[1] + binding.homeDetailsPanel.height

            val loc2 = IntArray(2)
            binding.bottomCardsContainer.getLocationOnScreen(loc2)
            // Example at density 2: panel bottom 900, cards top 880 gives overlap 20 + 16 = 36, so
            // top becomes at most the current margin − 36; a negative overlap can only lower top
            // if the current margin is already smaller than it.
            val overlap = detailsBottom - loc2[1] + (8 * d).toInt()

            top = minOf(top, powerLp.topMargin - overlap)

            // If there is no room left, hide the graph.
            val graphEl = binding.homeTrafficGraph.parent as View
            // Once hidden here the graph stays hidden while compact; the branch below shows it
            // again only after leaving compact mode.
            if (top < (4 * d).toInt() && graphEl.visibility == View.VISIBLE) {
                graphEl.visibility = View.GONE
            }
        } else if (!homeCompact) {
            (binding.homeTrafficGraph.parent as View).visibility = View.VISIBLE
        }

        // The 4dp floor is applied after the graph check above, so that check sees the unclamped
        // value.
        top = top.coerceAtLeast((4 * d).toInt())
        // while compact the power button only ever moves up; reset when not compact.
        if (homeCompact) {
            // Ratchet: a later, larger computed top never moves the button back down while
            // compact; e.g. stored 40 and new 60 keeps 40.
            connectedTop?.let { top = minOf(top, it) }
            connectedTop = top
        } else {
            connectedTop = null
        }

        // shrink the header logo by however much the power button was pulled above its normal margin.
        val shrinkH = targetLogoH -
            (resources.getDimensionPixelSize(R.dimen.home_power_margin_top) - (logoH - targetLogoH) - top).coerceAtLeast(0)
        // Shrinking or hiding applies only to logos of at least 60dp full height; smaller logos
        // always keep targetLogoH and full opacity.
        val bigLogo = logoH >= (60 * d).toInt()
        val finalH = if (bigLogo && shrinkH >= (40 * d).toInt()) shrinkH else targetLogoH
        if (binding.headerLogo.layoutParams.height != finalH) {
            binding.headerLogo.layoutParams = binding.headerLogo.layoutParams.apply { height = finalH }
        }
        // hide the logo when it would have to shrink below 40dp.
        binding.headerLogo.alpha =
            if (bigLogo && shrinkH < (40 * d).toInt()) 0f else 1f

        // Connection badge color depends on its on-screen position relative to the colored header.
        if (homeCompact && resources.getBoolean(R.bool.nav_header_on_color) && !resources.getBoolean(R.bool.home_cradle_wave)) {
            val trigPx = (290 * d).toInt()
            if (binding.connectionStateBadge.height > 0) {
                val loc = IntArray(2)
                binding.connectionStateBadge.getLocationInWindow(loc)
                // Vertical centre of the badge in window coordinates, compared with a fixed 290dp
                // boundary.
                val badgeY = (loc[1]) + binding.connectionStateBadge.height / 2

                if (badgeY < trigPx) {
                    binding.connectionStateBadge.setTextColor(
                        android.graphics.Color.WHITE
                    )
                } else {
                    if (binding.connectionStateBadge.text == "CONNECTED") {
                        binding.connectionStateBadge.setTextColor(
                            getColor(R.color.state_connected)
                        )
                    }
                }
                // Compares the old margin with the new top before it is assigned below, so the
                // badge colour is re-evaluated 80ms after the button actually moves.
                if (((binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams).topMargin != top)) {
                    // the power button is about to move; re-check the badge color once it has.
                    binding.root.postDelayed({
                        layoutHomeTop()
                    }, 80L)
                }
            }
        }

        val pLp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        if (pLp.topMargin != top) { pLp.topMargin = top; binding.powerButtonHaloWrapper.layoutParams = pLp }

        // Once: watch the home sub-panels' layout changes and re-run layoutHomeTop (height changes for the
        // details panel and active stats, position changes for the bottom cards).
        if (!homeLayoutWatch) {
            homeLayoutWatch = true
            // The ninth lambda parameter is the old bottom, so this fires only when the panel's
            // height changes, not on a mere shift; posting runs the relayout after the current
            // layout pass.
            binding.homeDetailsPanel.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, oob ->
                if ((b - t) != (oob - ot)) binding.root.post { layoutHomeTop() }
            }
            binding.activeStatsContainer.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, oob ->
                if ((b - t) != (oob - ot)) binding.root.post { layoutHomeTop() }
            }
            // For the bottom cards only the top edge is compared, since their position decides the
            // overlap computed above.
            binding.bottomCardsContainer.addOnLayoutChangeListener { _, _, t, _, _, _, ot, _, _ ->
                if (t != ot) binding.root.post { layoutHomeTop() }
            }
        }
    }

    /** Lifts the wave's upper edge by [lift] px: shortens background layer 1, raises layer 2 and
     *  shrinks the world map by the same amount. Applied only when the lift changes. */
    private fun setWaveLift(lift: Int) {
        // waveLift starts at −1, so a call with −1 before any lift has been applied returns here
        // without doing anything.
        if (lift == waveLift) return
        // Requires the first child's background to be a LayerDrawable with at least three layers;
        // otherwise nothing changes and waveLift stays as it was.
        val bg = binding.drawerLayout.getChildAt(0).background as? LayerDrawable
        if (bg == null || bg.numberOfLayers < 3) return
        // Base sizes are captured only on the first effective call, so each lift is measured from
        // the original layout, not added to the previous one: lift 30 then 10 leaves layer 1 at
        // base − 10.
        if (waveLift < 0) {
            baseHeaderH = bg.getLayerHeight(1)
            baseWaveTop = bg.getLayerInsetTop(2)
        }
        waveLift = lift
        bg.setLayerHeight(1, baseHeaderH - lift)
        // the world map height follows the lift.
        val mapH = resources.getDimensionPixelSize(R.dimen.home_world_map_height) - lift
        binding.worldMap.run {
            // Clamped to 1px so a lift at or above the map's dimension never yields a zero or
            // negative height.
            layoutParams = layoutParams.apply { height = mapH.coerceAtLeast(1) }
        }
        bg.setLayerInsetTop(2, baseWaveTop - lift)
        // reset the bounds so the layers are laid out again, then redraw.
        val frame = Rect(bg.bounds)
        // Setting empty bounds first makes the following setBounds an actual change, so the layers
        // are placed again with the new height and inset.
        bg.setBounds(0, 0, 0, 0)
        bg.setBounds(frame)
        bg.invalidateSelf()
    }

    /*
     * MainActivity draws a wave-shaped cradle path around the power button into the content
     * background, clips the world map to it, and then rebuilds the same geometry in the navigation
     * drawer header. layoutCradle computes the path from the power button wrapper's bounds, stores it
     * in cradle and calls layoutNavCradle. layoutNavCradle offsets that stored path into header
     * coordinates and sizes the header wave, map, mirrors, drawer width and menu list around it.
     * setMapMark records the map location so each header rebuild can replay it. The item decoration
     * reads navMenuOverlap at offset time, so the field must be set before the decorations are
     * invalidated.
     */

    // Builds the cradle wave around the power button into the third background
    // layer and clips the world map to it. Only rebuilt when the geometry changes.
    private fun layoutCradle() {
        val deco = binding.drawerLayout.getChildAt(0)
        val bg = deco.background as? LayerDrawable ?: return
        val halo = binding.powerButtonHaloWrapper
        // Zero widths mean the views are not laid out yet; layer index 2 is used below, so fewer
        // than three layers also stops here.
        if (halo.width == 0 || deco.width == 0 || bg.numberOfLayers < 3) return

        val d = resources.displayMetrics.density
        val cx = (halo.left + halo.right) / 2f
        val cy = (halo.top + halo.bottom) / 2f
        // Half the wrapper width plus 4 dp, e.g. a 120 px wrapper at density 2 gives 60 + 8 = 68.
        val stroke = halo.width / 2f + 4 * d
        // Content height is not part of the key, so a height-only change does not rebuild the
        // path.
        val key = "$cx/$cy/$stroke/${deco.width}"
        if (key == cradleKey) return
        cradleKey = key

        val path = CradleWave.path(deco.width, cx, cy, stroke, deco.height + 10000f)
        cradle = path
        // Reuses the drawable already in layer 2 or installs a new one, so repeated calls only
        // replace its path.
        val shape = bg.getDrawable(2) as? CradleWave.Drawable
            ?: CradleWave.Drawable(getColor(R.color.bg_dark)).also { bg.setDrawable(2, it) }
        shape.set(path)
        // Scales with content width, e.g. 783 px wide gives 783 × 101.5 / 391.5 = 203 px.
        val hole = deco.width * 101.5f / 391.5f
        shape.setRing(cx, cy, hole, d)
        // The copy is shifted into the map's local coordinates, which leaves cradle itself in
        // content coordinates.
        binding.worldMap.setClip(Path(path).also {
            it.offset(-binding.worldMap.left.toFloat(), -binding.worldMap.top.toFloat())
        })
        // Because of the early return on an unchanged key, the header is only rebuilt when the
        // main path changes.
        layoutNavCradle()
    }

    // Maps the cradle path into the drawer header's coordinates and lays out the
    // header's wave, world map and mirrored power button and logo to match the
    // main screen.
    private fun layoutNavCradle() {
        val path = cradle ?: return
        val header = binding.navView.getHeaderView(0) ?: return
        val navMap = header.findViewById<WorldMapView>(R.id.navWorldMap) ?: return
        val navWave = header.findViewById<View>(R.id.navWave) ?: return
        // A missing header view or an unmeasured drawer ends the call with nothing changed.
        val navWidth = binding.navView.width.takeIf { it > 0 } ?: return

        // vertical offset from the main content to the header
        val drawerLoc = IntArray(2); binding.drawerLayout.getChildAt(0).getLocationOnScreen(drawerLoc)
        val headerLoc = IntArray(2); header.getLocationOnScreen(headerLoc)
        // Adding dy turns content y into header y, e.g. content top 0 and header top 80 give dy =
        // −80.
        val dy = (drawerLoc[1] - headerLoc[1]).toFloat()
        val pathOnHeader = Path(path).also { it.offset(0f, dy) }
        // lowest point of the wave across the drawer's width
        val notchTop = maxOf(CradleWave.yAt(path, 1f), CradleWave.yAt(path, navWidth.toFloat())) + dy

        // Same reuse-or-create pattern as the main background, but in the sheet colour.
        val drawable = (navWave.background as? CradleWave.Drawable)
            ?: CradleWave.Drawable(getColor(R.color.bg_sheet)).also { navWave.background = it }
        drawable.set(pathOnHeader)

        val d = resources.displayMetrics.density
        val halo = binding.powerButtonHaloWrapper
        val powerCy = (halo.top + halo.bottom) / 2f + dy
        // Same width-scaled ratio as the hole in layoutCradle.
        val holeHalf = binding.drawerLayout.getChildAt(0).width * 101.5f / 391.5f
        val ringBottom = (halo.top + halo.bottom) / 2f + holeHalf
        // room left below the ring
        val spaceBelow = binding.drawerLayout.height - ringBottom - 48f * d
        // one row per visible group header and per visible item
        val navMenu = binding.navView.menu
        // Example: one visible plain item plus a visible group with two of its three items visible
        // counts 1 + 1 + 2 = 4 rows.
        var idx = 0
        for (i in 0 until navMenu.size()) {
            val item = navMenu.getItem(i)
            if (!item.isVisible) continue
            val sub = item.subMenu
            if (sub != null) {
                idx++
                for (j in 0 until sub.size()) if (sub.getItem(j).isVisible) idx++
            } else idx++
        }
        // E.g. 4 rows at a 96 px item height on density 2 give 384 + 48 = 432 px.
        val naturalMenuH = idx * resources.getDimension(R.dimen.nav_item_height) + 24f * d
        val usernameView = header.findViewById<View>(R.id.navUsername)
        val pill = usernameView?.parent as? View
        // The username's parent, the avatar and the logo are hidden on every call, whatever the
        // mode.
        pill?.visibility = View.GONE
        header.findViewById<View>(R.id.navAvatar)?.visibility = View.GONE
        header.findViewById<View>(R.id.navLogo)?.visibility = View.GONE
        // Drawer height left over above a menu at its natural height.
        val menuFree = binding.navView.height - naturalMenuH
        // The cradle is shown in the drawer when the space above the menu reaches
        // the power button or the menu fits below the ring.
        val applyOverdraw = menuFree >= powerCy || spaceBelow >= naturalMenuH

        val mapTop = binding.worldMap.top + dy
        val mapBottom = mapTop + binding.worldMap.height
        // wave height: clears the wave's notch, the map and the ring
        val observed = if (applyOverdraw) maxOf(
            notchTop + 2f * d,
            mapBottom,
            powerCy + holeHalf + 8f * d,
        ).toInt() else 0
        // how far the menu is pulled up under the wave
        navMenuOverlap = if (applyOverdraw) maxOf(0, (observed - menuFree).toInt()) else 0
        (binding.navView.getChildAt(0) as? RecyclerView)?.let { list ->
            if (!navOverlapAdded) {
                navOverlapAdded = true
                list.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, s: RecyclerView.State) {
                        // Only adapter position 1 gets the negative top offset, which shifts it
                        // and the rows after it upward.
                        if (parent.getChildAdapterPosition(v) == 1) {
                            out.top = -navMenuOverlap
                        }
                    }
                })
            }
            // Forces offsets to be recomputed with the new overlap even when the decoration
            // already existed.
            list.invalidateItemDecorations()
        }
        navMap.visibility = if (applyOverdraw) View.VISIBLE else View.GONE
        val navWaveLp = navWave.layoutParams
        navWaveLp.height = observed
        navWave.layoutParams = navWaveLp
        (navWave.background as? CradleWave.Drawable)?.setRing(
            (halo.left + halo.right) / 2f, powerCy,
            if (applyOverdraw) holeHalf else 0f, d,
        )
        val mirror = header.findViewById<MirrorView>(R.id.navPowerMirror)
        mirror?.let {
            it.setSource(halo)
            it.visibility = if (applyOverdraw) View.VISIBLE else View.GONE
            val mlp = it.layoutParams as ViewGroup.MarginLayoutParams
            val top = (halo.top + dy).toInt()
            // Layout params are reassigned only when a value differs, avoiding a layout request on
            // every call.
            if (mlp.width != halo.width || mlp.height != halo.height ||
                mlp.leftMargin != halo.left || mlp.topMargin != top) {
                mlp.width = halo.width; mlp.height = halo.height
                mlp.leftMargin = halo.left; mlp.topMargin = top
                it.layoutParams = mlp
            }
            it.invalidate()
        }
        // With the cradle the drawer ends at the power button's center; otherwise
        // it gets a fixed width.
        (binding.navView.parent as? View)?.let { card ->
            val newW = if (applyOverdraw) (halo.left + halo.right) / 2 else (300f * d).toInt()
            if (card.layoutParams.width != newW) {
                val lp = card.layoutParams
                lp.width = newW
                card.layoutParams = lp
            }
        }
        // Swap the list's layout manager whenever the mode changes.
        (binding.navView.getChildAt(0) as? RecyclerView)?.let {
            val want = applyOverdraw
            // The tag holds the last mode; it is null on the first call, so a layout manager is
            // always set at least once.
            if (it.tag as? Boolean != want) {
                it.tag = want
                it.scrollToPosition(0)
                it.layoutManager = object : LinearLayoutManager(this@MainActivity) {
                    // In cradle mode the list cannot scroll and overscroll is off; the list is
                    // reset to the top before switching.
                    override fun canScrollVertically(): Boolean = !want && super.canScrollVertically()
                }
                it.overScrollMode = if (want) View.OVER_SCROLL_NEVER else View.OVER_SCROLL_IF_CONTENT_SCROLLS
            }
        }
        header.findViewById<MirrorView>(R.id.navLogoMirror)?.let {
            val hl = binding.headerLogo
            val ll = IntArray(2); hl.getLocationOnScreen(ll)
            it.setSource(hl)
            // Shown only in cradle mode and only while the main header logo is actually on screen.
            it.visibility = if (applyOverdraw && hl.isShown) View.VISIBLE else View.GONE
            val mlp = it.layoutParams as ViewGroup.MarginLayoutParams
            // Left is measured from the content's screen position and top from the header's.
            val l = ll[0] - drawerLoc[0]; val t = ll[1] - headerLoc[1]
            if (mlp.width != hl.width || mlp.height != hl.height ||
                mlp.leftMargin != l || mlp.topMargin != t) {
                mlp.width = hl.width; mlp.height = hl.height
                mlp.leftMargin = l; mlp.topMargin = t
                it.layoutParams = mlp
            }
            it.invalidate()
        }
        val wlp = navMap.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = (binding.worldMap.top + dy).toInt()
        // The header map matches the main map's size with its top shifted by dy; its left margin
        // is left untouched.
        if (wlp.width != binding.worldMap.width || wlp.height != binding.worldMap.height ||
            wlp.topMargin != topMargin) {
            wlp.width = binding.worldMap.width; wlp.height = binding.worldMap.height
            wlp.topMargin = topMargin
            navMap.layoutParams = wlp
        }
        // Shifted into navMap's own coordinates, like the main map's clip but with no horizontal
        // offset.
        navMap.setClip(Path(pathOnHeader).also { it.offset(0f, -topMargin.toFloat()) })
        val mark = worldMapMark
        navMap.setLocation(mark?.first, mark?.second, mark?.third, worldMapCity)
    }

    /**
     * Stores the values for later header rebuilds and pushes them to both maps; the header map is
     * updated only if the header and view exist, and omitting city clears the stored one.
     */
    private fun setMapMark(lat: Double?, lon: Double?, cc: String?, city: String? = null) {
        worldMapMark = Triple(lat, lon, cc)
        worldMapCity = city
        binding.worldMap.setLocation(lat, lon, cc, city)
        binding.navView.getHeaderView(0)
            ?.findViewById<WorldMapView>(R.id.navWorldMap)
            ?.setLocation(lat, lon, cc, city)
    }

    /*
     * Sizes and positions the home screen's power halo and its inner connect button so they stay clear
     * of the bottom card area, and routes new intents. layoutFixedPower measures how far the halo
     * would overlap the cards and stores that in fixedNeed. It passes a clamped part of it to
     * setWaveLift, then resizes the halo and button, either at once or through a 220 ms animator kept
     * in powerAnim. setHomeCompact and a layout listener on the cards both trigger a new pass by
     * posting layoutHomeTop.
     */

    // Places the power button halo and lifts the wave so the button clears the bottom cards.
    private fun layoutFixedPower(d: Float) {
        // Extra top margin used while the details graph is shown.
        val fixedCap = ((18f * d).toInt())
        // Falls back to the screen width until the drawer layout has been measured.
        val layoutWidth = binding.drawerLayout.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        // Only measure once both the title and the cards have been laid out.
        val titleMeasured = binding.appTitle.height != 0
        // Bottom estimate, for example at width 1080 and d 3: half of 480 plus 280 plus 18 gives
        // powerTop + 538, minus the cards' top.
        val cardsOverlap =
            if (binding.bottomCardsContainer.height != 0 && titleMeasured) {
                val powerTop = binding.appTitle.bottom +
                    resources.getDimensionPixelSize(R.dimen.home_power_margin_top)
                val wrapperH = layoutWidth * 174f / 391.5f
                val powerBottom = powerTop + wrapperH / 2f + layoutWidth * 101.5f / 391.5f + 6f * d
                (powerBottom - binding.bottomCardsContainer.top).toInt().coerceAtLeast(0)
            } else {
                0
            }
        // The flag ensures only one layout listener is ever added.
        if (!fixedCardsWatch) {
            fixedCardsWatch = true
            // Relayout whenever the cards container moves vertically.
            binding.bottomCardsContainer.addOnLayoutChangeListener { _, _, t, _, _, _, oldT, _, _ ->
                if (t != oldT) binding.root.post { layoutHomeTop() }
            }
        }
        // Compact mode keeps the largest need seen so far; otherwise take the fresh measurement.
        fixedNeed = if (homeCompact) maxOf(fixedNeed, cardsOverlap) else cardsOverlap
        // Runs only when powerSwitch is false and both views have been measured; compact growth is
        // skipped in this branch.
        if (!powerSwitch && binding.bottomCardsContainer.height > 0 && binding.appTitle.height > 0) {
            // Stable anchor: title, power circle and the status lines below it.
            val statusH = binding.sessionDurationText.lineHeight +
                resources.getDimensionPixelSize(R.dimen.home_timer_margin_top) +
                resources.getDimensionPixelSize(R.dimen.home_status_margin_top) +
                binding.connectionStateBadge.lineHeight +
                (parsErrorHint?.let { h -> h.lineHeight + h.paddingTop } ?: 0)
            // Uses the full circle height plus the status lines, not half the circle plus the
            // lower ratio used for cardsOverlap.
            val stableCardsOverlap = (binding.appTitle.bottom +
                resources.getDimensionPixelSize(R.dimen.home_power_margin_top) +
                layoutWidth * 174f / 391.5f +
                statusH + 8f * d -
                binding.bottomCardsContainer.top).toInt().coerceAtLeast(0)
            // Takes the larger measurement, so this discards any compact-mode maximum kept above.
            fixedNeed = maxOf(cardsOverlap, stableCardsOverlap)
        } else if (homeCompact && powerAnim?.isRunning == true) {
            // Remeasure after the running size animation.
            binding.root.postDelayed({ layoutHomeTop() }, 260L)
        } else if (homeCompact && binding.bottomCardsContainer.height > 0) {
            // Lowest on-screen bottom edge of the visible card panels.
            val visibleBottom = listOf(
                binding.activeStatsContainer,
                binding.homeDetailsToggle,
                binding.homeDetailsPanel,
            )
                .filter { it.isShown && it.height > 0 }
                .maxOfOrNull { view ->
                    val loc = IntArray(2)
                    view.getLocationOnScreen(loc)
                    loc[1] + view.height
                }
                ?: 0
            val containerLoc = IntArray(2)
            binding.bottomCardsContainer.getLocationOnScreen(containerLoc)
            // The overlap includes an 8 dp gap; a bottom at 1500 against a container top at 1480
            // with d 3 gives 44.
            val overlap = visibleBottom - containerLoc[1] + (8f * d).toInt()
            if (visibleBottom > 0 && overlap > 0) {
                fixedNeed += overlap
                // Adds the overlap, then remeasures after the same 260 ms delay as above.
                binding.root.postDelayed({ layoutHomeTop() }, 260L)
            }
        }
        val powerMarginTop = resources.getDimensionPixelSize(R.dimen.home_power_margin_top)
        // With a 60 px power margin and d 3, the lift is capped at 48 so the halo keeps at least 4
        // dp of its margin.
        val lift = fixedNeed.coerceIn(0, powerMarginTop - (4f * d).toInt())
        setWaveLift(lift)
        // The flag is 1 only when compact, the details panel is visible and the graph resource is
        // true; it adds fixedCap to the margin.
        val graphShown = if (
            homeCompact &&
            binding.homeDetailsPanel.visibility == View.VISIBLE &&
            resources.getBoolean(R.bool.home_details_graph)
        ) 1 else 0
        // The ratios match cardsOverlap's: at width 1080 the halo is 480 and the button 401.
        val circleSz = (layoutWidth * 174f / 391.5f).toInt()
        val btnSz = (layoutWidth * 145.6f / 391.5f).toInt()
        // Target top margin of the halo wrapper.
        val toMargin = powerMarginTop - lift + graphShown * fixedCap
        val wasLayout = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // Already at target: returns unless an animation is still running, so a running one is
        // replaced by a fresh pass.
        if (wasLayout.width == circleSz && wasLayout.topMargin == toMargin) {
            val r = powerAnim
            if (r == null || !r.isRunning) return
        }
        val wasSz = wasLayout.width
        val wasMain = binding.connectButtonWrapper.layoutParams.width
        val wasTop = wasLayout.topMargin

        powerAnim?.cancel()
        // Interpolates halo and button sizes and the halo top margin; t runs from 0 to 1.
        fun applySize(t: Float) {
            val lp = binding.powerButtonHaloWrapper.layoutParams as ViewGroup.MarginLayoutParams
            lp.width = (wasSz + (circleSz - wasSz) * t).toInt()
            lp.height = lp.width
            lp.topMargin = (wasTop + (toMargin - wasTop) * t).toInt()
            binding.powerButtonHaloWrapper.layoutParams = lp
            val mlp = binding.connectButtonWrapper.layoutParams
            mlp.width = (wasMain + (btnSz - wasMain) * t).toInt()
            mlp.height = mlp.width
            binding.connectButtonWrapper.layoutParams = mlp
        }
        // Applies the final sizes at once when the width is unchanged or the halo has never been
        // laid out.
        if (wasSz == circleSz || !binding.powerButtonHaloWrapper.isLaidOut) {
            applySize(1f)
            return
        }
        // Animate size changes once the halo has been laid out.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 220L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { applySize(it.animatedValue as Float) }
        animator.start()
        powerAnim = animator
    }

    /**
     * Repeating the current value is ignored, so no relayout is posted.
     */
    internal fun setHomeCompact(compact: Boolean) {
        if (homeCompact == compact) return
        homeCompact = compact
        binding.root.post { layoutHomeTop() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the intent first lets later getIntent calls see it before the handlers run.
        setIntent(intent)
        handleTileIntent(intent)
        handleResumeIntent(intent)
    }

    /*
     * Manages the VPN connection from the activity. To change the loaded Go engine, it saves the
     * current profile, schedules its own relaunch and kills the process; on relaunch it reconnects to
     * that profile. It also handles quick-connect intents and rebuilds a provider when the system VPN
     * is up but the UI has none. The resume and tile paths both poll serverConfigs for up to 20
     * seconds before choosing an index, so they depend on that list being filled elsewhere. Whenever a
     * profile is chosen, currentSelectedConfigIndex, the spinner and the selected cards are updated
     * together.
     */

    /**
     * برای تعویض موتور Go، پروسهٔ اپ رو می‌کشه و با همین پروفایل از نو اجرا می‌کنه.
     */
    private fun restartForEngine() {
        // getOrNull makes an out-of-range position, such as any position in an empty list, return
        // without saving or restarting anything.
        val idx = getEffectiveSelectedPosition()
        val profile = serverConfigs.getOrNull(idx) ?: return
        VpnLogManager.log(
            "VpnState",
            "Restarting the app process to switch Go engine " +
                "(${VpnSystemState.loadedGoEngine} -> ${profile.protocol})"
        )
        // نام و پروتکل پروفایل برای اتصال خودکار بعد از شروع مجدد (handleResumeIntent)
        getSharedPreferences("AppSettings", MODE_PRIVATE)
            .edit()
            .putString("resume_name", profile.name)
            .putString("resume_protocol", profile.protocol)
            .commit() // ذخیرهٔ همزمان؛ پروسه کمی بعد کشته می‌شه
        // The order matters: disconnect, wait 400 ms, schedule the alarm, then kill the process.
        // The alarm fires 300 ms after scheduling and relaunches the activity in a cleared new
        // task. Without the alarm, the app would stay closed after the kill.
        lifecycleScope.launch {
            setStatus(getString(R.string.switching_connection))
            cancelAutoReconnect()
            runCatching { activeProvider?.disconnect() }
            delay(400)
            // شروع مجدد اکتیویتی ۳۰۰ میلی‌ثانیه بعد با اکشن RESUME_CONNECT
            getSystemService(AlarmManager::class.java)?.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 300,
                PendingIntent.getActivity(
                    this@MainActivity, 7,
                    Intent(this@MainActivity, MainActivity::class.java)
                        .setAction(ACTION_RESUME_CONNECT)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            finishAffinity()
            // The prefs were written with commit rather than apply, so the resume data is already
            // stored before this kill.
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /** اتصال خودکار به پروفایلی که قبل از شروع مجدد پروسه ذخیره شده بود. */
    private fun handleResumeIntent(intent: Intent?) {
        if (intent?.action != ACTION_RESUME_CONNECT) return
        // Clearing the action makes a later call with the same Intent object return at the check
        // above.
        intent.action = null // فقط یکبار مصرف کن
        val prefs = getSharedPreferences("AppSettings", MODE_PRIVATE)
        // Without a saved name there is nothing to resume, and the protocol key is left untouched.
        val name = prefs.getString("resume_name", null) ?: return
        // A null protocol matches a profile of any protocol with the saved name.
        val protocol = prefs.getString("resume_protocol", null)
        // The keys are removed before the lookup, so a profile that is never found is not retried
        // on a later launch.
        prefs.edit().remove("resume_name").remove("resume_protocol").apply()
        // صبر تا پر شدن لیست سرورها (حداکثر ۲۰ ثانیه)
        lifecycleScope.launch {
            var waited = 0
            // The loop runs at most 80 times of 250 ms each. If the list is still empty
            // afterwards, indexOfFirst gives -1 and the coroutine returns.
            while ((serverConfigs.isEmpty() || dashboardLoadJob?.isActive == true) && waited < 20_000) { delay(250); waited += 250 }
            val idx = serverConfigs.indexOfFirst {
                it.name == name && (protocol == null || it.protocol == protocol)
            }
            if (idx < 0) return@launch
            currentSelectedConfigIndex = idx
            runCatching { binding.protocolSpinner.setSelection(idx) }
            updateSelectedCards(serverConfigs[idx])
            requestPermissionAndConnect()
        }
    }

    /** اتصال از طریق Quick Settings tile، با آخرین پروفایل ذخیره‌شده اگر در لیست باشه. */
    private fun handleTileIntent(intent: Intent?) {
        if (intent?.action != ACTION_TILE_CONNECT) return
        intent.action = null // فقط یکبار مصرف کن (مثل handleResumeIntent)
        lifecycleScope.launch {
            var waited = 0
            while ((serverConfigs.isEmpty() || dashboardLoadJob?.isActive == true) && waited < 20_000) { delay(250); waited += 250 }
            // اگر وصلیم یا در حال اتصالیم، کاری نکن
            val currentState = activeProvider?.state?.value
            // The handler does nothing when the tracked provider is connected or connecting, or
            // when the system reports this app's VPN as active.
            if (currentState == ConnState.Connected || currentState == ConnState.Connecting
                || VpnSystemState.isOurVpnActive(this@MainActivity)
            ) return@launch
            if (serverConfigs.isEmpty()) return@launch
            // If no profile was saved or it is not in the list, the connection uses whatever
            // currentSelectedConfigIndex already points to.
            VpnSystemState.savedProfile(this@MainActivity)?.let { lastUsed ->
                val idx = serverConfigs.indexOfFirst { it.name == lastUsed.name && it.protocol == lastUsed.protocol }
                if (idx >= 0) {
                    currentSelectedConfigIndex = idx
                    runCatching { binding.protocolSpinner.setSelection(idx) }
                    updateSelectedCards(serverConfigs[idx])
                }
            }
            requestPermissionAndConnect()
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The runtime permission is requested only on API 33 and above and only when it is not yet
        // granted. Any failure of the request is swallowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        runCatching { requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001) }
    }

    /**
     * اگر VPN سیستم هنوز بالاست ولی UI اون رو نمی‌شناسه، وضعیت رو بازیابی می‌کنه.
     */
    private fun syncWithRealVpnState() {
        try {
            syncWithRealVpnStateUnsafe()
        } catch (t: Throwable) {
            VpnLogManager.log("VpnState", "Restore failed: ${Log.getStackTraceString(t)}")
            // در صورت شکست هم UI حالت اتصال رو نشون بده
            runCatching { renderConnectedUi() }
        }
    }

    private fun syncWithRealVpnStateUnsafe() {
        // The method skips the restore when the UI already tracks a live or pending connection.
        if (activeProvider?.state?.value == ConnState.Connected || activeProvider?.state?.value == ConnState.Connecting) {
            return
        }

        val ctx = this@MainActivity
        if (VpnSystemState.isOurVpnActive(ctx)) {
            val p = VpnSystemState.lastProfile
            val protocol = VpnSystemState.lastProtocol
            // provider متناسب با آخرین پروتکل استفاده‌شده
            val prov: VpnConnectionProvider? = when (protocol) {
                "wireguard" -> if (VpnSystemState.wgViaMihomo) SingBoxProvider(ctx) else WireGuardProvider(ctx)
                "openvpn" -> OpenVpnProvider(ctx)
                "sstp" -> SstpProvider(ctx)
                "anyconnect" -> OpenConnectProvider(ctx)
                "singbox" -> SingBoxProvider(ctx)
                "ikev2" -> when {
                    // StrongSwan wins whenever it is preferred. The built-in IKEv2 provider is
                    // used only on API 30 and above; below that no provider is built.
                    StrongSwanProvider.isPreferred(ctx) -> StrongSwanProvider(ctx)
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> Ikev2Provider(ctx)
                    else -> null
                }
                else -> null
            }

            VpnLogManager.log("VpnState", "System VPN is up but UI lost it; restoring (protocol=${VpnSystemState.lastProtocol})")

            // When lastProtocol is null, the protocol saved by TrafficMonitor is used, so traffic
            // tracking can resume even when no provider is rebuilt.
            val protocolNow = VpnSystemState.lastProtocol ?: TrafficMonitor.getSavedProtocol()
            if (protocolNow != null) {
                TrafficMonitor.onConnected(protocolNow)
            }

            // A provider is adopted only if both the profile and the provider exist; otherwise
            // activeProvider is left as it was.
            if (p != null && prov != null) {
                activeProvider = prov
                observeProviderState(prov, p)
            }

            // This is true whenever the provider does not report Connected, including when prov is
            // null, so the connected UI is drawn from the system state alone.
            val stillLooksOff = (prov?.state?.value != ConnState.Connected)
            if (stillLooksOff) renderConnectedUi()
        }
    }

    fun showYouAreIn(country: String?) {
        binding.liveGeoLocationText.text = ""

        // در حالت خاموش، آخرین IP خروجی شناخته‌شده رو نشون بده
        val exitIp = lastPublicExitIp
        // When the switch is off and an exit IP is known, that IP replaces the country text.
        if (!powerSwitch && exitIp != null) {
            binding.liveGeoIpText.text = exitIp
            return
        }

        // For a non-blank country, the server name is localized in Persian when the default locale
        // language is "fa". A null or blank country shows the detecting string instead.
        val displayText = if (!country.isNullOrBlank()) {
            String.format(
                tr("الان در %s هستید", "You are now in %s"),
                CountryUtils.getLocalizedServerName(country, Locale.getDefault().language == "fa")
            )
        } else {
            getString(R.string.live_ip_detecting)
        }

        binding.liveGeoIpText.text = displayText
    }

    /*
     * Switches the home screen to its connected look and tears down a VPN session. renderConnectedUi
     * compacts the layout, shows the session stats and applies the connected colour and drawables to
     * the status dot, badge, timer and power button. disconnect stops auto-reconnect and any pending
     * connect job, then runs disconnectTask in a coroutine tied to the activity lifecycle.
     */

    private fun renderConnectedUi() {
        setHomeCompact(true)
        // Lay out the home top once the compact layout has been applied.
        binding.root.post { layoutHomeTop() }
        binding.activeStatsContainer.visibility = View.VISIBLE
        binding.connectionStatusDot.backgroundTintList = ColorStateList.valueOf(getColor(R.color.state_connected))
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_connected))
        binding.connectionStateBadge.text = "CONNECTED"
        binding.sessionDurationText.setTextColor(timerColor(R.color.state_connected))
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.bg_connect_button_connected)
        setHaloBg(R.drawable.bg_power_outer_ring_connected)
    }

    fun disconnect() {
        // Captured now because the coroutine body runs later, when activeProvider could hold a
        // different value.
        val provider = activeProvider
        cancelAutoReconnect()
        // Cancelling the pending connect first keeps it from finishing after teardown has begun.
        connectJob?.cancel()
        connectJob = null
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch { disconnectTask(provider, this@MainActivity) }
    }

    /*
     * Switches a WireGuard service to another location: a chosen profile index is checked against a
     * cooldown end time and an in-progress flag, then a coroutine asks the server to change location
     * and waits for the result. On success the profile's WireGuard config text is replaced, the
     * spinner and cards move to the new index, and the cooldown end is saved to the AppSettings
     * preferences. If the tunnel was connected, a live geo-IP lookup follows. Portal API errors split
     * into already-on-location, cooldown and generic cases, each ending in a location resync. The flag
     * and location lock are reset in a finally block, so they clear on every outcome.
     */

    /** Switches the WireGuard service to the location of the profile at [newIndex]. */
    private fun switchWireGuardLocation(newIndex: Int) {
        // An out-of-range index, or a profile without a location id, is ignored without any
        // message.
        if (newIndex < 0 || newIndex >= serverConfigs.size) return
        val profile = serverConfigs[newIndex]
        val serviceId = profile.host
        val locationId = profile.locationId ?: return

        val now = System.currentTimeMillis()
        if (locationCooldownEndMillis > now) {
            val remMs = locationCooldownEndMillis - now
            // Remaining time is truncated to whole seconds and kept at least 1, so 1500 ms shows
            // 1s and 400 ms also shows 1s rather than 0s.
            val waitSecs = (remMs / 1000L).toInt().coerceAtLeast(1)
            val waitTxt = tr("$waitSecs ثانیه", "${waitSecs}s")
            val msg = "${getString(R.string.location_cooldown_error)} ($waitTxt)"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            return
        }

        if (locationChangeInProgress) {
            Toast.makeText(
                this,
                tr("تغییر لوکیشن قبلی هنوز در حال اعمال است، چند لحظه صبر کنید", "The previous location change is still being applied, please wait"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Set before the coroutine starts, so a second tap during the request is stopped by the
        // check above.
        locationChangeInProgress = true
        refreshLocationLock()

        lifecycleScope.launch {
            try {
                val startMsg = getString(R.string.changing_location_format, profile.name)
                setStatus(startMsg)
                Toast.makeText(this@MainActivity, startMsg, Toast.LENGTH_SHORT).show()

                // Captured before the request, so the messages below reflect the connection state
                // at the start of the change.
                val wasConnected = activeProvider?.state?.value == ConnState.Connected

                try {
                    val changeResult = changeLocationAndWait(serviceId, locationId)
                    val wgObj = changeResult.optJSONObject("wireguard")
                    val newWgConf = wgObj?.optString("text", "") ?: ""
                    // An empty JSON object in reply is taken to mean the location is already
                    // active; the cooldown is then left as it was rather than extended.
                    val isIdempotent = changeResult.length() == 0

                    wgActiveLocation[serviceId] = locationId
                    // A missing, zero or negative wait falls back to 60 seconds; for example, 90
                    // gives an end time 90000 ms from now.
                    val waitSeconds = wgObj?.optInt("locationWaitSeconds", 60)?.takeIf { it > 0 } ?: 60
                    val endMs = if (isIdempotent) locationCooldownEndMillis else {
                        System.currentTimeMillis() + waitSeconds * 1000L
                    }
                    locationCooldownEndMillis = endMs
                    getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putLong("location_cooldown_end_millis", endMs).apply()

                    // A blank config text from the server keeps the profile's previous WireGuard
                    // config.
                    val updatedProfile = profile.copy(wireGuardConfig = newWgConf.ifBlank { profile.wireGuardConfig })
                    serverConfigs[newIndex] = updatedProfile
                    currentSelectedConfigIndex = newIndex
                    binding.protocolSpinner.setSelection(newIndex)
                    updateSelectedCards(updatedProfile)

                    if (wasConnected) {
                        val successMsg = if (isIdempotent) {
                            tr(
                                "لوکیشن انتخابی در حال حاضر فعال است",
                                "This location is already active"
                            )
                        } else {
                            tr(
                                "لوکیشن با موفقیت به ${profile.name} تغییر یافت ⚡",
                                "Location changed to ${profile.name} ⚡"
                            )
                        }
                        setStatus("CONNECTED")
                        Toast.makeText(this@MainActivity, successMsg, Toast.LENGTH_LONG).show()
                        fetchLiveGeoIp(updatedProfile, true)
                    } else {
                        val doneMsg = getString(R.string.location_changed_success, profile.name)
                        setStatus(doneMsg)
                        Toast.makeText(this@MainActivity, getString(R.string.location_changed_success, profile.name), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: PortalApiException) {
                    // Treated as already on this location if the message contains a fixed server
                    // phrase or the error type is ALREADY_ON_LOCATION; no cooldown is recorded in
                    // that case.
                    val isIdempotent = e.message?.contains("روی همین لوکیشن است") == true ||
                        e.errorType == "ALREADY_ON_LOCATION"

                    if (isIdempotent) {
                        currentSelectedConfigIndex = newIndex
                        binding.protocolSpinner.setSelection(newIndex)
                        updateSelectedCards(profile)
                        if (wasConnected) {
                            Toast.makeText(
                                this@MainActivity,
                                tr(
                                    "لوکیشن انتخابی در حال حاضر فعال است",
                                    "This location is already active"
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                            fetchLiveGeoIp(profile, true)
                        } else {
                            val okMsg = getString(R.string.location_changed_success, profile.name)
                            setStatus(okMsg)
                        }
                        resyncWireGuardLocation(serviceId)
                        return@launch
                    }

                    if (e.errorType == "LOCATION_COOLDOWN") {
                        // The server-given wait defaults to 60 seconds when details or the field
                        // are absent, and it replaces any earlier cooldown end.
                        val waitSeconds = e.details?.optInt("waitSeconds", 60) ?: 60
                        val endMs = System.currentTimeMillis() + waitSeconds * 1000L
                        locationCooldownEndMillis = endMs
                        getSharedPreferences("AppSettings", MODE_PRIVATE).edit().putLong("location_cooldown_end_millis", endMs).apply()

                        val msg = "${getString(R.string.location_cooldown_error)} (" + tr("$waitSeconds ثانیه", "${waitSeconds}s") + ")"
                        setStatus(msg)
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                        resyncWireGuardLocation(serviceId)
                        return@launch
                    }

                    // Falls back to a formatted generic error naming the error type when the
                    // exception carries no message.
                    val msg = e.message ?: getString(R.string.error_generic, e.errorType)
                    setStatus(msg)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    resyncWireGuardLocation(serviceId)
                } catch (e: Exception) {
                    // A timeout shows its own message as is, which can be empty; other failures
                    // are wrapped in a translated prefix.
                    val msg = when (e) {
                        is TimeoutException -> e.message ?: ""
                        else -> tr("خطا در تغییر لوکیشن: ${userError(e)}", "Changing location failed: ${userError(e)}")
                    }
                    setStatus(msg)
                    Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    resyncWireGuardLocation(serviceId)
                }
            } finally {
                // Runs on success, on every error path, on the early return@launch exits and on
                // cancellation, so the next change is never blocked by a stale flag.
                locationChangeInProgress = false
                refreshLocationLock()
            }
        }
    }

    /*
     * Drives the main screen's choice among VPN profiles, with extra handling for WireGuard locations
     * that the panel controls. switchConnection sends a pick either to switchWireGuardLocation or to a
     * plain selection change. A plain change is followed by a disconnect and reconnect when a tunnel
     * is up or coming up. resyncWireGuardLocation reads the panel's active location into
     * wgActiveLocation, patches the matching profile's config text and can move the selection to it.
     * wireGuardLocationLockSeconds and refreshLocationLock turn locationChangeInProgress and
     * locationCooldownEndMillis into a dimmed selector card with a countdown, repainted by a single
     * ticker coroutine.
     */

    /** Asks the panel to move the WireGuard service to [locationId] and returns its answer. */
    private suspend fun changeLocationAndWait(
        serviceId: String,
        locationId: String
    ): JSONObject = coroutineScope {
        apiClient.changeServiceLocation(serviceId, locationId)
    }

    /**
     * Returns null when no lock applies (selection is not WireGuard, or the cooldown is over), 0
     * while a change is being applied, and otherwise the whole seconds left.
     */
    private fun wireGuardLocationLockSeconds(): Int? {
        val selected = serverConfigs.getOrNull(getEffectiveSelectedPosition())
        if (selected?.protocol != "wireguard") return null
        // 0 means the change is still being applied.
        if (locationChangeInProgress) return 0
        // Adding 999 rounds up: 1001 ms left gives (1001 + 999) / 1000 = 2 seconds, so a running
        // lock never shows 0:00; 0 ms or less gives 0 or below and becomes null.
        val remain = ((locationCooldownEndMillis - System.currentTimeMillis() + 999L) / 1000L).toInt()
        return if (remain > 0) remain else null
    }

    /**
     * Repaints the selector label and dim level from wireGuardLocationLockSeconds and keeps one
     * ticker alive while a lock remains.
     */
    private fun refreshLocationLock() {
        val remaining = wireGuardLocationLockSeconds()
        binding.serverCardLabel.text = when {
            remaining == null -> {
                binding.serverSelectorCard.alpha = 1f
                locationLockTicker?.cancel()
                locationLockTicker = null
                locationLabel()
            }
            remaining == 0 -> {
                binding.serverSelectorCard.alpha = 0.55f
                tr("در حال اعمال…", "APPLYING…")
            }
            else -> {
                binding.serverSelectorCard.alpha = 0.55f
                "${locationLabel()}  ·  ${"%d:%02d".format(Locale.US, remaining / 60, remaining % 60)}"
            }
        }
        // With no lock the ticker was already cancelled above, so nothing is scheduled.
        if (remaining == null) return
        // Only one ticker runs at a time; it refreshes the label every second until the lock ends.
        if (locationLockTicker?.isActive != true) {
            locationLockTicker = lifecycleScope.launch {
                // The first tick waits a second because the label was just painted.
                delay(1_000L)
                while (wireGuardLocationLockSeconds() != null) {
                    // The ticker is still active during this call, so it only repaints and never
                    // launches a second ticker.
                    refreshLocationLock()
                    delay(1_000L)
                }
                // Cleared before the last refresh so that call, finding no lock, restores the card
                // without starting another ticker.
                locationLockTicker = null
                refreshLocationLock()
            }
        }
    }

    /** Index of the active WireGuard location for serviceId (any service when null), or -1. */
    private fun activeWireGuardIndex(serviceId: String?): Int {
        // With a null serviceId every stored service is tried in map order and the first match
        // wins.
        val hosts = serviceId?.let { listOf(it) } ?: wgActiveLocation.keys.toList()
        for (host in hosts) {
            val locId = wgActiveLocation[host] ?: continue
            serverConfigs.indexOfFirst {
                it.protocol == "wireguard" && it.host == host && it.locationId == locId
            }.takeIf { it != -1 }?.let { return it }
        }
        return -1
    }

    /**
     * Loads the panel's active WireGuard location { locationId, text } for serviceId
     * and applies it to the config with exactly that locationId.
     */
    suspend fun resyncWireGuardLocation(serviceId: String) {
        // A failing portal call is swallowed and, like a missing wireguard object or empty
        // locationId, returns without changing anything.
        val conn = runCatching { apiClient.getServiceConnection(serviceId) }.getOrNull()
        val wg = conn?.optJSONObject("wireguard") ?: return
        val locationId = wg.optString("locationId", "").takeIf { it.isNotEmpty() } ?: return
        // Recorded before the profile lookup, so it is kept even when no profile matches.
        wgActiveLocation[serviceId] = locationId

        val index = serverConfigs.indexOfFirst {
            it.protocol == "wireguard" && it.host == serviceId && it.locationId == locationId
        }.takeIf { it != -1 } ?: return

        val text = wg.optString("text", "")
        // Blank text keeps the existing config instead of wiping it.
        if (text.isNotBlank()) {
            serverConfigs[index] = serverConfigs[index].copy(wireGuardConfig = text)
        }

        // The screen follows the panel.
        val current = serverConfigs.getOrNull(getEffectiveSelectedPosition())
        // The selection moves only when the screen already shows a WireGuard profile of the same
        // service; any other selection is left alone.
        if (current?.protocol == "wireguard" && current.host == serviceId && index != currentSelectedConfigIndex) {
            VpnLogManager.log("Location", "panel says ${serverConfigs[index].name}; screen showed ${current.name}")
            currentSelectedConfigIndex = index
            binding.protocolSpinner.setSelection(index)
            updateSelectedCards(serverConfigs[index])
        }
    }

    /**
     * Applies a user pick; indices outside serverConfigs are ignored.
     */
    private fun switchConnection(newIndex: Int) {
        if (newIndex < 0 || newIndex >= serverConfigs.size) return
        val newConfig = serverConfigs[newIndex]

        // True when the last tunnel brought up was WireGuard and the provider is connected or
        // connecting.
        val wireGuardBusy = VpnSystemState.lastProtocol == "wireguard" &&
            (activeProvider?.state?.value == ConnState.Connected ||
                activeProvider?.state?.value == ConnState.Connecting)

        // While another protocol is connected, a WireGuard pick goes through the normal reconnect below.
        if (newConfig.protocol == "wireguard" && newConfig.locationId != null &&
            (wireGuardBusy || activeProvider?.state?.value != ConnState.Connected)
        ) {
            // Sameness is judged by locationId alone, so profiles of different services with equal
            // locationIds count as the same selection.
            val currentConfig = serverConfigs.getOrNull(getEffectiveSelectedPosition())
            val sameSelection = currentConfig?.locationId == newConfig.locationId

            // Re-picking the selected location does not need a rewrite, but it
            // also must not silently do nothing when there is no usable tunnel.
            if (sameSelection && !newConfig.wireGuardConfig.isNullOrBlank()
                && activeProvider?.state?.value != ConnState.Connected &&
                activeProvider?.state?.value != ConnState.Connecting
            ) {
                // Only the displayed selection changes here; no panel call and no connect is made.
                currentSelectedConfigIndex = newIndex
                binding.protocolSpinner.setSelection(newIndex)
                updateSelectedCards(newConfig)
                return
            }

            // All other WireGuard picks in this branch, including a re-pick while WireGuard is up,
            // are handed over here.
            switchWireGuardLocation(newIndex)
            return
        }

        // The selection is updated before any reconnect starts.
        currentSelectedConfigIndex = newIndex
        binding.protocolSpinner.setSelection(newIndex)
        updateSelectedCards(newConfig)

        // When idle, a pick only changes the selection; a tunnel that is up or coming up is torn
        // down and a new connect is requested.
        if (activeProvider?.state?.value == ConnState.Connected ||
            activeProvider?.state?.value == ConnState.Connecting
        ) {
            lifecycleScope.launch {
                setStatus(getString(R.string.switching_connection))
                cancelAutoReconnect()
                // Cancelled before the disconnect so the old observer and any pending connect stop
                // running while the tunnel goes down.
                providerObserverJob?.cancel()
                connectJob?.cancel()
                showConnectingUi()

                TrafficMonitor.onDisconnected()
                activeProvider?.disconnect()
                binding.liveGeoIpContainer.visibility = View.GONE
                setMapMark(null, null, null)
                // Exit data, the map mark and the details sheet belong to the old tunnel and are
                // dropped.
                lastPublicExitIp = null
                lastPublicExitCountry = null
                lastPublicExitCity = null
                lastPublicExitFlag = null
                activeDetailsDialog?.dismiss()
                activeDetailsDialog = null

                // Short pause between the disconnect and the new connect request.
                delay(400L)
                requestPermissionAndConnect()
            }
        }
    }

    /*
     * Hosts the main screen's connection readout: the last known public exit IP, country, city, flag
     * and tunnel host are kept in fields and reused as display values. fetchLiveGeoIp resolves a
     * profile, either the one passed in or the spinner selection. It paints the header with a
     * placeholder or cached values at once, then hands the lookup to a coroutine on the IO dispatcher.
     * showConnectionDetailsBottomSheet builds a details sheet from the same cached fields, falling
     * back to profile-derived values. The profile last resolved by fetchLiveGeoIp is the one the sheet
     * prefers, so calling fetchLiveGeoIp first keeps the two views consistent.
     */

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

        val recheckAction = View.OnClickListener { refreshGeoIpFromDetails(connDetailExitIp, this, profile ?: return@OnClickListener, it) }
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
            cardTunnelServerIp.setOnClickListener { forwardClick(connDetailRefreshBtn, it) }
        }

        // Listeners are attached before show() so that no event can arrive unhandled.
        dialog.setOnDismissListener { clearActiveDetailsDialog(this, it) }

        dialog.show()
    }

    /*
     * Drives the main screen's server selection. When a VPN profile is chosen, it shows that profile's
     * protocol label and logo, its localized server name and its flag, and saves the choice to shared
     * preferences. A bottom sheet turns the loaded profiles in serverConfigs into one row per protocol
     * family, in a fixed order. It highlights the current profile's protocol and hands a tapped row to
     * onProtocolGroupSelected. Companion helpers back a connection details dialog: copying its fields to
     * the clipboard, forcing a geo IP refresh, forwarding a click, and releasing the stored dialog
     * reference.
     */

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

        val currentSelectedPos = getEffectiveSelectedPosition()
        // A negative or out-of-range position yields no current profile, so the WireGuard row is
        // highlighted by default.
        val currentConfig = if (currentSelectedPos >= 0 && currentSelectedPos < serverConfigs.size) {
            serverConfigs[currentSelectedPos]
        } else null
        val selectedProtocol = currentConfig?.protocol ?: "wireguard"

        // A tapped group is passed on with the dialog so onProtocolGroupSelected can act on both.
        val adapter = ServiceSelectionAdapter(
            groups = groups,
            selectedProtocol = selectedProtocol,
            onProtocolClick = { group ->
                onProtocolGroupSelected(this, dialog, group)
            }
        )

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        dialog.show()
    }

    /*
     * The activity holds an in-memory list of VPN profiles, a selected index into it, and an optional
     * provider whose current state decides how the UI reacts. A protocol group picked in a bottom
     * sheet goes through onProtocolGroupSelected, which moves the selection to a matching profile. For
     * WireGuard it then connects or switches directly; otherwise it opens a second sheet listing the
     * profiles of the same protocol family. That server sheet is searchable, refreshes while
     * connected, and counts down a cooldown. A pick there switches the connection by its index in
     * serverConfigs, while a dismissal without a pick can run a caller-supplied callback.
     */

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

    /** The home screen's actions: connect or disconnect, the subscription badge and the location row. */
    private val mainViewModel by lazy {
        MainViewModel(::onPowerClick, ::onSubscriptionBadgeClick, ::onConnectionDetailsClick)
    }

    /** The profile of the running tunnel, as the last connect remembered it. */
    private val activeProfile: VpnProfile? get() = VpnSystemState.lastProfile

    /**
     * While started: the connected session's timer, counted from the start TrafficMonitor saved for
     * the session, and its traffic since this collection began, once a second.
     */
    private suspend fun collectSessionState(activity: MainActivity) {
        var baseBytes = -1L
        while (true) {
            val bytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())
            val since = TrafficMonitor.getSessionStart()
            if (activeProvider?.state?.value == ConnState.Connected && since > 0L) {
                if (baseBytes < 0L) baseBytes = bytes
                val sec = (System.currentTimeMillis() - since).coerceAtLeast(0L) / 1000
                binding.sessionDurationText.text = String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
                binding.sessionTotalTrafficText.text = FairUse.formatBytes((bytes - baseBytes).coerceAtLeast(0))
            } else {
                baseBytes = -1L
            }
            delay(1000)
        }
    }

    /**
     * While started: draws the active provider's state on the home screen whenever it or the
     * provider changes, so a reconnect's new provider is drawn too.
     */
    private suspend fun collectDashboardState(activity: MainActivity) {
        var shown: Pair<VpnConnectionProvider?, ConnState>? = null
        while (true) {
            val provider = activeProvider
            val state = provider?.state?.value ?: ConnState.Disconnected
            if (provider to state != shown && !(state == ConnState.Disconnected && reconnectJob?.isActive == true)) {
                shown = provider to state
                when (state) {
                    ConnState.Connected -> { renderConnectedUi(); fetchLiveGeoIp(activeProfile) }
                    ConnState.Connecting -> showConnectingUi()
                    // A failed attempt keeps the error look that showConnectError drew.
                    ConnState.Disconnected -> if (connectError == null) {
                        setHomeCompact(false)
                        binding.connectionStatusDot.backgroundTintList = ColorStateList.valueOf(getColor(R.color.state_idle))
                        showIdleLook()
                    }
                    ConnState.Error -> Unit
                }
            }
            delay(250)
        }
    }

    /** Hides the support and channel entries while the panel gives no link for them. */
    private suspend fun observePanelLinks() {
        PanelLinks.links.collect { links ->
            binding.navView.menu.findItem(R.id.nav_support)?.isVisible = links.support.isNotBlank()
            binding.navView.menu.findItem(R.id.nav_tg_channel)?.isVisible = links.channel.isNotBlank()
        }
    }

    /** The text a failure shows: the panel's own message, a timeout or the exception's message. */
    private fun userError(e: Throwable): String = when (e) {
        is PortalApiException -> e.message ?: e.errorType
        is TimeoutCancellationException, is java.net.SocketTimeoutException -> tr("زمان اتصال تمام شد", "The connection timed out")
        is java.io.IOException -> tr("شبکه در دسترس نیست", "The network is unreachable")
        else -> e.message ?: e.javaClass.simpleName
    }

    /**
     * Connects [startProfile], for a tap on connect and for the reconnect path alike: a service
     * recorded in endedServices is checked again with the portal first, and shows its ended notice
     * if it is still ended; any other profile goes straight to startConnectionChecked.
     */
    private fun connectProfile(startProfile: VpnProfile) {
        val targetId = startProfile.host.takeIf { it != "custom" }
        val knownEnded = targetId?.let { endedServices[it] }
        // وقتی این سرویس پیش‌تر تمام‌شده ثبت شده، پیش از اتصال یک‌بار تازه
        // بررسی می‌شود مبادا سرویس لحظاتی پیش تمدید شده باشد.
        if (targetId != null && knownEnded != null) {
            setStatus(getString(R.string.connecting))
            lifecycleScope.launch {
                val service = fetchService(targetId)
                val fresh = service?.let { serviceEndedReason(it) }
                when {
                    service != null && fresh != null -> showSubscriptionEnded(targetId, fresh, service)
                    else -> {
                        // سرویس دوباره فعال است یا پورتال در دسترس نیست:
                        // اتصال امتحان می‌شود.
                        endedServices.remove(targetId)
                        VpnLogManager.log(
                            "Connect",
                            if (service != null) "subscription active again"
                            else "panel unreachable; trying anyway",
                        )
                        // The entry is removed before connecting, both when the service is active
                        // again and when the portal can't be reached, so the next attempt on this
                        // service skips the recheck.
                        startConnectionChecked(startProfile)
                    }
                }
            }
            return
        }
        // With no ended record for this service, the connection starts without any portal call.
        startConnectionChecked(startProfile)
    }

    /** Takes the tunnel down; the idle look follows from the provider's Disconnected state. */
    private suspend fun disconnectTask(provider: VpnConnectionProvider?, activity: MainActivity) {
        providerObserverJob?.cancel()
        runCatching { provider?.disconnect() }
        TrafficMonitor.onDisconnected()
        activity.binding.liveGeoIpContainer.visibility = View.GONE
        setMapMark(null, null, null)
        lastPublicExitIp = null
        lastPublicExitCountry = null
        lastPublicExitCity = null
        lastPublicExitFlag = null
        VpnLogManager.log("Power", "disconnected")
    }

    /**
     * One sign-in from the login sheet: customer login, else radius with the same pair. A device
     * limit offers the device picker and signs in again in place of the chosen device.
     */
    private suspend fun doSheetLoginCoroutine(
        activity: MainActivity, username: String, password: String, phone: String?,
        loginPrefs: SharedPreferences, rememberCheck: CheckBox, dialog: BottomSheetDialog,
        progress: ProgressBar, btn: MaterialButton, errorText: TextView, replaceDeviceId: String? = null,
    ) {
        try {
            try {
                apiClient.loginCustomer(phone ?: username, password, replaceDeviceId)
            } catch (e: PortalApiException) {
                if (e.errorType == "DEVICE_LIMIT") throw e
                apiClient.loginRadius(username, password, replaceDeviceId)
            }
            if (loginPrefs.getString("username", null) != username) forgetPreviousAccountServers()
            loginPrefs.edit().putString("username", username)
                .putString("password", if (rememberCheck.isChecked) password else null)
                .putBoolean("remember_me", rememberCheck.isChecked).apply()
            dialog.dismiss()
            updateUserLoginUi(true, username)
            syncAvatar()
            fetchDashboardData()
            PanelMessages.refresh(activity)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            progress.visibility = View.GONE
            btn.isEnabled = true
            val picked = e is PortalApiException && showDeviceLimitPicker(e) { deviceId ->
                progress.visibility = View.VISIBLE
                btn.isEnabled = false
                lifecycleScope.launch {
                    doSheetLoginCoroutine(activity, username, password, phone, loginPrefs, rememberCheck,
                        dialog, progress, btn, errorText, deviceId)
                }
            }
            if (!picked) {
                errorText.text = userError(e)
                errorText.visibility = View.VISIBLE
            }
        }
    }

    /** Fills the split-tunnel sheet once its apps are loaded: search, quick picks, count and save. */
    private fun updateSplitAppsDialog(
        progressBar: ProgressBar, recyclerView: RecyclerView, currentAdapter: SplitAppsAdapter?, apps: List<AppItem>,
        countHeader: TextView, searchInput: EditText, quickIranianButton: Button, selectAllButton: Button,
        deselectAllButton: Button, saveButton: Button, sharedPrefs: SharedPreferences,
        onAppsUpdated: (Int) -> Unit, bottomSheetDialog: BottomSheetDialog,
    ) {
        lateinit var adapter: SplitAppsAdapter
        val showCount = { countHeader.text = getString(R.string.split_manage_apps_format, adapter.selectedPackages().size) }
        adapter = currentAdapter ?: SplitAppsAdapter(apps) { showCount() }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        showCount()
        searchInput.doAfterTextChanged { adapter.filter(it?.toString().orEmpty()) }
        quickIranianButton.setOnClickListener { adapter.select(true) { it.isIranian } }
        selectAllButton.setOnClickListener { adapter.select(true) }
        deselectAllButton.setOnClickListener { adapter.select(false) }
        saveButton.setOnClickListener {
            val packages = adapter.selectedPackages()
            sharedPrefs.edit().putStringSet("split_packages", packages).apply()
            onAppsUpdated(packages.size)
            bottomSheetDialog.dismiss()
        }
    }

    /**
     * Looks up the public exit address through the tunnel (the geo-IP service set in AppSettings
     * "geoip_url") and shows it with its flag, country and map mark; a failed lookup is tried
     * twice more while the tunnel settles.
     */
    private suspend fun fetchLiveGeoIpWork(
        exitHost: String, activity: MainActivity, manual: Boolean, isFa: Boolean, flag: String, retry: Int, profile: VpnProfile?,
    ) {
        val url = getSharedPreferences("AppSettings", MODE_PRIVATE).getString("geoip_url", null) ?: GEO_IP_URL
        val json = runCatching {
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute()
                .use { JSONObject(it.body!!.string()) }
        }.getOrNull()?.takeIf { it.optBoolean("success", true) && it.optString("ip").isNotBlank() }
        withContext(Dispatchers.Main) {
            if (json == null) {
                if (retry < 2) {
                    delay(2000L)
                    fetchLiveGeoIp(profile, manual, retry + 1)
                } else {
                    showYouAreIn(null)
                }
                return@withContext
            }
            val cc = json.optString("country_code")
            lastPublicExitIp = json.optString("ip")
            lastPublicExitCountry = json.optString("country").ifBlank { null }
            lastPublicExitCity = json.optString("city").ifBlank { null }
            lastPublicExitFlag = if (cc.length == 2) CountryUtils.flagOf(cc) else flag
            binding.liveGeoFlagText.text = lastPublicExitFlag
            binding.liveGeoFlagText.visibility = View.VISIBLE
            binding.liveGeoFlagImg.visibility = View.GONE
            showYouAreIn(lastPublicExitCountry)
            binding.liveGeoLocationText.text = lastPublicExitCity.orEmpty()
            setMapMark(json.optDouble("latitude").takeIf { !it.isNaN() }, json.optDouble("longitude").takeIf { !it.isNaN() },
                cc.ifBlank { null }, lastPublicExitCity)
        }
    }
}
