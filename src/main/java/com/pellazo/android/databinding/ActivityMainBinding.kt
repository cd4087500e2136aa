/*
 * Inflates activity_main once and looks up each view the home screen uses by its id, keeping it as
 * a typed property. Every lookup runs in a property initialiser while the object is built, so a
 * missing id or a view of another class fails inside inflate instead of at first use. The private
 * constructor leaves inflate as the only way to get an instance.
 */
package com.pellazo.android.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.navigation.NavigationView
import com.pellazo.android.R
import com.pellazo.android.ui.GlobeView
import com.pellazo.android.ui.PowerSwitchView
import com.pellazo.android.ui.TrafficGraphView
import com.pellazo.android.ui.WorldMapView

/** View binding of res/layout/activity_main.xml, written by hand (no view-binding generator runs without AGP). */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    /**
     * The same object as root, under the drawer's own name.
     */
    val drawerLayout: DrawerLayout = root
    /**
     * A null from findViewById assigned to this non-null property throws a NullPointerException,
     * and a view of another class throws a ClassCastException, both while the binding is built.
     */
    val activeStatsContainer: LinearLayout = root.findViewById(R.id.activeStatsContainer)
    val appTitle: TextView = root.findViewById(R.id.appTitle)
    val bottomCardsContainer: LinearLayout = root.findViewById(R.id.bottomCardsContainer)
    val btnMessages: FrameLayout = root.findViewById(R.id.btnMessages)
    val btnRefreshGeoIp: ImageView = root.findViewById(R.id.btnRefreshGeoIp)
    val connectButtonWrapper: FrameLayout = root.findViewById(R.id.connectButtonWrapper)
    val connectionStateBadge: TextView = root.findViewById(R.id.connectionStateBadge)
    val connectionStatusDot: View = root.findViewById(R.id.connectionStatusDot)
    val downloadLabel: TextView = root.findViewById(R.id.downloadLabel)
    val globe: GlobeView = root.findViewById(R.id.globe)
    val headerLogo: ImageView = root.findViewById(R.id.headerLogo)
    val homeDetailsPanel: LinearLayout = root.findViewById(R.id.homeDetailsPanel)
    val homeDetailsToggle: TextView = root.findViewById(R.id.homeDetailsToggle)
    val homeTrafficGraph: TrafficGraphView = root.findViewById(R.id.homeTrafficGraph)
    val liveGeoFlagImg: ImageView = root.findViewById(R.id.liveGeoFlagImg)
    val liveGeoFlagText: TextView = root.findViewById(R.id.liveGeoFlagText)
    val liveGeoIpContainer: LinearLayout = root.findViewById(R.id.liveGeoIpContainer)
    val liveGeoIpText: TextView = root.findViewById(R.id.liveGeoIpText)
    val liveGeoLocationText: TextView = root.findViewById(R.id.liveGeoLocationText)
    val menuIcon: ImageView = root.findViewById(R.id.menuIcon)
    val messagesBadge: TextView = root.findViewById(R.id.messagesBadge)
    val navView: NavigationView = root.findViewById(R.id.navView)
    /**
     * The three onboarding dots are separate properties, each with its own id.
     */
    val onbDot1: View = root.findViewById(R.id.onbDot1)
    val onbDot2: View = root.findViewById(R.id.onbDot2)
    val onbDot3: View = root.findViewById(R.id.onbDot3)
    val onbIcon: ImageView = root.findViewById(R.id.onbIcon)
    /**
     * A Button is a TextView, so this fits wherever a TextView is expected.
     */
    val onbNext: Button = root.findViewById(R.id.onbNext)
    val onbSkip: TextView = root.findViewById(R.id.onbSkip)
    val onbText: TextView = root.findViewById(R.id.onbText)
    val onbTitle: TextView = root.findViewById(R.id.onbTitle)
    val onboardingOverlay: LinearLayout = root.findViewById(R.id.onboardingOverlay)
    /**
     * The halo wrapper, the round button's icon and the switch are all looked up on every inflate,
     * so the layout must contain each of them whichever power control is shown.
     */
    val powerButtonHaloWrapper: FrameLayout = root.findViewById(R.id.powerButtonHaloWrapper)
    val powerIcon: ImageView = root.findViewById(R.id.powerIcon)
    val powerSwitch: PowerSwitchView = root.findViewById(R.id.powerSwitch)
    val protoArrowFrame: FrameLayout = root.findViewById(R.id.protoArrowFrame)
    val protoIconFrame: FrameLayout = root.findViewById(R.id.protoIconFrame)
    val protocolSelectorCard: MaterialCardView = root.findViewById(R.id.protocolSelectorCard)
    val protocolSpinner: Spinner = root.findViewById(R.id.protocolSpinner)
    val selectedProtocolIcon: ImageView = root.findViewById(R.id.selectedProtocolIcon)
    val selectedProtocolName: TextView = root.findViewById(R.id.selectedProtocolName)
    val selectedServerFlagImg: ImageView = root.findViewById(R.id.selectedServerFlagImg)
    val selectedServerFlagText: TextView = root.findViewById(R.id.selectedServerFlagText)
    val selectedServerName: TextView = root.findViewById(R.id.selectedServerName)
    val serverArrowFrame: FrameLayout = root.findViewById(R.id.serverArrowFrame)
    val serverCardLabel: TextView = root.findViewById(R.id.serverCardLabel)
    val serverFlagFrame: FrameLayout = root.findViewById(R.id.serverFlagFrame)
    val serverSelectorCard: MaterialCardView = root.findViewById(R.id.serverSelectorCard)
    val sessionDurationText: TextView = root.findViewById(R.id.sessionDurationText)
    val sessionTotalTrafficText: TextView = root.findViewById(R.id.sessionTotalTrafficText)
    val splashLogo: ImageView = root.findViewById(R.id.splashLogo)
    val splashOverlay: FrameLayout = root.findViewById(R.id.splashOverlay)
    val splashRing: ImageView = root.findViewById(R.id.splashRing)
    val statusBadgeRow: LinearLayout = root.findViewById(R.id.statusBadgeRow)
    val subscriptionStatusDot: View = root.findViewById(R.id.subscriptionStatusDot)
    val subscriptionStatusText: TextView = root.findViewById(R.id.subscriptionStatusText)
    val trafficStatsContainer: LinearLayout = root.findViewById(R.id.trafficStatsContainer)
    val uploadLabel: TextView = root.findViewById(R.id.uploadLabel)
    val userSubscriptionBadge: LinearLayout = root.findViewById(R.id.userSubscriptionBadge)
    val worldMap: WorldMapView = root.findViewById(R.id.worldMap)

    companion object {
        // The cast requires the layout's root element to be a DrawerLayout. With no parent given,
        // the root's own layout_ attributes are not applied by this inflate.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}
