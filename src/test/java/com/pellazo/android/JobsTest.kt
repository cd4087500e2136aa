package com.pellazo.android

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as CompatAlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.pellazo.android.AppRun.idle
import com.pellazo.android.AppRun.launch
import com.pellazo.android.AppRun.login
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
    private fun menu(activity: MainActivity, id: Int) {
        val nav = activity.findViewById<NavigationView>(R.id.navView)
        shadowOf(nav).let { } // the drawer's listener is the one setupSidebar set
        nav.menu.performIdentifierAction(id, 0)
        idle(300)
    }

    private fun sheet(id: Int) = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id) }

    private fun clickRow(list: RecyclerView, match: (TextView) -> Boolean) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 2000)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first(match).performClick()
        idle(500)
    }

    @Test
    fun startShowsTheOnboardingOnceThenTheHome() {
        val activity = launch(firstRun = true)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashOverlay).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
        activity.findViewById<View>(R.id.onbSkip).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.onboardingOverlay).visibility)
        assertTrue(activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("onboarding_done", false))
        assertEquals("DISCONNECTED", text(activity, R.id.connectionStateBadge))
    }

    @Test
    fun panelLoginRefusesAWrongPasswordAndKeepsTheSessionOfARightOne() {
        val activity = launch()
        login(activity, "demo", "wrong")
        val error = AppRun.latestDialog().findViewById<TextView>(R.id.loginSheetErrorText)
        assertEquals("Wrong username or password", error.text.toString())
        AppRun.latestDialog().dismiss()
        login(activity, "demo", "demo-pass")
        val prefs = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        assertEquals("demo", prefs.getString("username", null))
        assertTrue(prefs.getString("accessToken", null)!!.isNotEmpty())
    }

    @Test
    fun dashboardListsTheServicesAndTheSubscriptionSheetShowsTheAccount() {
        val activity = launch(loggedIn = true)
        val spinner = activity.findViewById<android.widget.Spinner>(R.id.protocolSpinner)
        until { spinner.adapter?.count?.takeIf { it >= 4 } }
        activity.findViewById<View>(R.id.userSubscriptionBadge).performClick()
        val username = sheet(R.id.subDetailUsername) as TextView
        assertEquals("demo", username.text.toString())
        val days = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.subDetailRemainingDays).text.toString()
        assertEquals("2 days", days)
    }

    @Test
    fun customConfigIsDetectedSavedAndAnEmptyPasteIsRefused() {
        val activity = launch()
        menu(activity, R.id.nav_add_config)
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ConfigManager(activity).getCustomConfigs().isEmpty())
        menu(activity, R.id.nav_add_config)
        findEdit(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText("client\ndev tun\nremote vpn.example.test 1194\n#Office")
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        val saved = ConfigManager(activity).getCustomConfigs().single()
        assertEquals("openvpn", saved.protocol)
        assertEquals("Office", saved.name)
    }

    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun logsAreCopiedAndCleared() {
        val activity = launch()
        com.pellazo.android.vpn.VpnLogManager.log("Test", "a line to copy")
        menu(activity, R.id.nav_logs)
        AppRun.press(DialogInterface.BUTTON_POSITIVE)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("a line to copy"))
        menu(activity, R.id.nav_logs)
        AppRun.press(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(com.pellazo.android.vpn.VpnLogManager.getAllLogsText().contains("a line to copy"))
    }
}
