/*
 * Tests the JLPT tab and the study screens reached from it: reading lists aloud, PDF export,
 * switching level and kind, flash cards, quizzes, premium gating and a mock test. openJlptTab runs
 * the first run, lets media play and opens the tab; each test then taps list items and checks both
 * the screen and JLPTDatabase. n5 lets a quiz be answered whichever way it asks, and remembered
 * reads which N5 words the database marks.
 */
package com.privivik.japanese.start

import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.itextpdf.kernel.pdf.PdfDocument
import com.itextpdf.kernel.pdf.PdfReader
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.practice.PracticeActivity
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.jlpttest.ui.ListJLPTTestActivity
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.SpeakTextHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The JLPT and study jobs, each from the launcher through the first run to the JLPT tab. */
@RunWith(AppHostRunner::class)
class StudyJobsTest {
    private val host by lazy { AppHost() }

    // the N5 words of the sample jlpt.db that have an English meaning, both ways
    private val n5 = mapOf("日本" to "Japan", "大きい" to "big", "水" to "water")
        .flatMap { (word, mean) -> listOf(word to mean, mean to word) }.toMap()

    /**
     * Null when the current screen has no such view, so conditions polled before a screen opens
     * give false instead of throwing.
     */
    private fun text(id: Int) = host.current.findViewById<TextView>(id)?.text?.toString()

    private fun openJlptTab() {
        host.firstRun()
        host.playMedia(1000)
        host.tap(text = "JLPT")
        // The sample N5 list holds four words.
        assertTrue(host.report(), host.runUntil { "Word list (4)" in host.texts() })
    }

    /**
     * Words from getJLPTWord(level, 1) whose remember flag is 1, leaving out rows with no word.
     */
    private fun remembered(level: String) = JLPTDatabase.getInstance(host.app).getJLPTWord(level, 1)
        .filter { it.remember == 1 }.mapNotNull { it.word }

    @Test
    fun jlptListsOfEachLevelAreReadAloudAndExportedToPdf() {
        openJlptTab()
        host.tap(R.id.btnPlay)
        // Waits until mapNameUrl holds keys for two of the words, so reading aloud went past the
        // first word; then play is tapped once more.
        assertTrue(host.runUntil { SpeakTextHelper.mapNameUrl!!.keys.containsAll(listOf("日本", "大きい")) })
        host.tap(R.id.btnPlay)

        host.tap(R.id.btnDownload)
        // The button is disabled while the export runs, so being enabled again means the file is
        // done.
        assertTrue(host.runUntil { host.current.findViewById<View>(R.id.btnDownload).isEnabled })
        val pdf = File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Vocabulary - N5 - Page 1 (Privivik).pdf")
        val words = PdfDocument(PdfReader(pdf)).use { PdfTextExtractor.getTextFromPage(it.firstPage) }
        // Each word is printed with its kana and romaji in corner brackets, and its meaning
        // follows.
        assertTrue(words, "日本「にほん」「nihon」" in words && "water" in words)

        host.choose(R.id.sp, 2) // N3: each kind shows the level's own rows
        assertTrue(host.report(), host.runUntil { "Word list (3)" in host.texts() && "経験" in host.texts() })
        host.tapIn("JLPTFragment", "Kanji")
        assertTrue(host.report(), host.runUntil { "Kanji list (2)" in host.texts() && "験" in host.texts() })
        host.tapIn("JLPTFragment", "Grammar")
        assertTrue(host.report(), host.runUntil { "Grammar list (1)" in host.texts() && "ようにする" in host.texts() })
    }

    @Test
    fun flashcardsOfAJlptListFlipToTheMeaningAndKeepWhatIsRemembered() {
        openJlptTab()
        host.tapIn("ItemJLPTFragment", "Flash card")
        // Card 1/4 is the first of the four N5 words.
        assertTrue(host.runUntil { host.current is FlashCardActivity && text(R.id.text_position) == "1/4" })
        val word = text(R.id.text_word)!!
        host.tap(R.id.btn_remember)
        // Remember marks only this card's word.
        assertTrue(host.runUntil { remembered("N5") == listOf(word) })
        host.tap(R.id.text_word) // the card turns over
        val mean = JLPTDatabase.getInstance(host.app).getJLPTWord("N5", 1).first { it.word == word }.mean
        assertTrue(host.report(), host.runUntil { "FlashCardBackFragment" in host.fragments() })
        // The back of the card shows the database meaning when there is one.
        if (mean != null) assertTrue(host.report(), host.texts().any { it.trim().equals(mean, ignoreCase = true) })

        host.choose(R.id.spinner, 1) // the remembered cards only
        assertTrue(host.runUntil { text(R.id.text_position) == "1/1" && text(R.id.text_word) == word })
    }

    @Test
    fun quizzesArePremiumAndMarkTheAnsweredWord() {
        openJlptTab()
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.chon_))
        // Without premium, the quiz only shows the premium prompt.
        assertTrue(host.report(), host.app.getString(R.string.premium_only) in host.texts())
        host.tap(text = host.app.getString(R.string.no))

        PreferencesHelper(host.app).timeEnd = System.currentTimeMillis() + 3_600_000 // a premium day
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.chon_))
        assertTrue(host.runUntil { host.current is PracticeActivity && host.current.findViewById<TextView>(R.id.answerATv)?.isEnabled == true })
        val asked = text(R.id.wordTv)!!
        // n5 maps both ways, so this taps the right answer whether the quiz asked the word or its
        // meaning.
        host.tap(text = n5.getValue(asked))
        assertTrue(asked + "\n" + host.report(), host.runUntil { text(R.id.textNumCorrect) == "1" && text(R.id.textProgress) == "2/3" })
        // The word marked is always the Japanese one: an English question such as "water" marks 水.
        assertEquals(listOf(if (asked in listOf("Japan", "big", "water")) n5.getValue(asked) else asked), remembered("N5"))
    }

    @Test
    fun practiceOpensForPremiumOrAWatchedVideoButNotAfterThePremiumDay() {
        openJlptTab()
        val preferences = PreferencesHelper(host.app)
        preferences.timeEnd = System.currentTimeMillis() - 60_000 // yesterday's premium day is over
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.nghe))
        assertTrue(host.report(), host.app.getString(R.string.premium_only) in host.texts())
        host.tap(text = host.app.getString(R.string.xem_qc_de_dung_thu))
        (host.current as MainActivity).onRewarded(null) // the ad network rewards the watched video
        assertTrue(host.runUntil { host.current is PracticeActivity })
        host.back()
        assertTrue(host.runUntil { host.current is MainActivity })

        // isPremium opens practice on its own, with no premium day.
        preferences.isPremium = true
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.viet))
        assertTrue(host.runUntil { host.current is PracticeActivity })
    }

    @Test
    fun quizzesOfferTheKanjiReadingAndTakeOnlyWholeAnswers() {
        openJlptTab()
        PreferencesHelper(host.app).timeEnd = System.currentTimeMillis() + 3_600_000 // a premium day
        host.choose(R.id.sp, 1) // N4, whose one kanji is 開
        host.tapIn("JLPTFragment", "Kanji")
        assertTrue(host.report(), host.runUntil { "Kanji list (1)" in host.texts() })
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.choose_kanji_kun))
        assertTrue(host.runUntil { host.current is PracticeActivity && host.current.findViewById<TextView>(R.id.answerATv)?.isEnabled == true })
        // Both kun readings of 開 are offered together as one answer.
        assertTrue(host.report(), "ひら.く あ.ける" in host.texts())
        host.back()
        assertTrue(host.runUntil { host.current !is PracticeActivity })

        host.choose(R.id.sp, 0) // N5
        host.tapIn("JLPTFragment", "Vocabulary")
        assertTrue(host.runUntil { "Word list (4)" in host.texts() })
        host.tapIn("ItemJLPTFragment", host.app.getString(R.string.viet))
        val right = mutableListOf<String>()
        for (question in 1..3) {
            assertTrue(host.report(), host.runUntil { host.current is PracticeActivity && text(R.id.textProgress) == "$question/3" })
            val asked = text(R.id.wordTv)!!
            val answer = n5.getValue(asked)
            host.type(R.id.enterAnswerEdt, answer.take(1)) // its first letter: "b" for "big"
            repeat(2) { host.tap(R.id.btnCheck) } // a second tap while it is checked counts nothing
            // the answer may end in one more letter or a stop
            if (answer.length <= 2) right += if (asked in listOf("Japan", "big", "water")) answer else asked
        }
        // Only the correctly answered words end up marked remembered.
        assertTrue(host.runUntil { remembered("N5").sorted() == right.sorted() })
    }

    @Test
    fun aMockTestOfTheLevelStartsWithItsListeningAudio() {
        openJlptTab()
        host.playMedia(5000)
        host.tap(R.id.fab)
        assertTrue(host.report(), host.runUntil { host.current is ListJLPTTestActivity && "1. JLPT N5 test" in host.texts() })
        host.tap(text = "1. JLPT N5 test")
        // Title, pass score and time are the sample test's details, shown before it starts.
        assertTrue(host.report(), host.runUntil { listOf("JLPT N5 sample test", "Pass score: 3", "Time: 10 minutes").all { it in host.texts() } })
        host.tap(R.id.btnStart)
        assertTrue(host.report(), host.runUntil { listOf("文字・語彙", "聴解").all { it in host.texts() } })
        // the WebView here runs no script: each part's page (assets/jlpt_test/test.js) reports its load to the app
        val pages = host.webViews()
        // One page for each part: vocabulary and listening.
        assertEquals(2, pages.size)
        // Calls each page's loadDone through reflection, standing in for its script.
        pages.forEach { page -> shadowOf(page).getJavascriptInterface("JSInterface").let { it.javaClass.getMethod("loadDone").invoke(it) } }
        // the listening part's player gets the test's audio and is ready to play it
        host.tap(text = "聴解")
        assertTrue(host.report(), host.runUntil { "00:05" in host.texts() }) // its length, once it is ready
    }
}
