/*
 * Builds a bottom-sheet picker for choosing which launchable apps belong to a saved split-tunnel
 * package set, and applies the app language and night mode. The picker reads the saved selection
 * from private preferences and shows a progress bar. An IO coroutine then loads and tags the apps,
 * sorts them, and on the main thread passes the list, the views, the preferences and the callback
 * to updateSplitAppsDialog. applyLanguage and applyAppTheme each take a stored setting string and
 * change process-wide state.
 */
package com.pellazo.android

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.LocaleList
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.pellazo.android.vpn.AppItem
import com.pellazo.android.vpn.SplitAppsAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * onAppsUpdated is not invoked here; it is passed on to updateSplitAppsDialog together with
     * the dialog itself.
     */
    private fun showSplitTunnelAppsDialog(onAppsUpdated: (Int) -> Unit) {
        val bottomSheetDialog = createCleanBottomSheet()
        // Starting expanded with collapsed skipped means the sheet opens at full height, and
        // dragging it down hides it rather than stopping half-way.
        bottomSheetDialog.behavior.state = com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.behavior.setSkipCollapsed(true)
         val dialogView = layoutInflater.inflate(R.layout.dialog_split_tunnel_apps, null)
         bottomSheetDialog.setContentView(dialogView)

         val searchInput: EditText = dialogView.findViewById(R.id.splitSearchInput)
         // The search field is removed entirely when isTv() reports true.
         if (isTv()) {
             searchInput.visibility = View.GONE
         }

         val quickIranianButton: Button = dialogView.findViewById(R.id.btnQuickIranian)
         val selectAllButton: Button = dialogView.findViewById(R.id.btnSelectAll)
         val deselectAllButton: Button = dialogView.findViewById(R.id.btnClearAll)
         val progressBar: ProgressBar = dialogView.findViewById(R.id.splitAppsProgressBar)
         val recyclerView: RecyclerView = dialogView.findViewById(R.id.splitAppsRecyclerView)
         val saveButton: Button = dialogView.findViewById(R.id.btnSaveSplitApps)
         val countHeader: TextView = dialogView.findViewById(R.id.splitAppsCountHeader)
          
          val sharedPrefs = getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
         // The stored set is copied into a mutable set, so later edits never touch the instance
         // returned by preferences; a missing key yields an empty set.
         val currentPackages = sharedPrefs.getStringSet("split_packages", emptySet())?.toMutableSet() ?: mutableSetOf()
         
         var currentAdapter: SplitAppsAdapter? = null

         // Hide RecyclerView initially to show progress bar
         progressBar.visibility = View.VISIBLE
         recyclerView.visibility = View.GONE

         // Querying activities and loading labels and icons runs off the main thread; views are
         // only touched after the switch back to Main.
         lifecycleScope.launch(Dispatchers.IO) {
             val pm = packageManager
             val mainIntent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
             // Keywords that mark an app as Iranian when found in its package name or label
             val iranianKeywords = listOf(".ir", "snapp", "tap33", "bazaar", "digikala",
                 "divar", "rubika", "torob", "neshan", "balad", "shaparak", "bank", "mci", "irancell",
                 "rightel", "nobitex", "wallex", "splus", "eitaa", "bale", "gap", "asanpardakht", "sadad",
                 "tejarat", "mellat", "melli", "saderat", "sep", "parsian", "pasargad", "saman", "shahr",
                 "refah", "keshavarzi", "resalat", "maskan", "sina", "postbank", "gardeshgari", "karafarin")
              // The app's own package is skipped, and distinctBy keeps only the first entry per
              // package, since one app can expose several launcher activities.
              val untaggedApps = pm.queryIntentActivities(mainIntent, 0).mapNotNull { resolveInfo ->
                 val packageName = resolveInfo.activityInfo.packageName
                 if (packageName != this@MainActivity.packageName) {
                     val name = resolveInfo.loadLabel(pm).toString()
                     val icon = resolveInfo.loadIcon(pm)
                     val isSelected = currentPackages.contains(packageName)
                     // This is a plain substring test on the lowercased package name and label, so
                     // "com.example.gapp" is tagged because it contains "gap". Locale.ROOT keeps
                     // the lowercasing independent of the device language.
                     val isIranian = iranianKeywords.any { keyword ->
                         packageName.lowercase(Locale.ROOT).contains(keyword) ||
                             name.lowercase(Locale.ROOT).contains(keyword)
                     }
                     AppItem(name, packageName, icon, isSelected, isIranian)
                 } else null
             }.distinctBy { it.packageName }

             // Initial sorting: Selected first, then Iranian, then Alphabetical
              val apps = untaggedApps.sortedWith(
                 compareByDescending<AppItem> { it.isSelected }
                     .thenByDescending { it.isIranian }
                     .thenBy { it.packageName }
             )

              withContext(Dispatchers.Main) {
                  updateSplitAppsDialog(progressBar, recyclerView, currentAdapter, apps, countHeader,
                      searchInput, quickIranianButton, selectAllButton, deselectAllButton, saveButton,
                      sharedPrefs, onAppsUpdated, bottomSheetDialog)
              }
         }

         // The sheet is shown immediately while loading continues, so the progress bar is visible
         // until the list arrives.
         bottomSheetDialog.show()
    }

    private fun applyLanguage(langCode: String) {
        // A failure in the AppCompat locale call is only printed. The process default locale and
        // the resources configuration below are still updated.
        try {
            val appLocales = LocaleListCompat.forLanguageTags(langCode)
            AppCompatDelegate.setApplicationLocales(appLocales)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val locale = Locale(langCode)
        Locale.setDefault(locale)
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        // Setting the layout direction from the locale lets right-to-left languages mirror the
        // layout.
        config.setLayoutDirection(locale)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)
        @Suppress("DEPRECATION")
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    /**
     * Any value other than "light" or "system", including an empty or unknown string, selects dark
     * mode.
     */
    private fun applyAppTheme(theme: String) {
        when (theme) {
            "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            "system" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }
}
