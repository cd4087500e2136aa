package com.pellazo.android

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.pellazo.android.portal.PanelEndpoints
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.vpn.VpnSystemState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.TimeUnit

/** Runs the app as its start does, against the panel stand-in in stubs/panel, started afresh for each run and ended with the JVM. */
object AppRun {
    private var process: Process? = null
    lateinit var panel: String

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
    }

    /** A fresh panel stand-in for each run, so no test sees another's logins or location changes. */
    private fun startPanel(data: String) {
        process?.destroy()
        val started = ProcessBuilder("python3", "stubs/panel/panel.py", "--port", "0", "--data", data).redirectErrorStream(true).start()
        process = started
        val reader = started.inputStream.bufferedReader()
        panel = Regex("http://127\\.0\\.0\\.1:\\d+").find(reader.readLine())!!.value
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    /** Starts MainActivity pointed at the stand-in, with the first-run onboarding seen unless [firstRun]. */
    fun launch(loggedIn: Boolean = false, firstRun: Boolean = false, data: String = "stubs/panel/data.json"): MainActivity {
        // One process holds one app: drop the panel domains that an earlier test's app stored.
        PanelEndpoints::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        startPanel(data)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("panel_endpoints", Context.MODE_PRIVATE).edit().putString("last_good", panel).commit()
        app.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).edit().clear().commit() // an earlier run's session
        app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("geoip_url", "$panel/geoip")
            .putBoolean("onboarding_done", !firstRun).putBoolean("battery_asked", true).commit()
        ShadowVpnService.setPrepareResult(null) // the VPN permission was granted before
        VpnSystemState.loadedGoEngine = null
        PortalApiClient.instance.accessToken = null
        PortalApiClient.instance.refreshToken = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(2000)
        if (loggedIn) login(activity, "demo", "demo-pass")
        return activity
    }

    fun login(activity: MainActivity, user: String, password: String) {
        activity.findViewById<View>(R.id.userSubscriptionBadge).performClick()
        val sheet = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.loginSheetUsername) != null } }
        sheet.findViewById<TextView>(R.id.loginSheetUsername).text = user
        sheet.findViewById<TextView>(R.id.loginSheetPassword).text = password
        sheet.findViewById<View>(R.id.loginSheetSubmitBtn).performClick()
        // Every test's app is a new device: past the panel's device limit, sign the oldest one out as a user would.
        val picker = { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }?.listView }
        until { (!sheet.isShowing || sheet.findViewById<View>(R.id.loginSheetErrorText).visibility == View.VISIBLE || picker() != null).takeIf { it } }
        picker()?.let { list ->
            list.performItemClick(list, 0, 0)
            until { (!sheet.isShowing).takeIf { it } }
        }
        idle(1500)
    }

    /** Lets the main looper run [ms] of app time, a step at a time, so background answers land. */
    fun idle(ms: Long) {
        repeat((ms / 50).toInt()) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(5) }
    }

    /** Idles until [probe] gives a value (at most 10 s of real time). */
    fun <T : Any> until(probe: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            probe()?.let { return it }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        return probe() ?: throw AssertionError("condition not reached; dialog=${ShadowDialog.getLatestDialog()} " +
            com.pellazo.android.vpn.VpnLogManager.getAllLogsText().takeLast(600))
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Presses a button of the latest alert dialog; its click arrives through the main looper. */
    fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which).performClick()
        idle(300)
    }

    fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun menu(activity: MainActivity, id: Int) {
        val nav = activity.findViewById<NavigationView>(R.id.navView)
        nav.menu.performIdentifierAction(id, 0)
        idle(300)
    }

    /** The view [id] of the newest showing dialog that has it (a message popup may open over a sheet). */
    fun sheet(id: Int) = until { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }?.findViewById<View>(id) }

    /** Picks the spinner row named [name], as the server sheet does. */
    fun select(activity: MainActivity, name: String) {
        val spinner = activity.findViewById<android.widget.Spinner>(R.id.protocolSpinner)
        until { spinner.adapter?.count?.takeIf { it >= 4 } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString().contains(name) })
        idle(200)
        org.junit.Assert.assertTrue(text(activity, R.id.selectedServerName).contains(name))
    }

    fun badge(activity: MainActivity, want: String) = until { text(activity, R.id.connectionStateBadge).takeIf { it == want } }

    /** Taps the power button; a tap closer than 1.2 s to the last one is dropped, so that is waited out. */
    fun tapPower(activity: MainActivity) {
        idle(1300)
        activity.findViewById<View>(R.id.connectButtonWrapper).performClick()
    }

    fun connect(activity: MainActivity, name: String) {
        select(activity, name)
        tapPower(activity)
        badge(activity, "CONNECTED")
    }
}
