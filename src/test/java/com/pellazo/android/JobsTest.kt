/*
 * Drives MainActivity end to end for each user job through the AppRun helpers. launch clears
 * stored prefs and starts a fresh panel process, login fills and submits the login sheet, and each
 * test then taps views, presses dialog buttons or menu items, and waits on the main looper with
 * idle or until. Each test then asserts on views, SharedPreferences, Robolectric shadows (toasts,
 * notifications, alarms, started activities) or app singletons. Two private helpers find and click
 * what the dialogs hold: clickRow lays out a RecyclerView so its rows exist, and findEdit searches
 * a dialog's view tree for its text field.
 */
package com.pellazo.android

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellazo.android.AppRun.badge
import com.pellazo.android.AppRun.connect
import com.pellazo.android.AppRun.idle
import com.pellazo.android.AppRun.launch
import com.pellazo.android.AppRun.login
import com.pellazo.android.AppRun.menu
import com.pellazo.android.AppRun.select
import com.pellazo.android.AppRun.sheet
import com.pellazo.android.AppRun.tapPower
import com.pellazo.android.AppRun.text
import com.pellazo.android.AppRun.until
import com.pellazo.android.vpn.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, each driven through MainActivity from its start against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Clicks the first row whose TextView satisfies match. It throws NoSuchElementException if no
     * row matches, and a ClassCastException if a row view is not a TextView.
     */
    private fun clickRow(list: RecyclerView, match: (TextView) -> Boolean) {
        // A RecyclerView adds its row views only during layout, and Robolectric runs no layout
        // pass on its own, so it is measured at 1080 wide and up to 2000 tall and then laid out.
        // Without this, childCount could be zero and first would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 2000)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first(match).performClick()
        // Gives the click's follow-up work, such as a sheet closing or a server being chosen, time
        // to run on the main looper.
        idle(500)
    }

    @Test
    fun startShowsTheOnboardingOnceThenTheHome() {
        // firstRun = true stores onboarding_done = false, so the onboarding overlay is shown on
        // start.
        val activity = launch(firstRun = true)
        // launch has already idled 2 s of app time, so the splash must be gone by now.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
        // Skip both hides the overlay and sets onboarding_done, as the next two checks require.
        activity.findViewById<View>(R.id.onbSkip).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
        assertTrue(activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("onboarding_done", false))
        assertEquals("DISCONNECTED", text(activity, R.id.connectionStateBadge))
    }

    @Test
    fun panelLoginRefusesAWrongPasswordAndKeepsTheSessionOfARightOne() {
        val activity = launch()
        // login returns once the error text shows, so the wrong-password sheet is still open here.
        login(activity, "demo", "wrong")
        val error = AppRun.latestDialog().findViewById<TextView>(R.id.loginSheetErrorText)
        assertEquals("Wrong username or password", error.text.toString())
        // Without this dismiss, the next login would find this same sheet with its error already
        // visible, and its wait would end at once.
        AppRun.latestDialog().dismiss()
        login(activity, "demo", "demo-pass")
        val prefs = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        assertEquals("demo", prefs.getString("username", null))
        assertTrue(prefs.getString("accessToken", null)!!.isNotEmpty())
    }

    @Test
    fun dashboardListsTheServicesAndTheSubscriptionSheetShowsTheAccount() {
        // loggedIn = true logs in as demo / demo-pass after the launch.
        val activity = launch(loggedIn = true)
        val spinner = activity.findViewById<android.widget.Spinner>(R.id.protocolSpinner)
        // Four or more spinner rows mean the dashboard's services have been loaded.
        until { spinner.adapter?.count?.takeIf { it >= 4 } }
        activity.findViewById<View>(R.id.userSubscriptionBadge).performClick()
        val username = sheet(R.id.subDetailUsername) as TextView
        assertEquals("demo", username.text.toString())
        val days = (sheet(R.id.subDetailRemainingDays) as TextView).text.toString()
        // Either 1 or 2 is accepted, so the day count may round either way.
        assertTrue(days, days.matches(Regex("[12] days"))) // two days from its end when the panel started
        val notifications = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // Exactly one notification is expected here.
        assertEquals(1, notifications.size) // the throttled V2Ray service
    }

    @Test
    fun customConfigIsDetectedSavedAndAnEmptyPasteIsRefused() {
        val activity = launch()
        // Pressing OK with the field left empty must save nothing.
        menu(activity, R.id.nav_add_config)
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ConfigManager(activity).getCustomConfigs().isEmpty())
        menu(activity, R.id.nav_add_config)
        // The dialog's text field is found by walking its view tree. The last line, "#Office",
        // becomes the saved name, and the OpenVPN-style lines give the protocol "openvpn".
        findEdit(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText("client\ndev tun\nremote vpn.example.test 1194\n#Office")
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        val saved = ConfigManager(activity).getCustomConfigs().single()
        assertEquals("openvpn", saved.protocol)
        assertEquals("Office", saved.name)
    }

    /**
     * Depth-first search in child order. It returns the first EditText found, or null if the tree
     * has none.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun logsAreCopiedAndCleared() {
        val activity = launch()
        // The line is logged before the logs dialog opens, so it is part of the text that is
        // copied.
        com.pellazo.android.vpn.VpnLogManager.log("Test", "a line to copy")
        menu(activity, R.id.nav_logs)
        // The positive button copies the log to the clipboard; the neutral button, pressed later,
        // clears it.
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("a line to copy"))
        menu(activity, R.id.nav_logs)
        AppRun.press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(com.pellazo.android.vpn.VpnLogManager.getAllLogsText().contains("a line to copy"))
    }

    @Test
    fun connectShowsConnectedWithTheSessionAndDisconnectGoesIdle() {
        val activity = launch(loggedIn = true)
        // Each pair is a server name and the protocol its connect must record. The tunnel is
        // disconnected before the next pair runs.
        for ((name, protocol) in listOf("Germany" to "wireguard", "Turkey OpenVPN" to "openvpn")) {
            connect(activity, name)
            assertEquals(protocol, com.pellazo.android.vpn.VpnSystemState.lastProtocol)
            // The pattern matches 00:00:01 to 00:00:09: the timer has started counting but under
            // ten seconds have passed.
            until { text(activity, R.id.sessionDurationText).takeIf { it.matches(Regex("00:00:0[1-9]")) } } // counted from the session's saved start
            tapPower(activity)
            badge(activity, "DISCONNECTED")
        }
    }

    /**
     * Germany is connected and then disconnected first, so the later Turkey VLESS tap runs after
     * another engine was used. The test checks that the app stores resume_protocol and schedules a
     * RESUME_CONNECT alarm.
     */
    @Test
    fun anotherGoEngineRestartsTheAppToResumeTheChosenServer() {
        val activity = launch(loggedIn = true)
        connect(activity, "Germany")
        tapPower(activity)
        badge(activity, "DISCONNECTED")
        select(activity, "Turkey VLESS")
        tapPower(activity)
        // Lets the saving of the resume choice and the alarm scheduling run before they are
        // checked.
        idle(600)
        val prefs = activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        assertEquals("singbox", prefs.getString("resume_protocol", null))
        // peekNextScheduledAlarm returns null if nothing was scheduled, so the !! fails the test
        // in that case.
        val alarm = shadowOf(activity.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()
        // savedIntent is the Intent the alarm's PendingIntent was built from.
        val resume = shadowOf(alarm!!.operation).savedIntent
        assertEquals("com.pellazo.android.action.RESUME_CONNECT", resume.action)
        // The process restarts: no Go engine is loaded and the session comes from LoginPrefs.
        com.pellazo.android.vpn.VpnSystemState.loadedGoEngine = null
        // refreshToken is left as it is; only the in-memory state a new process would lack is
        // cleared.
        com.pellazo.android.portal.PortalApiClient.instance.accessToken = null
        // Building the activity from the alarm's intent acts out the relaunch that the alarm would
        // cause.
        val restarted = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, resume).setup().get()
        badge(restarted, "CONNECTED") // Turkey VLESS is a row of the second service, added after the first one's
        assertEquals("Turkey VLESS", text(restarted, R.id.selectedServerName))
    }

    @Test
    fun pickersChooseTheProtocolAndServerAndTheSearchCanFindNothing() {
        val activity = launch(loggedIn = true)
        select(activity, "Germany")
        // The protocol card opens the services sheet; picking the V2Ray row then opens the servers
        // sheet.
        activity.findViewById<View>(R.id.protocolSelectorCard).performClick()
        clickRow(sheet(R.id.servicesRecyclerView) as RecyclerView) { it.text.contains("V2Ray") }
        val servers = sheet(R.id.serversRecyclerView) as RecyclerView
        val search = sheet(R.id.serverSearchInput) as EditText
        // "zzz" matches no server, so the empty-list text must be shown.
        search.setText("zzz")
        assertEquals(View.VISIBLE, sheet(R.id.emptyServersText).visibility)
        search.setText("")
        // Clearing the search brings the rows back; clickRow lays the list out again before it
        // looks for them.
        clickRow(servers) { it.text.contains("Turkey VLESS") }
        assertEquals("Turkey VLESS", text(activity, R.id.selectedServerName))
    }

    @Test
    fun connectionDetailsShowTheExitAddressFromTheGeoIpLookup() {
        val activity = launch(loggedIn = true)
        connect(activity, "Germany")
        idle(1000)
        // performClick works whatever the view's visibility is.
        activity.binding.liveGeoIpContainer.performClick() // the design keeps the row off screen
        val exitIp = sheet(R.id.connDetailExitIp) as TextView
        // The lookup URL was set by launch to the panel's /geoip, and the app shows the exit
        // address that it returns.
        assertEquals("127.0.0.1", exitIp.text.toString())
        assertTrue((sheet(R.id.connDetailExitCountry) as TextView).text.contains("Germany"))
    }

    @Test
    fun aDroppedTunnelIsReconnected() {
        val activity = launch(loggedIn = true)
        connect(activity, "Germany")
        // The first provider is kept so the reconnect can be checked to make a different one.
        // Calling disconnect directly acts out a drop that the user did not ask for.
        val first = activity.activeProvider!!
        kotlinx.coroutines.runBlocking { first.disconnect() }
        until { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Reconnecting…" } }
        // The provider is compared by identity (!==), so the same object reaching Connected again
        // does not count.
        until { activity.activeProvider?.takeIf { it !== first && it.state.value == com.pellazo.android.vpn.ConnState.Connected } }
        badge(activity, "CONNECTED")
    }

    @Test
    fun locationChangesThroughThePanelAndASecondChangeWaitsForTheCooldown() {
        // Each launch starts a new panel process, so no cooldown is left over from an earlier
        // test.
        val activity = launch(loggedIn = true)
        select(activity, "Germany")
        activity.findViewById<View>(R.id.serverSelectorCard).performClick()
        clickRow(sheet(R.id.serversRecyclerView) as RecyclerView) { it.text.contains("Netherlands") }
        until { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("Location changed to") } }
        idle(500)
        activity.findViewById<View>(R.id.serverSelectorCard).performClick()
        // The second tap is checked at once with no wait, so the cooldown message must be shown as
        // soon as the tap is made.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("until the next location change"))
    }

    @Test
    fun settingsAreSaved() {
        val activity = launch()
        menu(activity, R.id.nav_settings)
        (sheet(R.id.switchAutoReconnect) as android.widget.CompoundButton).isChecked = false
        (sheet(R.id.rbDnsGoogle) as android.widget.RadioButton).isChecked = true
        // The switch and radio button are only changed in the sheet's views; nothing is written
        // until Save is pressed.
        sheet(R.id.btnSaveSettings).performClick()
        idle(300)
        val prefs = activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        assertFalse(prefs.getBoolean("auto_reconnect", true))
        assertEquals("google", prefs.getString("dns_mode", null))
    }

    @Test
    fun panelMessagesAreListedWithTheirUnreadCount() {
        val activity = launch(loggedIn = true)
        // The badge appears once the messages fetch after login finds unread items.
        until { activity.findViewById<View>(R.id.messagesBadge).takeIf { it.visibility == View.VISIBLE } }
        menu(activity, R.id.nav_messages)
        val list = sheet(R.id.messagesList) as ViewGroup
        // The two rows may be added after the sheet opens, so the count is waited for.
        until { list.childCount.takeIf { it == 2 } }
        assertEquals("Welcome", (list.getChildAt(0).findViewById<TextView>(R.id.messageTitle)).text.toString())
    }

    @Test
    fun renewOpensThePanelsWebPortal() {
        val activity = launch(loggedIn = true)
        activity.findViewById<View>(R.id.userSubscriptionBadge).performClick()
        // The renew sheet leads to the web-portal card, which starts an activity with a URI.
        sheet(R.id.btnRenewSubscription).performClick()
        sheet(R.id.cardRenewWebPortal).performClick()
        idle(300)
        assertNotNull(shadowOf(activity).nextStartedActivity?.data)
    }

    @Test
    fun logoutAfterConfirmingReturnsToTheGuestState() {
        val activity = launch(loggedIn = true)
        menu(activity, R.id.nav_logout)
        // Logout happens only after the confirmation dialog's positive button is pressed.
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        idle(1000)
        val prefs = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        assertEquals(null, prefs.getString("accessToken", null))
        // The token must be gone from both the stored session and the client in memory.
        assertEquals(null, com.pellazo.android.portal.PortalApiClient.instance.accessToken)
    }

    @Test
    fun supportLinkComesFromThePanelsBranding() {
        val activity = launch()
        // The support link is replaced only once the branding fetch arrives, so the menu is opened
        // only after it has.
        until { com.pellazo.android.portal.PanelLinks.links.value.support.takeIf { it.contains("pellazo_support") } }
        menu(activity, R.id.nav_support)
        assertTrue(shadowOf(activity).nextStartedActivity.data.toString().contains("pellazo_support"))
    }

    @Test
    fun anEndedSubscriptionNotifiesShowsItsSheetAndTakesTheEmergencyTopUp() {
        // This data file defines the "ended" user; login must use that user's password.
        val activity = launch(data = "src/test/resources/panel-ended.json")
        login(activity, "ended", "ended-pass")
        val notifications = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        // Exactly one notification is expected for the ended subscription.
        assertEquals(1, notifications.size)
        val topUp = until { sheet(R.id.btnEmergencyCharge).takeIf { it.visibility == View.VISIBLE } }
        topUp.performClick()
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        // The confirmed top-up is reported by a toast that names 1024 MB.
        until { ShadowToast.getTextOfLatestToast()?.takeIf { it.contains("1024 MB") } }
    }
}
