/*
 * The activity code here drives the secondary screens around a VPN account: avatar state, links
 * out to a browser or Telegram, dialogs for extra volume, renewal, logs and logout, and the
 * emergency top-up flow. The top-up flow runs in a fixed order: bindEmergencyCharge loads offers
 * for the ids in endedServices, confirmEmergencyCharge asks the user, and claimEmergencyCharge
 * performs the claim and closes the detail sheet on success. Portal calls go through the shared
 * apiClient on Dispatchers.IO inside lifecycleScope, and the views are updated after withContext
 * returns. Every user-facing text passes a Persian and an English variant to tr.
 */
package com.pellazo.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pellazo.android.databinding.ActivityMainBinding
import com.pellazo.android.portal.PanelLinks
import com.pellazo.android.portal.PortalApiClient
import com.pellazo.android.ui.AvatarView
import com.pellazo.android.vpn.VpnLogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Must be initialised before syncAvatar runs, because syncAvatar reads the subscription status
     * dot through it.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * syncAvatar does nothing until this is set; navAvatar may stay null and is then skipped.
     */
    private var headerAvatar: AvatarView? = null
    private var navAvatar: AvatarView? = null

    /**
     * One client serves the token check in syncAvatar and both emergency top-up calls.
     */
    val apiClient = PortalApiClient.getInstance()

    // Ended services keyed by service id.
    val endedServices = mutableMapOf<String, String>()

    /**
     * Gives both avatars the same name and status colour, so they always show the same state.
     */
    private fun syncAvatar() {
        headerAvatar ?: return
        // A null or empty token counts as logged out, so a username left in LoginPrefs is ignored.
        val hasToken = !apiClient.getAccessToken().isNullOrEmpty()
        val username = if (hasToken) getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("username", null) else null
        // The status colour is the current tint of the status dot, and it is only read when a
        // username was found; otherwise null is passed.
        val statusColor = if (username != null) binding.subscriptionStatusDot.backgroundTintList?.defaultColor else null

        listOfNotNull(headerAvatar, navAvatar).forEach {
            it.setName(username)
            it.setStatus(statusColor)
        }
    }

    /**
     * Opens a URL in the browser, or shows a toast when the device
     * has no app that can handle the link.
     */
    private fun openBrowserUrl(url: String) {
        // Any exception, such as no activity matching the VIEW intent, ends in a toast instead of
        // a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(this, tr("امکان باز کردن مرورگر وجود ندارد", "Could not open the browser"), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openTelegram(usernameOrChannel: String) {
        val match = Regex("""^https?://(?:t\.me|telegram\.me)/([^/?#]+)""").find(usernameOrChannel)
        // An http link to any other host goes straight to the browser.
        if (match == null && usernameOrChannel.startsWith("http")) {
            openBrowserUrl(usernameOrChannel)
            return
        }
        // Without a match the whole input is used, so "@news" becomes "news".
        val clean = (match?.groupValues?.get(1) ?: usernameOrChannel).removePrefix("@")
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$clean"))
            startActivity(intent)
        } catch (e: Exception) {
            openBrowserUrl("https://t.me/$clean")
        }
    }

    /**
     * Resellers only get a contact note with OK; other users get the pack message, or a default
     * text, plus an optional route to renewal.
     */
    private fun showExtraVolumeInfo(fup: FairUse, reseller: Boolean) {
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(tr("خرید حجم اضافه", "Buy extra volume"))
        if (reseller) {
            builder.setMessage(
                tr("برای خرید حجم اضافه با نماینده خود تماس بگیرید.", "Contact your reseller to buy extra volume.")
            )
                .setPositiveButton(tr("باشه", "OK"), null)
        } else {
            builder.setMessage(
                fup.packMessage ?: tr("حجم اضافه را از پورتال یا ربات خرید کنید.", "Buy extra volume in the portal or the bot.")
            )
            // The resource flag decides whether the dialog can open the renewal sheet or only
            // offers OK.
            if (resources.getBoolean(R.bool.show_renew_button)) {
                builder.setPositiveButton(tr("پورتال / ربات", "Portal / bot")) { _, _ -> showRenewalOptionsDialog() }
                    .setNegativeButton(tr("بستن", "Close"), null)
            } else {
                builder.setPositiveButton(tr("باشه", "OK"), null)
            }
        }
        builder.show()
    }

    /**
     * Formats an emergency top-up size given in megabytes, using gigabytes
     * from 1024 MB upwards.
     */
    fun emergencySize(mb: Int): String = when {
        mb >= 1024 && mb % 1024 == 0 -> tr("${mb / 1024} گیگابایت", "${mb / 1024} GB")
        mb >= 1024 -> {
            val gb = mb / 1024.0
            tr(String.format(Locale.US, "%.1f گیگابایت", gb), String.format(Locale.US, "%.1f GB", gb))
        }
        else -> tr("$mb مگابایت", "$mb MB")
    }

    /**
     * Picks reseller wording or portal/support wording based on hide_contact_links; null or any
     * other reason yields null.
     */
    fun emergencyReasonNote(reason: String?): String? {
        val noContact = resources.getBoolean(R.bool.hide_contact_links)
        return when (reason) {
            "already_claimed" -> if (noContact) {
                tr("شارژ اضطراری این دوره استفاده شده است. برای ادامه، سرویس را از نماینده خود تمدید کنید.", "The emergency top-up was already used this period. Renew through your reseller to continue.")
            } else {
                tr("شارژ اضطراری این دوره استفاده شده است. برای ادامه، سرویس را از پرتال تمدید کنید.", "The emergency top-up was already used this period. Renew in the portal to continue.")
            }
            "suspended" -> if (noContact) {
                tr("سرویس معلق است؛ با نماینده خود تماس بگیرید.", "The service is suspended; contact your reseller.")
            } else {
                tr("سرویس معلق است؛ با پشتیبانی تماس بگیرید.", "The service is suspended; contact support.")
            }
            else -> null
        }
    }

    /** Binds the emergency top-up button and note of a service detail sheet
     *  for the ended services. */
    private fun bindEmergencyCharge(sheetView: View, sheet: BottomSheetDialog) {
        // Takes a copy of the ids, so changes to the map while the coroutine runs do not affect
        // the loop.
        val serviceIds = endedServices.keys.toList()
        if (serviceIds.isEmpty()) return
        val btn = sheetView.findViewById<Button>(R.id.btnEmergencyCharge)
        val note = sheetView.findViewById<TextView>(R.id.subDetailEmergencyNote)
        lifecycleScope.launch {
            // Tries services in map order; failed calls are skipped, and the first successful
            // response alone decides the button.
            for (serviceId in serviceIds) {
                val result = withContext(Dispatchers.IO) { apiClient.getEmergencyCharge(serviceId) }
                if (result !is ApiResult.Success) continue
                val ec: EmergencyCharge = result.data
                note.visibility = View.VISIBLE
                note.text = emergencyReasonNote(ec.reason)
                // When available, the button offers the small top-up and binds this serviceId and
                // its sizes for the confirmation dialog.
                if (ec.available) {
                    val sizeStr = emergencySize(ec.smallGb)
                    btn.text = tr("⚡ شارژ اضطراری $sizeStr (${ec.smallDays} روز)", "⚡ Emergency top-up $sizeStr (${ec.smallDays} days)")
                    btn.isEnabled = true
                    btn.setOnClickListener {
                        confirmEmergencyCharge(serviceId, ec.smallGb, ec.smallDays, sheet, btn)
                    }
                } else {
                    btn.text = tr("شارژ اضطراری استفاده شده", "Emergency top-up already used")
                    btn.isEnabled = false
                }
                // Leaves the coroutine so the hiding code below only runs when every call failed
                // or there were no successes.
                return@launch
            }
            // Nothing could be loaded — hide both elements rather than mislead.
            btn.visibility = View.GONE
            note.visibility = View.GONE
        }
    }

    /**
     * Only asks for confirmation; nothing is claimed unless the positive button calls
     * claimEmergencyCharge.
     */
    fun confirmEmergencyCharge(serviceId: String, mb: Int, days: Int, sheet: BottomSheetDialog, btn: Button) {
        val gbLabel = emergencySize(mb)
        MaterialAlertDialogBuilder(this)
            .setTitle(tr("شارژ اضطراری", "Emergency top-up"))
            .setMessage(
                tr("$gbLabel حجم و $days روز اعتبار به سرویس اضافه شود؟\nاین امکان فقط یک‌بار تا تمدید بعدی وجود دارد.", "Add $gbLabel and $days day(s) to the service?\nThis is available only once until the next renewal.")
            )
            .setPositiveButton(tr("فعال‌سازی", "Activate")) { _, _ -> claimEmergencyCharge(serviceId, sheet, btn) }
            .setNegativeButton(tr("انصراف", "Cancel"), null)
            .show()
    }

    private fun claimEmergencyCharge(serviceId: String, sheet: BottomSheetDialog, btn: Button) {
        // Kept so the label can be restored if the claim fails.
        val originalText = btn.text
        // Disabling the button before the request stops a second claim while the first is in
        // flight.
        btn.isEnabled = false
        btn.text = tr("در حال فعال‌سازی…", "Activating…")
        lifecycleScope.launch {
            when (val result = withContext(Dispatchers.IO) { apiClient.claimEmergencyCharge(serviceId) }) {
                is ApiResult.Success -> {
                    Toast.makeText(
                        this@MainActivity,
                        tr("✅ ${result.data.message} (${emergencySize(result.data.addedGb)})", "✅ ${result.data.message} (${emergencySize(result.data.addedGb)})"),
                        Toast.LENGTH_LONG
                    ).show()
                    // Closing the sheet on success avoids leaving a button bound to an offer that
                    // has now been used.
                    sheet.dismiss()
                }
                else -> {
                    // Any non-success result re-enables the button so the user can retry.
                    btn.text = originalText
                    btn.isEnabled = true
                    Toast.makeText(this@MainActivity, tr("خطا در فعال‌سازی. دوباره تلاش کنید.", "Activation failed. Try again."), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Offers Telegram bot and web portal renewal in a bottom sheet; each card closes the sheet
     * before leaving the app.
     */
    private fun showRenewalOptionsDialog() {
        val sheet = createCleanBottomSheet()
        val view: View = layoutInflater.inflate(R.layout.dialog_renew_options, null)
        sheet.setContentView(view)

        val cardBot: View = view.findViewById(R.id.cardRenewTelegramBot)
        val cardPortal: View = view.findViewById(R.id.cardRenewWebPortal)
        val botTarget = PanelLinks.renewLink()
        // Hide the Telegram option when no renewal link is configured.
        cardBot.visibility = if (botTarget.isBlank()) View.GONE else View.VISIBLE

        cardBot.setOnClickListener {
            sheet.dismiss()
            openTelegram(botTarget)
        }

        cardPortal.setOnClickListener {
            sheet.dismiss()
            openBrowserUrl("https://portal.example")
        }

        sheet.show()
    }

    private fun showLogsDialog() {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            setBackgroundColor(Color.parseColor("#0B0E14"))
        }
        val scroll = ScrollView(this)
        val logText = TextView(this).apply {
            // The text is a snapshot taken when the dialog opens and does not update while it is
            // shown.
            text = VpnLogManager.getAllLogsText().ifBlank { tr("هیچ لاگی ثبت نشده است.", "No logs yet.") }
            setTextColor(Color.parseColor("#00E5FF"))
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setPadding(16, 16, 16, 16)
        }
        scroll.addView(logText)
        // The scroll area has a fixed height of 600 pixels, and longer logs scroll inside it.
        container.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 600
        ))
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.nav_logs))
            .setView(container)
            .setPositiveButton(getString(R.string.copy_logs)) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Reads the logs again when copying, so lines added after the dialog opened are
                // included.
                cm.setPrimaryClip(ClipData.newPlainText("VPN Logs", VpnLogManager.getAllLogsText()))
                setStatus(getString(R.string.logs_copied))
            }
            .setNeutralButton(getString(R.string.clear_logs)) { _, _ ->
                VpnLogManager.clear()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Logout only runs after the user confirms; cancel does nothing.
     */
    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.logout_confirm_title))
            .setMessage(getString(R.string.logout_confirm_message))
            .setPositiveButton(getString(R.string.yes_logout)) { _, _ ->
                performLogout()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

}
