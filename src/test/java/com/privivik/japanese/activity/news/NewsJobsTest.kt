package com.privivik.japanese.activity.news

import android.view.View
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Job 35: the news in easy Japanese, from the search tab's drawer. */
@RunWith(AppHostRunner::class)
class NewsJobsTest {
    private val host by lazy { AppHost() }

    @Test
    fun anArticleOpensFromTheListWithItsAudioAndBecomesAFavourite() {
        host.firstRun()
        host.playMedia()
        host.drawer(R.string.title_news)
        assertTrue(host.runUntil { host.current is ListNewActivity && host.current.findViewById<View>(R.id.furigana_view) != null })
        host.tap(R.id.furigana_view)
        // the article's audio is served, so the player gets ready and the audio bar shows
        assertTrue(host.report(), host.runUntil { host.current is NewsActivity && host.current.findViewById<View>(R.id.bottom_ll).isShown })
        host.tap(R.id.action_favorite)
        assertEquals(host.current.getString(R.string.added_news_from_favorite), ShadowToast.getTextOfLatestToast())
    }
}
