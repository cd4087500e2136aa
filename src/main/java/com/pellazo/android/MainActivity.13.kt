package com.pellazo.android

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.pellazo.android.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private var messagePopup: AlertDialog? = null

    private fun TextView.applyParsDesignStyle(typeface: Typeface?, size: Float, color: Int) {
        this.typeface = typeface
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(color)
        letterSpacing = 0f
        isAllCaps = false
    }

    private fun TextView.applyParsDesignStatus(status: String) = when (status) {
        "CONNECTING..." -> tr("در حال اتصال...", "Connecting...")
        "RECONNECTING..." -> tr("اتصال دوباره...", "Reconnecting...")
        "CONNECTED" -> tr("متصل", "Connected")
        "DISCONNECTED" -> tr("قطع", "Disconnected")
        "FAILED" -> tr("خطا", "Error")
        else -> status
    }

    private fun TextView.applyParsDesignConnectClick() {
        binding.connectButtonWrapper.performClick()
    }

    private fun TextView.applyParsDesignAddress(value: String): String = if (value.firstOrNull()?.isDigit() == true) "IP $value" else value

    private fun setupPanelLinks() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observePanelLinks()
            }
        }
    }

    private fun setupPanelMessages() {
        val m = com.pellazo.android.portal.PanelMessages

        // With panel_messages = false there's no message system at all: hide the
        // drawer item and the in-app entry points.
        if (!resources.getBoolean(R.bool.panel_messages)) {
            binding.navView.menu.findItem(R.id.nav_messages)?.isVisible = false
            binding.btnMessages.visibility = View.GONE
            binding.messagesBadge.visibility = View.GONE
            return
        }

        if (getPowerSwitch()) {
            binding.btnMessages.visibility = View.VISIBLE
            binding.btnMessages.setOnClickListener { showMessagesSheet() }
        }

        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    lifecycleScope.launch {
                        m.refresh(this@MainActivity)
                    }
                }
            },
        )
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                m.messages.collect { msgs ->
                    updateMessageBadges(msgs.count { !it.read })
                    showNextMessagePopup()
                }
            }
        }
    }

    fun updateMessageBadges(unread: Int) {
        val label = if (unread > 99) "99+" else unread.toString()
        binding.messagesBadge.text = label
        binding.messagesBadge.visibility = if (unread > 0) View.VISIBLE else View.GONE
        binding.navView.menu.findItem(R.id.nav_messages)?.actionView?.let { v ->
            (v as? TextView)?.run {
                text = label
                visibility = if (unread > 0) View.VISIBLE else View.GONE
            }
        }
    }

    // One at a time, only while RESUMED.
    fun showNextMessagePopup() {
        val m = com.pellazo.android.portal.PanelMessages
        if (messagePopup?.isShowing == true) return
        if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        if (binding.splashOverlay.visibility == View.VISIBLE || binding.onboardingOverlay.visibility == View.VISIBLE) return
        val msg = m.messages.value.find { it.isPopup && !it.read } ?: return

        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(msg.title)
            .setMessage(msg.body)
        val link = msg.linkUrl
        if (link != null) {
            builder.setPositiveButton(msg.linkLabel ?: tr("باز کردن", "Open")) { _, _ ->
                this.openBrowserUrl(link)
            }
            builder.setNegativeButton(tr("بستن", "Close"), null)
        } else {
            builder.setPositiveButton(tr("باشه", "OK"), null)
        }
        builder.setOnDismissListener {
            messagePopup = null
            showNextMessagePopup()
        }
        messagePopup = builder.show()
        m.markRead(applicationContext, msg.id)
    }

    private fun showMessagesSheet() {
        val m = com.pellazo.android.portal.PanelMessages
        val dialog = createCleanBottomSheet()
        val view = layoutInflater.inflate(R.layout.dialog_messages, null)
        dialog.setContentView(view)
        // Open at full height and skip the collapsed state, so the sheet doesn't
        // snap open at different heights depending on the content length.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        val list = view.findViewById<LinearLayout>(R.id.messagesList)
        val empty = view.findViewById<View>(R.id.messagesEmpty)

        val expanded = mutableSetOf<String>()
        val dots = mutableMapOf<String, View>()
        var rendered: List<com.pellazo.android.portal.PanelMessage>? = null

        // Reactive, diffed: rebuild the rows only when the message LIST changes (a
        // refresh/sync); mark-as-read just flips the dot in place so a tap doesn't
        // rebuild rows that are already showing.
        val job = lifecycleScope.launch {
            m.messages.collect { msgs ->
                empty.visibility = if (msgs.isEmpty()) View.VISIBLE else View.GONE
                val snapshot = msgs.map { it.copy(read = false) }
                if (snapshot != rendered) {
                    rendered = snapshot
                    list.removeAllViews()
                    dots.clear()
                    for (msg in msgs) {
                        val row = layoutInflater.inflate(R.layout.item_panel_message, list, false)
                        val body = row.findViewById<TextView>(R.id.messageBody)
                        row.findViewById<TextView>(R.id.messageTitle).text = msg.title
                        body.text = msg.body
                        // Collapsed to 2 lines by default; tap to expand the body in place.
                        body.maxLines = if (expanded.contains(msg.id)) Int.MAX_VALUE else 2
                        row.setOnClickListener {
                            if (!expanded.add(msg.id)) expanded.remove(msg.id)
                            body.maxLines = if (expanded.contains(msg.id)) Int.MAX_VALUE else 2
                            m.markRead(applicationContext, msg.id)
                        }
                        val btn = row.findViewById<Button>(R.id.messageLink)
                        val link = msg.linkUrl
                        btn.visibility = if (link == null) View.GONE else View.VISIBLE
                        btn.text = msg.linkLabel ?: tr("باز کردن", "Open")
                        if (link != null) btn.setOnClickListener {
                            m.markRead(applicationContext, msg.id)
                            this@MainActivity.openBrowserUrl(link)
                        }
                        dots[msg.id] = row.findViewById(R.id.messageUnreadDot)
                        list.addView(row)
                    }
                }
                for (msg in msgs) dots[msg.id]?.visibility = if (msg.read) View.GONE else View.VISIBLE
            }
        }
        dialog.setOnDismissListener { job.cancel() }
        dialog.show()
    }

}
