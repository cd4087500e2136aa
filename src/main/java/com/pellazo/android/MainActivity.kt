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

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Path
import android.os.LocaleList
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.tv.TvSupport
import com.pellazo.android.ui.AvatarView
import com.pellazo.android.ui.capFontScale
import com.pellazo.android.ui.PowerSwitchView
import com.pellazo.android.vpn.ConfigManager
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import kotlinx.coroutines.Job
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        const val ACTION_RESUME_CONNECT = "com.pellazo.android.action.RESUME_CONNECT"
        const val ACTION_TILE_CONNECT = "com.pellazo.android.action.TILE_CONNECT"
        const val FUP_AMBER = "#FFA726"
    }

    internal lateinit var binding: ActivityMainBinding
    private var configManager: ConfigManager? = null
    private var navAvatar: AvatarView? = null
        private var headerAvatar: AvatarView? = null
    /**
     * Held between launching IKEv2 provisioning and getting its result; cleared here when the
     * result is anything other than RESULT_OK.
     */
    private var pendingIkev2Provider: com.pellazo.android.vpn.Ikev2Provider? = null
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
        private var parsModeArrow: android.view.View? = null
        internal var parsPingText: android.widget.TextView? = null

    internal var activeProvider: VpnConnectionProvider? = null
    internal val apiClient = com.pellazo.android.portal.PortalApiClient.getInstance()
    private var subFairUse: FairUse? = null

    internal var activeDetailsDialog: BottomSheetDialog? = null
    private var addConfigDialog: AlertDialog? = null
    private var authRejectHandled = false
    private var baseHeaderH = 0
    private var captiveDialog: AlertDialog? = null
    internal var connectError: String? = null
    private var connectJob: Job? = null
    private var connectedTop: Int? = null
    private var connectingServiceId: String? = null
    private var cradle: Path? = null
    private var currentConnectedProfile: VpnProfile? = null
    internal var engineReconnecting = false
    private var fixedCardsWatch = false
    private var fixedNeed = 0
    /**
     * Volatile, so a write from one thread is seen by readers on another without extra locking.
     */
    @Volatile
    internal var geoLastGood: String? = null
    internal var globeShown = false
    private var homeCompact = false
    private var homeLayoutWatch = false
    private var lastPowerTap = 0L
    internal var lastPublicExitCity: String? = null
    internal var lastPublicExitCountry: String? = null
    internal var lastPublicExitFlag: String? = null
    internal var lastPublicExitIp: String? = null
    internal var lastTunnelServerHost: String? = null
    private var lastUnderlying: String? = null
    private var locationChangeInProgress = false
    private var locationCooldownEndMillis = 0L
    private var locationLockTicker: Job? = null
    private var loginSheet: BottomSheetDialog? = null
    private var navMenuOverlap = 0
    private var navOverlapAdded = false
    private var parsErrorHint: TextView? = null
    private var parsProtocolChosen = false
    private var powerAnim: ValueAnimator? = null
    private var providerObserverJob: Job? = null
    private var reconnectAfterCaptive = false
    private var switchJob: Job? = null
    private var switchView: PowerSwitchView? = null
    private var worldMapCity: String? = null
    private var worldMapMark: Triple<Double, Double, String>? = null
    internal val endedServices = mutableMapOf<String, String>()
    private val wgActiveLocation = mutableMapOf<String, String>()
    private var cradleKey = ""

    private val serverConfigs = mutableListOf<VpnProfile>()

    private var currentSelectedConfigIndex = 0

    internal var wantConnected = false
    internal var reconnectJob: Job? = null
    /**
     * Reconnect counter; reconnectDelaysSec below holds five backoff steps, from 3 up to 30
     * seconds.
     */
    internal var reconnectAttempt = 0
    // Portal subscription data: usage bar + days remaining
    private var subUsedBytes = 0L
    private var subTotalBytes = 0L
    private var subDaysRemaining: Long? = null
    // Portal status color + label
    private var subStatusColorHex: String = "#00E676"
    private var subStatusLabel: String = tr("فعال", "Active")

    /**
     * Only RESULT_OK from the permission screen leads to startConnection; otherwise the status
     * line reports the denial and no connection starts.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            startConnection()
        } else {
            setStatus(getString(R.string.vpn_permission_denied))
        }
    }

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

    private var pulseAnim: android.animation.AnimatorSet? = null
    private var pulseView: android.view.View? = null
    private var baseWaveTop = 0

    private var waveLift = -1
    /**
     * Evaluated on first use; attachBaseContext checks newBase directly instead of reading this
     * property.
     */
    private val isTv by lazy { TvSupport.isTv(this) }

    private var endedSheetShown = false
    private var pendingEndedSheet = false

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

}
