/*
 * Runs the launch sequence: start shows the splash overlay, turns its ring once and fades its logo
 * in, then after SPLASH_MS hides the overlay and either calls the done action at once, when the
 * stored first-run flag is set, or shows the onboarding pages. While onboarding is shown, the page
 * index is the only state the next button reads. finish stores the flag, hides the onboarding and
 * calls the done action. The action is read when it runs, so setOnDone only has to be called
 * before then, or the empty default runs.
 */
package com.pellazo.android

import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * The splash and, on the first launch only, the three onboarding pages: next moves on, skip or
 * next on the last page ends them and stores the first-run flag.
 */
class IntroController(
    private val prefs: SharedPreferences,
    private val splashOverlay: View,
    private val splashRing: View,
    private val splashLogo: View,
    private val onboardingOverlay: View,
    private val onbIcon: ImageView,
    private val onbTitle: TextView,
    private val onbText: TextView,
    private val onbDots: List<View>,
    private val onbNext: TextView,
    private val onbSkip: View,
) {
    /**
     * Each pair is one page's title and text; the list's size also decides which page is last.
     */
    private val pages = listOf(
        tr("به برنامه خوش آمدید", "Welcome") to tr("با یک لمس وصل شوید.", "Connect with one tap."),
        tr("سرور و پروتکل", "Servers and protocols") to tr("سرور و پروتکل خود را انتخاب کنید.", "Pick your server and protocol."),
        tr("اشتراک شما", "Your subscription") to tr("روزها و حجم باقیمانده را ببینید.", "See the days and traffic you have left."),
    )
    private var page = 0
    private var onDone: () -> Unit = {}

    fun setOnDone(action: () -> Unit) { onDone = action }

    fun start() {
        splashOverlay.visibility = View.VISIBLE
        splashRing.animate().rotation(360f).setDuration(SPLASH_MS).start()
        splashLogo.alpha = 0f
        splashLogo.animate().alpha(1f).setDuration(SPLASH_MS / 2).start()
        // The delay equals the ring's rotation time, so the overlay goes away just as the ring
        // ends its single turn.
        splashOverlay.postDelayed({
            splashOverlay.visibility = View.GONE
            if (prefs.getBoolean(KEY_DONE, false)) onDone() else showOnboarding()
        }, SPLASH_MS)
    }

    private fun showOnboarding() {
        onboardingOverlay.visibility = View.VISIBLE
        onbIcon.setImageResource(R.drawable.login_logo)
        // With three pages, next on page 0 or 1 moves one page on; on page 2, which is size - 1,
        // it calls finish.
        onbNext.setOnClickListener { if (page < pages.size - 1) showPage(page + 1) else finish() }
        onbSkip.setOnClickListener { finish() }
        showPage(0)
    }

    private fun showPage(index: Int) {
        // page is set first because the next button's listener reads it to choose between moving
        // on and finishing.
        page = index
        onbTitle.text = pages[index].first
        onbText.text = pages[index].second
        // Dots are dimmed by position, so any dot past the last page index always stays at 0.3.
        onbDots.forEachIndexed { i, dot -> dot.alpha = if (i == index) 1f else 0.3f }
        onbNext.text = if (index == pages.size - 1) tr("شروع", "Start") else tr("بعدی", "Next")
    }

    private fun finish() {
        // apply writes in the background; once stored, the flag makes every later start skip
        // onboarding.
        prefs.edit().putBoolean(KEY_DONE, true).apply()
        onboardingOverlay.visibility = View.GONE
        onDone()
    }

    private companion object {
        /**
         * In 1200 ms the ring turns once, and the logo fades in over the first 600 ms.
         */
        const val SPLASH_MS = 1200L
        const val KEY_DONE = "onboarding_done"
    }
}
