package com.pellazo.android

import android.content.Context
import android.view.View
import com.pellazo.android.AppRun.badge
import com.pellazo.android.AppRun.connect
import com.pellazo.android.AppRun.launch
import com.pellazo.android.AppRun.login
import com.pellazo.android.AppRun.menu
import com.pellazo.android.AppRun.sheet
import com.pellazo.android.AppRun.tapPower
import com.pellazo.android.AppRun.text
import com.pellazo.android.AppRun.until
import com.pellazo.android.vpn.VpnLogManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules the jobs rest on, each driven through MainActivity against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun token(activity: MainActivity) = activity.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE).getString("accessToken", null)

    /**
     * An account whose services have all ended lists no server, so a tap on power connects nothing,
     * and the status shows the panel's reason. Each dashboard fetch that finds them ended is a check;
     * the third in a row logs out.
     */
    @Test
    fun anEndedServiceIsRefusedWithItsReasonAndThreeEndedChecksInARowLogOut() {
        for ((user, reason) in listOf("suspended" to "is suspended", "expired" to "has expired", "ended" to "data is used up")) {
            val activity = launch(data = "src/test/resources/panel-ended.json")
            login(activity, user, "$user-pass")
            tapPower(activity)
            until { ShadowToast.getTextOfLatestToast()?.takeIf { it == "Please select a server" } }
            assertNull(activity.activeProvider)
            assertTrue(text(activity, R.id.connectionStateBadge).endsWith(reason))
            if (user != "suspended") continue
            // The login's fetch was the first check; two resyncs from the subscription sheet follow.
            for (loggedOut in listOf(false, true)) {
                activity.findViewById<View>(R.id.userSubscriptionBadge).performClick()
                sheet(R.id.btnResyncServers).performClick()
                AppRun.idle(1500)
                assertEquals(loggedOut, token(activity) == null)
            }
        }
    }

    @Test
    fun autoReconnectStopsWhenItIsTurnedOffInTheSettings() {
        val activity = launch(loggedIn = true)
        menu(activity, R.id.nav_settings)
        (sheet(R.id.switchAutoReconnect) as android.widget.CompoundButton).isChecked = false
        sheet(R.id.btnSaveSettings).performClick()
        connect(activity, "Germany")
        val first = activity.activeProvider!!
        kotlinx.coroutines.runBlocking { first.disconnect() }
        badge(activity, "DISCONNECTED")
        AppRun.idle(4000)
        assertSame(first, activity.activeProvider)
        until { VpnLogManager.getAllLogsText().takeIf { it.contains("No auto reconnect: disabled in settings") } }
    }
}
