/*
 * Runs the app's search, lookup and translation jobs, each in a test that starts from the
 * launcher. Every test drives one AppHost through the runner's fresh start: it acts through the
 * host (type, tap, enter, back), then waits with see until the screen shows the expected result.
 * Where a job opens another app by intent (speech input, overlay permission), the test registers
 * the reply with host.answer before the step that sends that intent. Sentences drawn by furigana
 * views are checked through sentences(), which strips their readings.
 */
package com.privivik.japanese.start

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.speech.RecognizerIntent
import android.webkit.WebView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.SettingsActivity
import com.privivik.japanese.activity.chathead.ChatHeadService
import com.privivik.japanese.activity.chathead.QuickSearchActivity
import com.privivik.japanese.activity.search.AnalyticsSentenceActivity
import com.privivik.japanese.activity.search.DetailGrammarActivity
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.activity.video.VideoActivity
import com.privivik.japanese.activity.word.PlusActivity
import com.privivik.japanese.fragment.translate.TranslateFragment
import com.privivik.japanese.view.furiganaview.FuriganaView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource

/** The search, lookup and translation jobs, each from the launcher with the first run behind it. */
@RunWith(AppHostRunner::class)
class LookupJobsTest {
    /**
     * Built on first use, inside the running test. JUnit makes a new LookupJobsTest for each test
     * method, so every test gets its own host.
     */
    private val host by lazy { AppHost() }

    /** Runs the app until [shown] holds, else fails with what the screen shows. */
    private fun see(shown: () -> Boolean) {
        // runUntil returns false when the condition never held. The failure message adds the
        // furigana sentences to the host's report so that a missed sentence can be seen as well.
        if (!host.runUntil(shown)) fail(host.report() + "\nsentences: " + sentences())
    }

    /** The sentences that the shown furigana views draw, without their readings. */
    private fun sentences(): List<String> {
        // The regex replaces each brace group with the text before its first ';'. For example
        // "{私;わたし}は{学生;がくせい}です。" becomes "私は学生です。", and "{日}" becomes "日".
        return host.shownViews().filterIsInstance<FuriganaView>()
            .map { it.text.replace(Regex("\\{([^;}]*)[^}]*\\}"), "$1") }
    }

    @Test
    fun typedQueryGivesSuggestionsAndItsLookupOpensOnTheResultTabs() {
        host.firstRun()
        host.type(R.id.search_src_text, "nihon")
        // Typing the romaji "nihon" brings up suggestions that list the word together with its
        // meaning.
        see { "日本" in host.texts() && "Japan" in host.texts() }
        host.tap(text = "日本")
        see { host.current is LookupActivity && host.shows("• Japan") }
        // Once a lookup opens, the result screen shows all six tabs.
        assertTrue(host.texts().containsAll(listOf("Vocabulary", "Kanji", "Examples", "Grammar", "Japanese-Japanese", "Videos")))
    }

    @Test
    fun wordResultsShowMeaningAndExampleAndTheBaseFormOfAnInflectedForm() {
        host.search("にほん")
        see { host.current is LookupActivity && host.shows("• Japan") }
        // A query that is already in its base form shows no "is a form of" line.
        assertFalse(host.shows("is a form of"))
        host.type(R.id.search_src_text, "書きました")
        host.enter(R.id.search_src_text)
        // Entering a new query on the result screen replaces the result. For the inflected 書きました
        // it names the base form 書く and that word's meaning.
        see { "書きました is a form of 書く" in host.texts() && host.shows("• To write") }
        see { "手紙を書いています。" in sentences() && "I am writing a letter." in host.texts() }
    }

    @Test
    fun kanjiCardShowsMeaningReadingsAndStrokesAndAddsToANotebook() {
        host.search("日本", tab = "Kanji")
        see { host.current is LookupActivity && "sun " in host.texts() }
        // The card for the first kanji, 日, shows its readings "ひ, か" and "ニチ, ジツ", its stroke
        // count "4", and its meaning.
        assertTrue(host.report(), host.texts().containsAll(listOf("ひ, か", "ニチ, ジツ", "4")) && host.shows("sun, day"))
        host.tap(R.id.addWordBtn)
        see { host.current is PlusActivity && "Add 日 to a notebook" in host.texts() }
    }

    @Test
    fun aWordFindsTheExampleSentencesThatHoldIt() {
        host.search("学生", tab = "Sentence")
        see { host.current is LookupActivity && "I am a student." in host.texts() }
        see { "私は学生です。" in sentences() }
    }

    @Test
    fun grammarIsFilteredByLevelAndOpensInDetail() {
        host.search("te", tab = "Grammar")
        // The query "te" matches both grammar points before any filter is set.
        see { host.current is LookupActivity && host.texts().containsAll(listOf("ている", "てもいい")) }
        host.tap(R.id.filterLevelBtn)
        see { "Filter" in host.texts() }
        host.tap(text = "N5")
        host.tap(R.id.close_btn)
        // With N5 picked and the sheet closed, the level label changes and てもいい drops out of the
        // list, while ている stays and can be opened.
        see { "Level: N5" in host.texts() && "てもいい" !in host.texts() }
        host.tap(text = "ている")
        see { host.current is DetailGrammarActivity && "Expresses an action in progress." in host.texts() }
        assertTrue(host.texts().containsAll(listOf("Vて + いる", "be doing", "I am writing a letter.")))
    }

    @Test
    fun japaneseJapaneseTabOpensTheDictionaryPageOfTheWord() {
        host.search("日本", tab = "Ja-Ja")
        // A lambda rather than a value, so every check reads the WebView's last loaded URL again
        // while the page loads.
        val page = { shadowOf(host.current.findViewById<WebView>(R.id.adblock_wv)).lastLoadedUrl }
        see { host.current is LookupActivity && page() == "https://dictionary.goo.ne.jp/srch/all/%E6%97%A5%E6%9C%AC/m0u/" }
        assertTrue("Source: Goo Jisho" in host.texts())
    }

    @Test
    fun aSongWithTheWordCostsATicketAndPlaysWithItsLyricsWords() {
        host.search("日本", tab = "Videos")
        see { host.current is LookupActivity && "日本の歌" in host.texts() }
        host.tap(text = "日本の歌")
        // Watching a song costs a ticket, so the test confirms the ticket prompt before the player
        // opens.
        see { "You have 2 tickets. Use one to watch this video?" in host.texts() }
        host.tap(R.id.btn_watch)
        see { host.current is VideoActivity }
        // the player's page: Android hands the player its connectivity broadcast, then YouTube's script reports ready
        host.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The condition already holds, so this only lets the app run once more so that it can take
        // the broadcast before the ready callbacks below.
        host.runUntil { true }
        (host.page("YouTubePlayerBridge") as YouTubePlayerBridge).apply { sendYouTubeIFrameAPIReady(); sendReady() }
        see { host.texts().containsAll(listOf("日本", "日本語")) }
    }

    @Test
    fun backStepsThroughTheLookupsMadeOnTheResultScreen() {
        host.search("にほん")
        see { host.current is LookupActivity && host.shows("• Japan") }
        // Each query entered on the result screen replaces the Japan result, and back must bring
        // that result back, once for each of the two queries.
        for (query in listOf("がくせい", "書きました")) {
            host.type(R.id.search_src_text, query)
            host.enter(R.id.search_src_text)
            see { !host.shows("• Japan") }
            host.back()
            see { host.current is LookupActivity && host.shows("• Japan") }
        }
    }

    @Test
    fun eachWordOfTheSearchHistoryRowIsLookedUpAgain() {
        host.firstRun()
        for (query in listOf("日本", "学生")) {
            host.type(R.id.search_src_text, query)
            host.enter(R.id.search_src_text)
            see { host.current is LookupActivity }
            host.back()
            see { host.current is MainActivity }
        }
        // the next start's search tab offers both, newest first
        host.launch()
        // The cancel button appears only in the dialog that the second start shows.
        see { host.current is MainActivity && R.id.btnCancel in host.shownViews().map { it.id } }
        repeat(2) { host.tap(R.id.btnCancel) } // no feedback, as the second start asks for it
        // The history row lists the queries newest first, so 学生, searched last, comes before 日本.
        see { host.texts().any { it.startsWith("学生, 日本") } }
        host.tapLink("日本")
        see { host.current is LookupActivity && host.shows("• Japan") }
    }

    @Test
    fun kanjiPickedByItsRadicalIsLookedUp() {
        host.firstRun()
        host.tap(text = "Kanji")
        host.tap(R.id.btn_component)
        see { "RadicalBSDF" in host.fragments() && "8+" in host.texts() }
        // "4" picks radicals of four strokes from the grid, which makes 木 appear.
        host.tap(text = "4")
        see { "木" in host.texts() }
        host.tap(text = "日")
        // the kanji found, the radical picked and the radical in the grid
        see { host.texts().count { it == "日" } == 3 }
        host.tap(text = "日")
        host.tap(R.id.fab_search)
        see { host.current is LookupActivity && "sun " in host.texts() }
    }

    @Test
    fun aSpokenWordIsLookedUp() {
        // The recognizer's reply holds two candidates, and the lookup shows "Student", the meaning
        // of the first candidate, がくせい.
        host.answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH) {
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("がくせい", "学制"))
        }
        host.firstRun()
        host.tap(R.id.btn_micro)
        see { host.current is LookupActivity && host.shows("• Student") }
        // host.opened records the intents that the app sent. The last speech request must have
        // asked for Japanese as spoken in Japan.
        assertEquals("ja-JP", host.opened.last { it.action == RecognizerIntent.ACTION_RECOGNIZE_SPEECH }.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    }

    @Test
    fun historySheetListsAnEarlierSearchAndPutsItInTheTranslateBox() {
        host.search("日本", tab = "Kanji")
        see { host.current is LookupActivity && "sun " in host.texts() }
        host.back()
        host.back()
        host.tap(R.id.action_translate)
        host.type(R.id.etSrc, "学生")
        host.tap(R.id.btn_translate)
        see { "student" in host.html(R.id.webViewResult) }
        host.tap(R.id.btn_history)
        see { "HistoryBSDFragment" in host.fragments() && host.texts().containsAll(listOf("日本", "学生")) }
        host.tap(text = "日本")
        see { host.current.findViewById<android.widget.EditText>(R.id.etSrc).text.toString() == "日本" }
    }

    @Test
    fun aWordOfAJlptListOpensTheWordListThatStepsThroughTheOthers() {
        host.firstRun()
        host.tap(R.id.action_jlpt)
        see { host.texts().containsAll(listOf("大きい", "小さい")) }
        host.tap(text = "大きい")
        see { host.current is SearchWordActivity && host.shows("• Big, large") }
        host.tap(R.id.btn_next)
        see { host.shows("• Small, little") }
    }

    @Test
    fun anExampleSentenceIsAnalysedWordByWord() {
        host.search("学生")
        see { host.current is LookupActivity && "私は学生です。" in sentences() }
        host.tap(R.id.fv)
        see { host.current is AnalyticsSentenceActivity && host.shows("• Student") }
        assertTrue(host.texts().containsAll(listOf("I am a student.", "私", "「わたし」", "学生", "「がくせい」")))
    }

    @Test
    fun aWordIsPronouncedByTheVoiceServer() {
        val played = mutableListOf<DataSource>()
        // the device's media player plays any source it is given
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        host.search("学生")
        see { host.current is LookupActivity && host.shows("• Student") }
        host.tap(R.id.btn_txt_to_speech)
        see { played.isNotEmpty() }
        // single() fails unless exactly one source was played. Its private dataSource field holds
        // the URL that the app asked for.
        val source = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(played.single())
        assertTrue("$source", Regex("http://dws2\\.voicetext\\.jp/ASLCLCLVVS/JMEJSYGDCHMSMHSRKPJL/\\w+\\.mp3").matches("$source"))
    }

    @Test
    fun copiedTextIsLookedUp() {
        host.firstRun()
        (host.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", "学生"))
        see { host.current is SearchWordActivity && host.shows("• Student") }
    }

    @Test
    fun quickSearchBubbleOpensTheQuickSearchAndItsOpenAppButtonTheApp() {
        host.firstRun()
        // quick search needs the overlay permission, which the user allows on the system's screen
        host.answer(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) { ShadowSettings.setCanDrawOverlays(true); null }
        host.drawer(R.string.title_customize)
        see { host.current is SettingsActivity }
        host.tap(R.id.cbQuickSearch)
        // button1 is the positive button of the dialog that the checkbox opens.
        host.tap(android.R.id.button1)
        host.back()
        // leaving the app puts the bubble over other apps
        repeat(2) { host.back() }
        see { ChatHeadService.STATE != -1 }
        host.tapOverlay()
        see { host.current is QuickSearchActivity }
        // a kanji picked by its radical is looked up on the kanji tab
        host.tap(R.id.btn_component)
        see { "RadicalBSDF" in host.fragments() && "8+" in host.texts() }
        host.tap(text = "4")
        host.tap(text = "日")
        see { host.texts().count { it == "日" } == 3 }
        host.tap(text = "日")
        host.tap(R.id.fab_search)
        // Inside the quick search, the picked kanji's result shows on the same screen, and
        // btnLaunch then opens the full app.
        see { "sun " in host.texts() }
        host.tap(R.id.btnLaunch)
        see { host.current is MainActivity }
    }

    @Test
    fun japaneseTextIsTranslatedWithFuriganaItsGrammarListedAndATappedWordLookedUp() {
        host.firstRun()
        host.tap(R.id.action_translate)
        host.type(R.id.etSrc, "学生は日本語を書いてもいいです。")
        host.tap(R.id.btn_translate)
        // One check covers both panes: the translation pane holds the English words, and the
        // furigana pane marks 学生 with its reading as ruby.
        see { "student Japanese (language)" in host.html(R.id.webViewResult) && "<ruby>学生<rt>がくせい</rt></ruby>" in host.html(R.id.webView) }
        host.tap(R.id.btn_grammar_analytics)
        // The sentence holds one grammar point, てもいい, which the list shows with its meaning "may
        // do".
        see { "Grammar list (1)" in host.texts() && host.shows("てもいい") && host.shows("may do") }
        host.tap(text = "Close")
        (host.page("JSInterface") as TranslateFragment.JavaScriptInterface).onClickText("学生")
        see { host.current is SearchWordActivity && host.shows("• Student") }
    }
}
