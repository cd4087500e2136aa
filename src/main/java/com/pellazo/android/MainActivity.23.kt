/*
 * Switches the home screen to its connected look and tears down a VPN session. renderConnectedUi
 * compacts the layout, shows the session stats and applies the connected colour and drawables to
 * the status dot, badge, timer and power button. disconnect stops auto-reconnect and any pending
 * connect job, then runs disconnectTask in a coroutine tied to the activity lifecycle.
 */
package com.pellazo.android

import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.vpn.VpnConnectionProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file shows part 23 of the MainActivity class. It covers the UI update applied when
// the connection is established and the disconnect routine that stops the session.
// Members used here but declared in other parts of the class:
//   fun timerColor(res: Int): Int
//   fun setPowerLook(bg: Int)
//   fun setHaloBg(res: Int)
//   private fun cancelAutoReconnect()
//   private fun layoutHomeTop()
//   fun setHomeCompact(compact: Boolean)
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Read by disconnect and passed to disconnectTask; may be null.
     */
    private var activeProvider: VpnConnectionProvider? = null
    private var connectJob: Job? = null

    private fun renderConnectedUi() {
        setHomeCompact(true)
        // Lay out the home top once the compact layout has been applied.
        binding.root.post { layoutHomeTop() }
        binding.activeStatsContainer.visibility = View.VISIBLE
        binding.connectionStatusDot.backgroundTintList = ColorStateList.valueOf(getColor(R.color.state_connected))
        binding.connectionStateBadge.setTextColor(getColor(R.color.state_connected))
        binding.connectionStateBadge.text = "CONNECTED"
        binding.sessionDurationText.setTextColor(timerColor(R.color.state_connected))
        binding.powerIcon.setColorFilter(getColor(R.color.power_icon))
        setPowerLook(R.drawable.bg_connect_button_connected)
        setHaloBg(R.drawable.bg_power_outer_ring_connected)
    }

    fun disconnect() {
        // Captured now because the coroutine body runs later, when activeProvider could hold a
        // different value.
        val provider = activeProvider
        cancelAutoReconnect()
        // Cancelling the pending connect first keeps it from finishing after teardown has begun.
        connectJob?.cancel()
        connectJob = null
        // lifecycleScope cancels this coroutine if the activity is destroyed.
        lifecycleScope.launch { disconnectTask(provider, this@MainActivity) }
    }

}
