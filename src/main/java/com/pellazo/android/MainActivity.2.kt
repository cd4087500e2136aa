/*
 * Builds and wires the home screen, in two phases. Before super.onCreate it applies the saved
 * theme and language and configures the shared panel client and VPN engine state. After that it
 * inflates the layout, shows or hides feature views based on resource booleans, sets up TV focus
 * handling, runs the intro only on a fresh start, and starts two lifecycle-bound collectors for
 * session and dashboard state. The spinner listener shares serverConfigs and
 * currentSelectedConfigIndex as the selection state. Clicks on the connect controls, the badge and
 * the location container go to mainViewModel, while the selector cards re-run fetchDashboardData.
 */
package com.pellazo.android

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.tv.TvSupport
import com.pellazo.android.ui.WorldMapView
import com.pellazo.android.vpn.ConfigManager
import com.pellazo.android.vpn.TrafficMonitor
import com.pellazo.android.vpn.VpnLogManager
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    companion object

    lateinit var binding: ActivityMainBinding

    /**
     * Stays null until onCreate creates it, which happens after the intro setup.
     */
    private var configManager: ConfigManager? = null

    /**
     * The protocol spinner's listener indexes into this list by position, so the spinner's entries
     * are expected to match it one to one.
     */
    private val serverConfigs = mutableListOf<VpnProfile>()

    /**
     * Starts at 0, and the shown code changes it only when the spinner selects a position inside
     * serverConfigs.
     */
    private var currentSelectedConfigIndex = 0

    /**
     * Wall-clock end of the location cooldown, in epoch milliseconds. A value of 0 means no
     * cooldown is running.
     */
    private var locationCooldownEndMillis: Long = 0L

    /**
     * The shared client instance, which onCreate configures with a device-id store, the app
     * context and the version name.
     */
    val apiClient = PortalApiClient.getInstance()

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
        apiClient.setDeviceIdStore(getSharedPreferences("device_identity", MODE_PRIVATE))
        apiClient.setAppContext(applicationContext)
        // App version sent to the panel; keeps the client's default if the
        // package lookup fails or has no version name.
        runCatching {
            apiClient.setAppVersion(
                packageManager.getPackageInfo(packageName, 0).versionName ?: apiClient.getAppVersion()
            )
        }
        // Runs before inflation, so any world map view created from the layout already sees this
        // static flag.
        WorldMapView.setRectStyle(getPowerSwitch())
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getPowerSwitch is checked three times in onCreate, so setupPowerSwitch and
        // applyParsDesign never both run.
        if (getPowerSwitch()) setupPowerSwitch()

        if (!resources.getBoolean(R.bool.brand_header_badge)) binding.userSubscriptionBadge.visibility = View.GONE
        if (resources.getBoolean(R.bool.header_avatar)) setupAvatar()

        if (!getPowerSwitch()) applyParsDesign()

        // Hide the connection details graph card when disabled.
        if (!resources.getBoolean(R.bool.home_details_graph)) {
            (binding.homeTrafficGraph.parent as? View)?.visibility = View.GONE
        }

        // World-map connection overlay, gated by home_world_map.
        if (resources.getBoolean(R.bool.home_world_map)) {
            binding.worldMap.visibility = View.VISIBLE
            // Re-position the map overlays once the power button has a real layout.
            binding.powerButtonHaloWrapper.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or_, ob ->
                if ((r - l) != (or_ - ol) || (b - t) != (ob - ot)) positionMapOverlays()
            }
        }

        // Logo in place of the text title.
        if (resources.getBoolean(R.bool.brand_header_logo)) {
            binding.headerLogo.visibility = View.VISIBLE
            // One listener shared by the badge and the logo: re-position the
            // header badges once their real sizes are known.
            val machineBadges = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> positionHeaderBadges(true) }
            binding.userSubscriptionBadge.addOnLayoutChangeListener(machineBadges)
            binding.headerLogo.addOnLayoutChangeListener(machineBadges)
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

        binding.protocolSelectorCard.setOnClickListener { fetchDashboardData() }
        binding.serverSelectorCard.setOnClickListener { fetchDashboardData() }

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

}
