/*
 * Drives the app through AppHost from a first run. It opens the Social tab and a forum post with
 * its comments, and opens Antonyms from the drawer's specialized section.
 */
package com.privivik.japanese.social

import com.privivik.japanese.R
import com.privivik.japanese.activity.specialized.OppositeWordActivity
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.drawer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The forum (Social tab) and antonyms. */
@RunWith(AppHostRunner::class)
class CommunityJobsTest {
    /**
     * Built lazily, so the host is made on first use inside the test that AppHostRunner runs, not
     * when the class is made.
     */
    private val host by lazy { AppHost() }

    @Test
    fun forumPostsAreReadFromTheSocialTabWithTheirComments() {
        host.firstRun()
        host.tap(R.id.action_social)
        assertTrue(host.report(), host.runUntil { "Welcome to the forum" in host.texts() })
        host.tap(text = "Welcome to the forum")
        assertTrue(host.report(), host.runUntil { "CommentBSDF" in host.fragments() && host.texts().any { it.startsWith("Ask and answer questions") } })
    }

    @Test
    fun antonymsComeFromTheDictionary() {
        host.firstRun()
        host.drawer(R.string.title_specialized)
        // Its result is not checked: if Antonyms never shows, the tap below fails with the
        // screen's report.
        host.runUntil { "Antonyms" in host.texts() }
        host.tap(text = "Antonyms")
        assertTrue(host.report(), host.runUntil { host.current is OppositeWordActivity && host.texts().containsAll(listOf("大きい", "小さい")) })
    }
}
