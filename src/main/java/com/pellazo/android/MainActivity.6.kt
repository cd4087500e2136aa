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
package com.pellazo.android

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PanelMessages
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.portal.PortalApiException
import com.pellazo.android.tv.TvLogin
import com.pellazo.android.vpn.VpnConnectionProvider
import com.pellazo.android.vpn.VpnProfile
import com.pellazo.android.vpn.VpnSystemState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Current tunnel provider; logout calls disconnect on it and skips the call when it is null.
     */
    private var activeProvider: VpnConnectionProvider? = null
    internal val apiClient = PortalApiClient.getInstance()
    /**
     * Index into serverConfigs; it is reset to 0 each time the list is cleared here.
     */
    private var currentSelectedConfigIndex = 0
    private val serverConfigs = ArrayList<VpnProfile>()
    /**
     * Insertion-ordered map that is emptied whenever account data is forgotten.
     */
    private val endedServices = LinkedHashMap<String, String>()
    private var subFairUse: FairUse? = null
    /**
     * Most recently created login sheet, checked so a second sheet is not opened while one is
     * already showing.
     */
    private var loginSheet: BottomSheetDialog? = null

    companion object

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
}
