package com.pellazo.android

import android.content.Context
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The README's start command: opens the app the way the launcher does, under Robolectric, steps
 * past the splash and the first-run onboarding as a new user does and prints the home screen. The
 * setting "panel" (-Dpanel=http://127.0.0.1:PORT) points the app at the panel stand-in, and
 * "geoip" at its geo-IP lookup. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("panel")?.let {
            app.getSharedPreferences("panel_endpoints", Context.MODE_PRIVATE).edit().putString("last_good", it).commit()
        }
        System.getProperty("geoip")?.let {
            app.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).edit().putString("geoip_url", it).commit()
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launching ${intent.component!!.className}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        while (activity.findViewById<View>(R.id.onboardingOverlay).visibility == View.VISIBLE) {
            println("Onboarding: ${text(R.id.onbTitle)} — ${text(R.id.onbText)} [${text(R.id.onbNext)}]")
            activity.findViewById<View>(R.id.onbNext).performClick()
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("Home: status=${text(R.id.connectionStateBadge)}, protocol=${text(R.id.selectedProtocolName)}, " +
            "server=${text(R.id.selectedServerName)}, user=${text(R.id.subscriptionStatusText)}")
    }
}
