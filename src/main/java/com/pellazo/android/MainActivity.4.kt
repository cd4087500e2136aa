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
package com.pellazo.android

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PanelLinks
import com.pellazo.android.portal.PanelMessages
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.ui.AvatarView
import com.pellazo.android.vpn.ConfigManager
import com.pellazo.android.vpn.VpnProfile
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Lateinit, so it must be assigned before any method here runs, because each one reads views
     * through it.
     */
    lateinit var binding: ActivityMainBinding

    private lateinit var configManager: ConfigManager

    /**
     * Null until setupAvatar installs the top-bar tile.
     */
    private var headerAvatar: AvatarView? = null
    /**
     * Stays null if the drawer header has no navAvatar view.
     */
    private var navAvatar: AvatarView? = null

    val apiClient = PortalApiClient.getInstance()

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
            wgConfigText = if (protocol == "wireguard") text else null,
            singboxConfigText = if (protocol == "singbox") text else null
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
        apiClient.setOnTokensUpdated { access, refresh ->
            val currentPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
            currentPrefs.edit()
                .putString("accessToken", access)
                .putString("refreshToken", refresh)
                .apply()
        }

        // Credentials for a transparent re-login are offered only when the user
        // has ticked "Remember Me".
        apiClient.setCredentialsProvider {
            val p = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
            val rememberMe = p.getBoolean("remember_me", false)
            val u = p.getString("username", null)
            val pw = p.getString("password", null)
            // Returns a username/password pair only when Remember Me is set and both values are
            // non-blank; otherwise it returns null.
            if (rememberMe && !u.isNullOrBlank() && !pw.isNullOrBlank()) u to pw else null
        }

        // The session is gone: fall back to the guest state on the UI thread.
        apiClient.setOnSessionExpired {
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
}
