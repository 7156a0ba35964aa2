package com.privivik.japanese.activity.news

import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import com.privivik.japanese.start.html
import com.privivik.japanese.utils.PreferencesHelper
import com.privivik.japanese.utils.news.GetNewsTranslateHelper
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** The news in easy Japanese, from the search tab's drawer, and their community translations. */
@RunWith(AppHostRunner::class)
class NewsJobsTest {
    private val host by lazy { AppHost() }

    /** After the first run: the news list from the drawer, and its first article tapped (the player plays what is served). */
    private fun openArticle() {
        host.firstRun()
        host.playMedia()
        host.drawer(R.string.title_news)
        assertTrue(host.runUntil { host.current is ListNewActivity && host.current.findViewById<View>(R.id.furigana_view) != null })
        host.tap(R.id.furigana_view)
    }

    @Test
    fun anArticleOpensFromTheListWithItsAudioPlayedAtTheSetSpeedAndBecomesAFavourite() {
        PreferencesHelper(host.app).audioSpeed = 3
        openArticle()
        // the article's audio is served, so the player gets ready and the audio bar shows
        assertTrue(host.report(), host.runUntil { host.current is NewsActivity && host.current.findViewById<View>(R.id.bottom_ll).isShown })
        host.tap(R.id.play_pause_btn)
        val player = (host.current as NewsActivity).mp!!
        assertTrue(player.isPlaying)
        assertEquals(0.8f, player.playbackParams.speed, 0.001f)
        // the bar follows the playing audio
        assertTrue(host.runUntil { host.current.findViewById<SeekBar>(R.id.seek_bar).progress > 0 })
        host.tap(R.id.action_favorite)
        assertEquals(host.current.getString(R.string.added_news_from_favorite), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDislikeOfAnotherUsersTranslationIsSentAndKeptInTheAppsForm() {
        openArticle()
        assertTrue(host.runUntil { host.current is NewsActivity })
        val newsId = host.opened.last { it.component?.className == NewsActivity::class.java.name }.getStringExtra("ID")!!
        // another user's phone sends its translation of the article
        val api = GetNewsTranslateHelper.api
        api.sendNewsTranslate(RequestBody.create(null, ByteArray(0)), "another-phone", newsId, MyDatabase.tranToCode, "Aiko",
            """{"0":"A new station","1":"The town got a new station for $5."}""").blockingFirst()
        host.tap(R.id.ic_badge)
        assertTrue(host.report(), host.runUntil { host.current is NewsTranslateActivity && "Aiko" in host.texts() })
        assertTrue(host.html(R.id.webView).contains("The town got a new station for $5."))
        host.tap(R.id.btnDislike)
        assertTrue(host.runUntil { host.current.findViewById<TextView>(R.id.countDislikeTV).text == "1" })
        // the stand-in keeps this phone's vote as the app reads it: 2, disliked
        val phone = Settings.Secure.getString(host.app.contentResolver, Settings.Secure.ANDROID_ID)
        val kept = api.getListTranslate(newsId, MyDatabase.tranToCode, phone).blockingFirst()!!.data!!.single { it.uuid == "another-phone" }
        assertEquals(2, kept.status)
        assertEquals(1, kept.newsDislike)
    }
}
