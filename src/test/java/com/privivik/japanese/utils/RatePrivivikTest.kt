package com.privivik.japanese.utils

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The feedback that the main screen asks for (RatePrivivik) and sends (ReportWorker), and the rating dialog;
 * and when they come, by the number of starts and the age of the install.
 */
@RunWith(AppHostRunner::class)
class RatePrivivikTest {
    private val host by lazy { AppHost() }

    private fun start(): List<String> {
        host.launch()
        host.runUntil { host.current is MainActivity }
        return host.texts()
    }

    /** The feedback reports that the stand-in server has answered, by its request log. */
    private fun feedbackReceived() = File("target/stand-in-server/server.log").readLines().count { "POST /api/users/feedback " in it }

    /** The one report that the app queued, once it has run. */
    private fun reportSent(): WorkInfo {
        val work = { WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("Send report").get() }
        assertTrue(host.runUntil { work().singleOrNull()?.state?.isFinished == true })
        return work().single()
    }

    @Test
    fun theSecondStartAsksForFeedbackUntilItIsAnswered() {
        host.firstRun()
        assertTrue(start().contains(FEEDBACK))
        host.tap(R.id.btnCancel) // "No": the dialog becomes a report form
        assertTrue(host.texts().contains(host.current.getString(R.string.question_report)))
        host.tap(R.id.btnCancel)
        assertFalse(host.texts().contains(FEEDBACK))
        assertFalse(start().contains(FEEDBACK))
    }

    @Test
    fun whatWentWrongIsSentOnce() {
        host.firstRun()
        val before = feedbackReceived()
        assertTrue(start().contains(FEEDBACK))
        host.tap(R.id.btnCancel)
        host.type(R.id.edtReport, "The \"kanji\" pages load slowly")
        host.tap(R.id.btnOk)
        assertEquals("Thanks for your review!", ShadowToast.getTextOfLatestToast())
        val report = reportSent()
        assertEquals(WorkInfo.State.SUCCEEDED, report.state)
        assertEquals(before + 1, feedbackReceived())
    }

    @Test
    fun aUserWhoEnjoysTheAppIsAskedToRateItInTheStore() {
        host.firstRun()
        assertTrue(start().contains(FEEDBACK))
        host.tap(R.id.btnOk) // "Yes"
        assertTrue(host.texts().contains(RATING))
        host.tap(android.R.id.button2) // "Rate now"
        assertTrue(host.runUntil { host.opened.last().action == Intent.ACTION_VIEW })
        val store = host.opened.last()
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${host.app.packageName}", store.dataString)
        assertEquals(WorkInfo.State.SUCCEEDED, reportSent().state)
    }

    @Test
    fun theRatingDialogComesAtTheFifthStartAndNotAgainOnceRefused() {
        host.firstRun()
        start()
        host.tap(R.id.btnCancel)
        host.tap(R.id.btnCancel)
        // the third and fourth starts ask for the overlay permission instead
        repeat(2) {
            val shown = start()
            assertFalse(shown.contains(RATING))
            assertTrue(shown.contains(host.current.getString(R.string.permission_appear_on_top)))
            host.tap(android.R.id.button2)
        }
        assertTrue(start().contains(RATING))
        host.tap(android.R.id.button3) // "No"
        assertFalse(start().contains(RATING))
    }

    @Test
    fun anInstallThreeDaysOldIsAskedAtOnceAndLaterPutsItOff() {
        shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).firstInstallTime =
            System.currentTimeMillis() - 3 * 24 * 3600_000L
        host.firstRun()
        assertTrue(host.texts().contains(RATING))
        host.tap(android.R.id.button1) // "Later": the starts and the days count from now again
        assertFalse(start().contains(RATING))
    }

    private companion object {
        const val FEEDBACK = "Do you enjoy this app?"
        const val RATING = "Rate this app"
    }
}
