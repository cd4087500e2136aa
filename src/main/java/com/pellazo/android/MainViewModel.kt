package com.pellazo.android

import android.app.Activity

/** The home screen's actions, each handed to the activity's handler for it. */
class MainViewModel(
    val onMainActionClicked: () -> Unit,
    val onDonateClicked: () -> Unit,
    val onDashboardLocationClicked: () -> Unit,
)

/** Whether the home screen's power control is the switch (true) or the round button, as the build's bool sets it. */
fun powerSwitchDelegate(activity: Activity): Boolean = activity.resources.getBoolean(R.bool.home_power_switch)
