/*
 * Runs one end-to-end flow through the app host. A signed-up user searches for a word and sends a
 * meaning for it, then finds that meaning among the new contributions and their own name in the
 * ranking. Finally the user suggests a word the dictionary lacks. Steps whose results come later
 * wait with runUntil, and host.report() serves as the failure message.
 */
package com.privivik.japanese.activity

import android.view.View
import com.privivik.japanese.R
import com.privivik.japanese.activity.word.AddWordActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import com.privivik.japanese.start.signUpAndLogIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The community's meanings of words, its contributors' ranking, and new words suggested. */
@RunWith(AppHostRunner::class)
class ContributeJobsTest {
    private val host by lazy { AppHost() }

    @Test
    fun aMeaningGivenToAWordIsAmongTheNewContributionsAndRanksItsContributorAndAWordIsSuggested() {
        host.firstRun()
        // The ranking is expected to show the part of the e-mail before the @, so only that part
        // is kept.
        val name = host.signUpAndLogIn().substringBefore("@")
        host.tap(R.id.action_search)
        host.type(androidx.appcompat.R.id.search_src_text, "日本語")
        assertTrue(host.report(), host.runUntil { "Japanese (language)" in host.texts() })
        host.tap(text = "Japanese (language)")
        assertTrue(host.report(), host.runUntil { host.current.findViewById<View>(R.id.edtGopY)?.isShown == true })
        host.type(R.id.edtGopY, "the language of Japan")
        host.tap(R.id.btnSendGopY)
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.add_report_success) })
        host.current.onBackPressed()
        assertTrue(host.runUntil { host.current is MainActivity })
        host.drawer(R.string.new_contribute)
        // The contribution is listed as the word, a colon and the meaning.
        assertTrue(host.report(), host.runUntil { host.current is ContributeActivity && "日本語: the language of Japan" in host.texts() })
        host.tap(R.id.nav_face)
        assertTrue(host.report(), host.runUntil { name in host.texts() })
        // a word that the dictionary lacks
        host.tap(R.id.nav_dashboard)
        host.tap(R.id.fab)
        assertTrue(host.runUntil { host.current is AddWordActivity })
        host.type(R.id.word, "推し活")
        host.type(R.id.mean, " ") // a meaning of blanks only, which the server refuses
        host.tap(R.id.action_send)
        // The refused word keeps the user on the add screen, so the meaning can be corrected and
        // sent again.
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.something_went_wrong) })
        assertTrue(host.current is AddWordActivity)
        host.type(R.id.mean, "supporting one's favourite idol")
        host.tap(R.id.action_send)
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.send_word_success) })
        assertTrue(host.runUntil { host.current is ContributeActivity })
    }
}
