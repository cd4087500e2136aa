/*
 * Builds and runs the settings bottom sheet for MainActivity. showSettingsBottomSheet inflates the
 * layout, loads each control's starting state from the private "AppSettings" preferences, wires
 * the listeners, and writes the choices back when the save button is pressed. Most values are
 * stored only on save. The split-tunnel mode is written early when the user leaves to manage apps,
 * the bypass list is written on every edit, and a language change is written at once and restarts
 * the activity. The DNS and language sections are collapsible groups handled by bindCollapsible
 * and refreshCollapsible, whose header shows the checked option and an arrow.
 */
package com.pellazo.android

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.switchmaterial.SwitchMaterial

class MainActivity : AppCompatActivity() {

    private fun showSettingsBottomSheet() {
        val bottomSheetDialog = createCleanBottomSheet()
        // The sheet opens fully and skips the collapsed state, so dragging it down hides it
        // instead of stopping at a peek height.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.behavior.skipCollapsed = true

        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
        bottomSheetDialog.setContentView(dialogView)

        val prefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)

        val switchKillSwitch = dialogView.findViewById<SwitchMaterial>(R.id.switchKillSwitch)
        val switchSplitTunnel = dialogView.findViewById<SwitchMaterial>(R.id.switchSplitTunnel)
        val splitConfigContainer = dialogView.findViewById<View>(R.id.splitTunnelConfigContainer)
        val rgSplitMode = dialogView.findViewById<RadioGroup>(R.id.splitModeRadioGroup)
        val rbSplitBypass = dialogView.findViewById<RadioButton>(R.id.rbSplitBypass)
        val rbSplitAllow = dialogView.findViewById<RadioButton>(R.id.rbSplitAllow)
        val btnManageSplitApps = dialogView.findViewById<View>(R.id.btnManageSplitApps)
        val tvSplitAppsCount = dialogView.findViewById<TextView>(R.id.tvSplitAppsCount)
        val dnsRadioGroup = dialogView.findViewById<RadioGroup>(R.id.dnsRadioGroup)
        val btnSaveSettings = dialogView.findViewById<Button>(R.id.btnSaveSettings)

        // Defaults apply only when a key is absent: split tunneling starts enabled, the split mode
        // is "bypass" and DNS is "cloudflare". killSwitchEnabled is also the baseline the save
        // handler compares against.
        val killSwitchEnabled = prefs.getBoolean("kill_switch_enabled", false)
        val splitTunnelEnabled = prefs.getBoolean("split_tunnel_enabled", true)
        val splitMode = prefs.getString("split_mode", "bypass") ?: "bypass"
        val splitApps = prefs.getStringSet("split_packages", emptySet()) ?: emptySet()
        val radioId = prefs.getString("dns_mode", "cloudflare") ?: "cloudflare"

        switchKillSwitch.isChecked = killSwitchEnabled
        dialogView.findViewById<SwitchMaterial>(R.id.switchIkev2StrongSwan).isChecked =
            prefs.getString("ikev2_engine", "strongswan") == "strongswan"
        dialogView.findViewById<SwitchMaterial>(R.id.switchAutoReconnect).isChecked =
            prefs.getBoolean("auto_reconnect", true)
        dialogView.findViewById<RadioGroup>(R.id.batteryRadioGroup).check(
            when (prefs.getString("battery_saver", "auto")) {
                "on" -> R.id.rbBatteryOn
                "off" -> R.id.rbBatteryOff
                else -> R.id.rbBatteryAuto
            },
        )
        switchSplitTunnel.isChecked = splitTunnelEnabled
        splitConfigContainer.visibility = if (splitTunnelEnabled) View.VISIBLE else View.GONE
        // Any stored mode other than "allow", including an unexpected string, selects bypass.
        if (splitMode == "allow") rbSplitAllow.isChecked = true else rbSplitBypass.isChecked = true
        updateSplitCountText(tvSplitAppsCount, splitApps.size)

        switchSplitTunnel.setOnCheckedChangeListener { _, checked ->
            splitConfigContainer.visibility = if (checked) View.VISIBLE else View.GONE
        }

        // Only the split mode is stored here, not the other controls. The sheet is rebuilt from
        // preferences when it reopens, so any other unsaved edits are dropped. apply() writes
        // asynchronously, but the in-memory preferences already hold the new value when the sheet
        // is reopened.
        fun commitMode(onApplied: () -> Unit) {
            val mode = if (rbSplitAllow.isChecked) "allow" else "bypass"
            prefs.edit().putString("split_mode", mode).apply()
            bottomSheetDialog.dismiss()
            onApplied()
        }

        fun onManageSplitApps() {
            commitMode {
                // The callback ignores its argument and opens a fresh settings sheet, so the app
                // count label is recomputed from the stored package set.
                showSplitTunnelAppsDialog { _ ->
                    this@MainActivity.showSettingsBottomSheet()
                }
            }
        }

        btnManageSplitApps.setOnClickListener { onManageSplitApps() }

        // The bypass-list field may be absent from the layout. When it is present, its text is
        // saved on every edit, independent of the save button, and a null Editable is stored as an
        // empty string.
        val etSplitBypass = dialogView.findViewById<EditText?>(R.id.etSplitBypassList)
        etSplitBypass?.let { field ->
            field.setText(prefs.getString("split_bypass_list", ""))
            field.doAfterTextChanged { seq ->
                prefs.edit().putString("split_bypass_list", seq?.toString() ?: "").apply()
            }
        }

        tvSplitAppsCount.setOnClickListener { onManageSplitApps() }

        // This runs before bindCollapsible attaches the group's listener, so the restoring check
        // does not collapse the group. Any stored value not listed, such as "system", checks the
        // system button.
        when (radioId) {
            "google" -> dialogView.findViewById<RadioButton?>(R.id.rbDnsGoogle)?.isChecked = true
            "adguard_adblock" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsAdguardAdblock)?.isChecked = true
            "adguard_home" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsAdguardHome)?.isChecked = true
            "shecan" -> dialogView.findViewById<RadioButton?>(R.id.rbDnsShecan)?.isChecked = true
            "cloudflare" ->
                dialogView.findViewById<RadioButton?>(R.id.rbDnsCloudflare)?.isChecked = true
            else -> dialogView.findViewById<RadioButton?>(R.id.rbDnsSystem)?.isChecked = true
        }

        val savedLang = prefs.getString("app_lang", "en") ?: "en"
        val langGroup = dialogView.findViewById<RadioGroup?>(R.id.languageRadioGroup)
        val rbFa = dialogView.findViewById<RadioButton?>(R.id.rbLangPersian)
        val rbEn = dialogView.findViewById<RadioButton?>(R.id.rbLangEnglish)
        // Any value other than "en" shows Persian. This is done before the listener below is
        // attached, so restoring the check does not trigger a restart.
        if (savedLang == "en") rbEn?.isChecked = true else rbFa?.isChecked = true

        val dnsSelector = dialogView.findViewById<TextView?>(R.id.dnsSelector)
        val languageSelector = dialogView.findViewById<TextView?>(R.id.languageSelector)

        bindCollapsible(dnsSelector, dnsRadioGroup)
        bindCollapsible(languageSelector, langGroup)

        // This replaces the collapse-on-selection listener that bindCollapsible just put on the
        // language group. Choosing the language already saved does nothing. Choosing the other one
        // stores it with commit(), which is synchronous, so the value is persisted before the
        // activity restarts in a cleared task.
        langGroup?.setOnCheckedChangeListener { _, checkedId ->
            val lang = if (checkedId == R.id.rbLangEnglish) "en" else "fa"
            if (lang != savedLang) {
                prefs.edit().putString("app_lang", lang).commit()
                applyLanguage(lang); bottomSheetDialog.dismiss()
                val restart = Intent(this, MainActivity::class.java)
                restart.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(restart); finish()
            }
        }

        btnSaveSettings.setOnClickListener {
            // Anything but an explicitly checked English button, including a missing button, is
            // saved as "fa".
            val selectedLang =
                if (dialogView.findViewById<RadioButton?>(R.id.rbLangEnglish)?.isChecked == true) "en" else "fa"
            val langChanged = selectedLang != savedLang

            // With nothing checked, checkedRadioButtonId is -1 and falls to "system", which
            // matches how loading maps unknown values.
            val dnsMode = when (dnsRadioGroup.checkedRadioButtonId) {
                R.id.rbDnsCloudflare -> "cloudflare"
                R.id.rbDnsGoogle -> "google"
                R.id.rbDnsAdguardAdblock -> "adguard_adblock"
                R.id.rbDnsAdguardHome -> "adguard_home"
                R.id.rbDnsShecan -> "shecan"
                else -> "system"
            }

            val newSplitMode = if (rbSplitAllow.isChecked) "allow" else "bypass"
            // The guide appears only on an off-to-on change relative to the value read when the
            // sheet opened. Saving again with the switch already on shows nothing.
            if (switchKillSwitch.isChecked && !killSwitchEnabled) showKillSwitchGuide()

            // All settings go in one synchronous commit, so they are stored before a possible
            // restart below. split_mode is written again here even if commitMode already wrote it.
            prefs.edit()
                .putBoolean("kill_switch_enabled", switchKillSwitch.isChecked)
                .putString(
                    "ikev2_engine",
                    if (dialogView.findViewById<SwitchMaterial>(R.id.switchIkev2StrongSwan).isChecked) {
                        "strongswan"
                    } else {
                        "system"
                    },
                )
                .putBoolean(
                    "auto_reconnect",
                    dialogView.findViewById<SwitchMaterial>(R.id.switchAutoReconnect).isChecked,
                )
                .putString(
                    "battery_saver",
                    when (dialogView.findViewById<RadioGroup>(R.id.batteryRadioGroup).checkedRadioButtonId) {
                        R.id.rbBatteryOn -> "on"
                        R.id.rbBatteryOff -> "off"
                        else -> "auto"
                    },
                )
                .putBoolean("split_tunnel_enabled", switchSplitTunnel.isChecked)
                .putString("split_mode", newSplitMode)
                .putString("app_lang", selectedLang)
                .putString("dns_mode", dnsMode)
                .commit()

            // A language change restarts the activity instead of showing the toast. The return
            // skips both the toast and the dismiss below.
            if (langChanged) {
                applyLanguage(selectedLang)
                bottomSheetDialog.dismiss()
                val restart = Intent(this, MainActivity::class.java)
                restart.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(restart)
                finish()
                return@setOnClickListener
            }
            Toast.makeText(this, getString(R.string.settings_saved_toast), Toast.LENGTH_SHORT).show()
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    private fun updateSplitCountText(textView: TextView, count: Int) {
        // The count is the size of the stored package set, so three saved packages put 3 into the
        // format's placeholder.
        textView.text = getString(R.string.split_manage_apps_format, count)
    }

    /** Shows the current RadioButton text + a ▾/▴ arrow indicator. */
    private fun refreshCollapsible(group: RadioGroup, header: TextView) {
        // When nothing is checked the id is -1, which matches no view, so current is null and the
        // label part stays blank.
        val current = group.findViewById<RadioButton?>(group.checkedRadioButtonId)
        val arrow = if (group.visibility == View.VISIBLE) "▴" else "▾"
        // With nothing selected and the group hidden, the header shows three spaces followed by ▾.
        header.text = "${current?.text ?: ""}   $arrow"
    }

    /** Wires a collapsible section header so that tapping it toggles the RadioGroup. */
    private fun bindCollapsible(header: TextView?, group: RadioGroup?) {
        // Either view may be missing from the layout. In that case the section keeps its layout
        // state and gets no toggle.
        if (header == null || group == null) return
        header.setOnClickListener {
            group.visibility = if (group.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            refreshCollapsible(group, header)
        }
        // Collapse on selection
        group.setOnCheckedChangeListener { _, _ ->
            group.visibility = View.GONE
            refreshCollapsible(group, header)
        }
        // Sets the header text once at bind time, using the group's visibility as it comes from
        // the layout.
        refreshCollapsible(group, header)
    }
}
