/*
 * Opens a shared text in the app, waits for the lookup screen to show the word's meaning, then
 * taps the pictures button and counts the loaded pictures.
 */
package com.privivik.japanese.fragment.search

import android.content.Intent
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.search.LookupActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A word card's pictures button shows the pictures found for the word. */
@RunWith(AppHostRunner::class)
class WordPicturesTest {
    private val host by lazy { AppHost() }

    @Test
    fun wordCardShowsThePicturesOfTheWord() {
        host.firstRun()
        // A plain-text ACTION_SEND with 学生 is how the word reaches the lookup screen.
        host.open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "学生"))
        // The lookup screen must show "student" before the pictures button is tapped.
        assertTrue(host.report(), host.runUntil { host.current is LookupActivity && host.texts().any { "student" in it } })
        host.tap(R.id.btn_search_image)
        assertTrue(host.report(), host.runUntil {
            // Only images placed directly in a RecyclerView and already holding a drawable count,
            // and there must be exactly three of them.
            host.shownViews().count { it is ImageView && it.parent is RecyclerView && it.drawable != null } == 3
        })
    }
}
