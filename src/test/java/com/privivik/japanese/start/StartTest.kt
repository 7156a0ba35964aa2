/*
 * Checks the app's start paths end to end: the first run up to the search tab, the detour through
 * the overlay settings, later launches, shared text, the language row, and the main screen's tabs,
 * drawer rows and back handling. Each test begins with firstRun. It then reads state from AppHost:
 * the current activity, the shown fragments, the activities started and the intents opened.
 */
package com.privivik.japanese.start

import android.content.Intent
import android.content.res.Resources
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.activity.ContributeActivity
import com.privivik.japanese.activity.MoreAppActivity
import com.privivik.japanese.activity.SettingsActivity
import com.privivik.japanese.activity.news.ListNewActivity
import com.privivik.japanese.activity.practice.PracticeHandwrittenActivity
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.activity.specialized.ListSpecializedActivity
import com.privivik.japanese.activity.word.FavoriteActivity
import com.privivik.japanese.activity.word.NoteBookActivity
import com.privivik.japanese.jlpttest.ui.ListJLPTTestActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The app's start jobs, each from the launcher activity with the first-run flow behind it. */
@RunWith(AppHostRunner::class)
class StartTest {
    private val host by lazy { AppHost() }

    @Test
    fun firstRunDownloadsTheDictionaryAndReachesTheSearchTab() {
        host.firstRun("English")
        val main = host.current as MainActivity
        assertEquals(R.id.action_search, main.findViewById<BottomNavigationView>(R.id.navigationMenu).selectedItemId)
        assertTrue("SearchFragment" in host.fragments())
        // A non-empty jaen.db shows that the downloaded dictionary was written to disk.
        assertTrue(host.app.getDatabasePath("jaen.db").length() > 0)
        // every screen on the way found its classes and resources
        val failures = ShadowLog.getLogs().filter { it.throwable is Error || it.throwable is Resources.NotFoundException }
        // Mapped to strings, so a failure prints each logged error with its tag and message.
        assertEquals(emptyList<String>(), failures.map { "${it.tag}: ${it.msg} ${it.throwable}" })
    }

    @Test
    fun theOverlaySettingsOpenedFromTheIntroLeadBackToTheMainScreen() {
        host.firstRun(allowOverlay = true)
        assertTrue(host.report(), host.current is MainActivity)
    }

    @Test
    fun laterStartGoesStraightToTheMainScreen() {
        host.firstRun()
        // Cleared so that only this second launch's activities are checked.
        host.started.clear()
        host.launch()
        // Checked right after launch, before any waiting: no fragment is shown.
        assertTrue(host.fragments().isEmpty())
        assertTrue(host.runUntil { host.current is MainActivity })
        // A later start goes from splash to main, with no other activity between them.
        assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), host.started.map { it.javaClass })
    }

    @Test
    fun sharedTextIsLookedUp() {
        host.firstRun()
        // A plain-text ACTION_SEND, the intent that another app's share sheet sends.
        host.open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本語"))
        val lookedUp = host.runUntil { host.current is LookupActivity && host.texts().any { "Japanese (language)" in it } }
        assertTrue(host.report(), lookedUp)
    }

    @Test
    fun drawerLanguageRowOpensTheLanguageChooser() {
        host.firstRun()
        host.drawer(R.string.your_language)
        // The language chooser opens as a fragment on SplashActivity.
        assertTrue(host.runUntil { host.current is SplashActivity && "ChooseLanguageFragment" in host.fragments() })
    }

    @Test
    fun mainScreenTabsDrawerRowsAndBack() {
        host.firstRun()
        val main = host.current as MainActivity
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // The last pair goes back to search, so the drawer checks start from the first page.
        val tabs = listOf(R.id.action_translate to "TranslateFragment", R.id.action_jlpt to "JLPTFragment",
            R.id.action_social to "SocialFragment", R.id.action_more to "MainMoreFragment", R.id.action_search to "SearchFragment")
        for ((tab, fragment) in tabs) {
            host.tap(tab)
            assertTrue(host.runUntil { fragment in host.fragments() })
            // The list gives the bottom-bar item for each pager page, so the page shown must be
            // the tapped tab's.
            assertEquals(listOf(R.id.action_search, R.id.action_translate, R.id.action_jlpt, R.id.action_social, R.id.action_more)[pager.currentItem], tab)
        }
        // each drawer row opens what its code names
        val rows = listOf(R.string.title_note to NoteBookActivity::class.java.name,
            R.string.title_specialized to ListSpecializedActivity::class.java.name,
            R.string.title_favorite to FavoriteActivity::class.java.name,
            R.string.new_contribute to ContributeActivity::class.java.name,
            R.string.title_news to ListNewActivity::class.java.name,
            R.string.jltp_test to ListJLPTTestActivity::class.java.name,
            R.string.title_practice_writing to PracticeHandwrittenActivity::class.java.name,
            R.string.title_customize to SettingsActivity::class.java.name,
            R.string.title_feedback to Intent.ACTION_CHOOSER, R.string.facebook to Intent.ACTION_VIEW,
            R.string.share to Intent.ACTION_CHOOSER, R.string.more_app to MoreAppActivity::class.java.name,
            R.string.look_up_online to Intent.ACTION_VIEW)
        for ((title, target) in rows) {
            val before = host.opened.size
            host.drawer(title)
            assertTrue(host.runUntil { host.opened.size > before })
            // opened[before] is the first intent that this row opened; it is compared by class
            // name, or by action when it names no component, as choosers and view intents do.
            assertEquals(target, host.opened[before].component?.className ?: host.opened[before].action)
            // Backs out only when the row's target replaced the main screen; chooser and view
            // intents leave main current.
            if (host.current !== main) host.back()
            assertTrue(host.runUntil { host.current === main })
        }
        // back on another tab goes to the search tab; there, the exit sheet needs an ad (none fills), so the first
        // back asks for another, which leaves the app
        host.tap(R.id.action_jlpt)
        host.back()
        // Back on another tab goes to page 0, the search tab, without leaving.
        assertEquals(0, pager.currentItem)
        host.back()
        assertEquals(main.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        host.back()
        // The second back on the search tab finishes the main screen.
        assertTrue(main.isFinishing)
    }
}
