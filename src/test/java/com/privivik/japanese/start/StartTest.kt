package com.privivik.japanese.start

import android.content.Intent
import android.content.res.Resources
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.privivik.japanese.R
import com.privivik.japanese.activity.MainActivity
import com.privivik.japanese.activity.SplashActivity
import com.privivik.japanese.activity.search.LookupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

/** The app's start jobs, each from the launcher activity with the first-run flow behind it. */
@RunWith(AppHostRunner::class)
class StartTest {
    private val host by lazy { AppHost() }

    @Test
    fun firstRunDownloadsTheDictionaryAndReachesTheSearchTab() {
        host.firstRun("English")
        val main = host.current as MainActivity
        assertEquals(R.id.action_search, main.findViewById<BottomNavigationView>(R.id.navigationMenu).selectedItemId)
        assertTrue("SearchFragment" in host.fragments())
        assertTrue(host.app.getDatabasePath("jaen.db").length() > 0)
        // every screen on the way found its classes and resources
        val failures = ShadowLog.getLogs().filter { it.throwable is Error || it.throwable is Resources.NotFoundException }
        assertEquals(emptyList<String>(), failures.map { "${it.tag}: ${it.msg} ${it.throwable}" })
    }

    @Test
    fun laterStartGoesStraightToTheMainScreen() {
        host.firstRun()
        host.started.clear()
        host.launch()
        assertTrue(host.fragments().isEmpty())
        assertTrue(host.runUntil { host.current is MainActivity })
        assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), host.started.map { it.javaClass })
    }

    @Test
    fun sharedTextIsLookedUp() {
        host.firstRun()
        host.open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "日本語"))
        val lookedUp = host.runUntil { host.current is LookupActivity && host.texts().any { "Japanese (language)" in it } }
        assertTrue(host.report(), lookedUp)
    }

    @Test
    fun drawerLanguageRowOpensTheLanguageChooser() {
        host.firstRun()
        host.tap(R.id.btnMenu)
        host.tap(text = host.current.getString(R.string.your_language))
        assertTrue(host.runUntil { host.current is SplashActivity && "ChooseLanguageFragment" in host.fragments() })
    }
}
