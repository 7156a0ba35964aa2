/*
 * Drives the settings screen, the translation-language picker and the more-apps list through the
 * app host, each test starting from a first run. Preferences are read through a PreferencesHelper
 * on the same application, so the tests check both the shown widgets and the stored values they
 * change.
 */
package com.privivik.japanese.activity

import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Settings, the translation language, more apps. */
@RunWith(AppHostRunner::class)
class SettingsJobsTest {
    private val host by lazy { AppHost() }
    /**
     * Lazy, and made from host.app, so its first use also creates the host.
     */
    private val prefs by lazy { PreferencesHelper(host.app) }

    @Test
    fun settingsSwitchFuriganaAndWordReminders() {
        host.firstRun()
        host.drawer(R.string.title_customize)
        assertTrue(host.runUntil { host.current is SettingsActivity })
        val furigana = host.current.findViewById<CheckBox>(R.id.cbFurigana)
        assertEquals(prefs.isShowFurigana, furigana.isChecked)
        // Read before tapping, because the test only expects the switch to flip the stored value,
        // whichever way it stood.
        val remind = prefs.isRemind
        host.tap(R.id.cbFurigana)
        host.tap(R.id.switchRemind)
        assertEquals(!prefs.isShowFurigana, furigana.isChecked)
        assertEquals(!remind, prefs.isRemind)
    }

    @Test
    fun aPickedTranslationLanguageComesFirstAmongTheRecentOnesAndOthersAreStillFound() {
        host.firstRun()
        host.tap(R.id.action_translate)
        host.tap(R.id.tvDes)
        assertTrue(host.runUntil { host.current is LanguageActivity })
        // Collects the language names of the rows now laid out, in order; being a lambda, each
        // call reads the list afresh.
        val rows = { host.current.findViewById<RecyclerView>(R.id.rv_language).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.text_language).text.toString() } } }
        host.tap(R.id.action_search)
        host.type(androidx.appcompat.R.id.search_src_text, "Vietnamese")
        assertTrue(host.runUntil { rows() == listOf("Vietnamese") })
        host.tap(R.id.text_language)
        // The pick is stored as a position, which LanguageHelper maps to the code "vi".
        assertEquals("vi", LanguageHelper.getLanguageCode(prefs.positionTranslateTo))
        assertTrue(host.runUntil { host.current is MainActivity })
        host.tap(R.id.tvDes)
        // Checking isFinishing keeps the picker that closed after the previous pick from being
        // taken for the new one.
        assertTrue(host.runUntil { host.current is LanguageActivity && !host.current.isFinishing })
        // The language just picked heads the list as the most recent one.
        assertEquals("Vietnamese", rows().first())
        host.tap(R.id.action_search)
        host.type(androidx.appcompat.R.id.search_src_text, "Afrikaans")
        assertTrue(host.report(), host.runUntil { rows() == listOf("Afrikaans") })
    }

    @Test
    fun moreAppsListsTheAppsOfferedAndOpensOneInTheStore() {
        host.firstRun()
        host.drawer(R.string.more_app)
        assertTrue(host.report(), host.runUntil { host.current is MoreAppActivity && host.texts().containsAll(listOf("Kanji Practice", "Japanese Listening")) })
        host.tap(text = "Kanji Practice")
        assertTrue(host.runUntil { host.opened.isNotEmpty() })
        // Tapping an app records an intent to its market: store link instead of opening a screen
        // of this app.
        assertEquals("market://details?id=com.example.kanji", host.opened.last().dataString)
    }
}
