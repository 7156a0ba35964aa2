package com.privivik.japanese.utils

import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** When the main screen asks for feedback (RatePrivivik): by the number of starts. */
@RunWith(AppHostRunner::class)
class RatePrivivikTest {
    private val host by lazy { AppHost() }

    private fun start(): List<String> {
        host.launch()
        host.runUntil { host.current is MainActivity }
        return host.texts()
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

    private companion object {
        const val FEEDBACK = "Do you enjoy this app?"
    }
}
