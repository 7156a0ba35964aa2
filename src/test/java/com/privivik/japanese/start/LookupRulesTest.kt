/*
 * Drives the app end to end through an AppHost and checks the rules behind lookups: video tickets,
 * the daily refill of allowances, machine translation of text that is no dictionary word, offline
 * speech, and when the grammar list appears. All tests but the allowance one start the app through
 * firstRun, either directly or through search. They act by tapping and typing on the current
 * screen and wait with runUntil until a condition holds. When a condition never holds, see fails
 * with the host's report.
 */
package com.privivik.japanese.start

import android.content.Intent
import android.net.ConnectivityManager
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.activity.video.VideoActivity
import com.privivik.japanese.utils.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale

/** The rules that the search, lookup and translation jobs rest on, each from the launcher. */
@RunWith(AppHostRunner::class)
class LookupRulesTest {
    /**
     * Lazy, so the host is built only when a test first touches it. JUnit makes a new test
     * instance for each test method, so each test gets its own host.
     */
    private val host by lazy { AppHost() }

    /**
     * Waits until shown holds. If runUntil gives up, it fails with host.report(), so the failure
     * message shows what the app held instead of a bare assertion error.
     */
    private fun see(shown: () -> Boolean) {
        if (!host.runUntil(shown)) fail(host.report())
    }

    @Test
    fun songTicketsAreSpentOnWatchingGivenBackForAMissingVideoAndRunOut() {
        host.search("日本", tab = "Videos")
        see { host.current is LookupActivity && "日本の歌" in host.texts() }
        // Taps the video, checks the ticket count offered before spending, and confirms. Callers
        // pass the count they expect, so calling watch(2) and then watch(1) proves that one watch
        // spends one ticket.
        fun watch(tickets: Int) {
            host.tap(text = "日本の歌")
            see { "You have $tickets tickets. Use one to watch this video?" in host.texts() }
            host.tap(R.id.btn_watch)
            see { host.current is VideoActivity }
        }
        watch(2)
        // the player's page reports that YouTube has no such video: the ticket comes back
        host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        host.runUntil { true }
        (host.page("YouTubePlayerBridge") as YouTubePlayerBridge).apply { sendYouTubeIFrameAPIReady(); sendReady(); sendError("100") }
        host.back()
        // cancelling spends none
        host.tap(text = "日本の歌")
        // Still 2 after the failed watch, so the ticket spent on it was given back.
        see { "You have 2 tickets. Use one to watch this video?" in host.texts() }
        host.tap(R.id.btn_cancel)
        // Cancel spent nothing, so this watch still offers 2 tickets.
        watch(2)
        host.back()
        watch(1)
        host.back()
        // Cleared so that the final check sees only activities started after this point.
        host.started.clear()
        host.tap(text = "日本の歌")
        see { ShadowToast.getTextOfLatestToast() == "You have no tickets left" }
        // No activity was started: with zero tickets, the tap only shows a toast.
        assertTrue(host.started.isEmpty())
    }

    @Test
    fun aNewDayRefillsBothDailyAllowancesWhicheverIsReadFirst() {
        val prefs = PreferencesHelper(host.app)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        prefs.numTicket = 0
        prefs.numDetectImage = 0
        prefs.lastDayVisit = today
        // On the same day, reading gives back the stored zeros unchanged.
        assertEquals(0 to 0, prefs.numTicket to prefs.numDetectImage)
        // the last visit was another day, and the photo scan reads its allowance first
        prefs.lastDayVisit = today % 28 + 1
        assertEquals(3, prefs.numDetectImage)
        // The tickets are refilled to 2 too, even though numDetectImage was the value read first.
        assertEquals(2, prefs.numTicket)
    }

    @Test
    fun textThatIsNoDictionaryWordIsMachineTranslated() {
        host.search("学生は大きい")
        // The sentence is no dictionary entry, so the result is its translated gloss, and the kana
        // reading is checked next.
        see { host.current is LookupActivity && "student big, large" in host.texts() }
        assertTrue("がくせいはおおきい" in host.texts())
    }

    @Test
    fun offlineAWordIsSpokenByTheDeviceInJapanese() {
        // Registers Japanese as available with the shadow speech engine before the app asks for
        // it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE)
        host.search("学生")
        see { host.current is LookupActivity && host.shows("• Student") }
        // Goes offline only after the lookup has shown, so the speech that follows runs without a
        // network.
        host.offline()
        host.tap(R.id.btn_txt_to_speech)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The device engine speaks the looked-up word itself, not its meaning.
        see { shadowOf(tts).lastSpokenText == "学生" }
        assertEquals(Locale.JAPANESE, shadowOf(tts).currentLanguage)
    }

    @Test
    fun theGrammarListIsOfferedForLongerJapaneseTextAndListsThatOfTheLastText() {
        host.firstRun()
        host.tap(R.id.action_translate)
        host.type(R.id.etSrc, "学生です。")
        host.tap(R.id.btn_translate)
        see { "student" in host.html(R.id.webViewResult) }
        // A sentence this short translates but keeps the grammar button hidden.
        assertFalse(host.current.findViewById<android.view.View>(R.id.btn_grammar_analytics).isShown)
        host.tap(R.id.btn_close)
        // The longer sentence makes the button show, and its list holds one pattern.
        host.type(R.id.etSrc, "学生は日本語を書いてもいいです。")
        host.tap(R.id.btn_translate)
        see { "Japanese (language)" in host.html(R.id.webViewResult) }
        host.tap(R.id.btn_grammar_analytics)
        see { "Grammar list (1)" in host.texts() && host.shows("てもいい") }
        host.tap(text = "Close")
        host.tap(R.id.btn_close)
        // After a third sentence, the list must hold that sentence's pattern and not the one from
        // before.
        host.type(R.id.etSrc, "明日は早く起きなければならない。")
        host.tap(R.id.btn_translate)
        // Waits for this translation's result before tapping, so the list read afterwards belongs
        // to it.
        see { "明 日 早 起" in host.html(R.id.webViewResult) }
        host.tap(R.id.btn_grammar_analytics)
        see { "Grammar list (1)" in host.texts() && host.shows("なければならない") }
    }
}
