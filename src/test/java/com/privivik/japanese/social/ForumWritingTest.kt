package com.privivik.japanese.social

import android.net.Uri
import android.widget.TextView
import com.privivik.japanese.R
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.signUpAndLogIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Writing in the forum, as a user who has signed up and logged in, and the checks of a post. */
@RunWith(AppHostRunner::class)
class ForumWritingTest {
    private val host by lazy { AppHost() }
    private val title = "When is が used? ${System.nanoTime()}"

    /** Types [html] into the shown rich-text editor (its page reports what is typed). */
    private fun write(html: String) = host.pageGoesTo(R.id.editor, "re-callback://" + Uri.encode(html))

    private fun nearText(text: String, id: Int) = (host.near(text, id) as TextView).text.toString()

    /** Writes a post in the Japanese category and opens that category, where it shows first. */
    private fun writePost() {
        host.firstRun()
        host.signUpAndLogIn()
        host.tap(R.id.status)
        host.type(R.id.edt_title, title)
        write("<p>It marks new information.</p>")
        host.tap(text = "Japanese")
        host.tap(R.id.btn_post)
        assertTrue(host.runUntil { "PostEditorBSDF" !in host.fragments() })
        host.tap(R.id.btnMenu)
        host.tap(text = "Japanese")
        assertTrue(host.report(), host.runUntil { title in host.texts() })
    }

    @Test
    fun aPostIsLikedFollowedReportedEditedAndDeleted() {
        writePost()
        host.tapNear(title, R.id.favorite_btn)
        host.tapNear(title, R.id.follow_btn)
        host.tapNear(title, R.id.more_btn)
        host.tapRow("Report")
        host.type(R.id.et_add, "Off topic")
        host.tap(R.id.btn_tao)
        assertEquals(host.current.getString(R.string.thank_for_report), ShadowToast.getTextOfLatestToast())
        host.tapNear(title, R.id.more_btn)
        host.tapRow("Edit")
        host.type(R.id.edt_title, "$title (edited)")
        host.tap(R.id.btn_post)
        assertTrue(host.report(), host.runUntil { "$title (edited)" in host.texts() })
        // the server's copy, read again: the edit, the like and the follow were kept
        host.tap(text = "Popular")
        assertTrue(host.report(), host.runUntil { "$title (edited)" in host.texts() && nearText("$title (edited)", R.id.favorite_btn) == "Likes (1)" })
        assertEquals("Follow (1)", nearText("$title (edited)", R.id.follow_btn))
        // the phone turns while the edit sheet is open: the sheet made again still edits this post
        host.tapNear("$title (edited)", R.id.more_btn)
        host.tapRow("Edit")
        host.rotate()
        host.type(R.id.edt_title, "$title (turned)")
        host.tap(R.id.btn_post)
        // under the sheet, the main screen made again asks for feedback, as at a second start
        assertTrue(host.runUntil { "Do you enjoy this app?" in host.texts() })
        host.tap(text = "No")
        host.tap(text = "Cancel")
        host.tap(text = "Latest")
        assertTrue(host.report(), host.runUntil { "$title (turned)" in host.texts() })
        assertEquals(1, host.texts().count { it.startsWith(title) })
        host.tapNear("$title (turned)", R.id.more_btn)
        host.tapRow("Delete")
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() == host.current.getString(R.string.deleted) })
        host.tap(text = "Popular")
        assertTrue(host.runUntil { host.texts().any { it.startsWith("Likes (") } })
        assertFalse(host.texts().any { it.startsWith(title) })
    }

    @Test
    fun aCommentIsRepliedToEditedAndDeleted() {
        writePost()
        host.tapNear(title, R.id.comment_btn)
        assertTrue(host.runUntil { "Comments (0)" in host.texts() })
        write("Use が for new information.")
        host.tap(R.id.btn_send)
        assertTrue(host.report(), host.runUntil { "Use が for new information." in host.texts() })
        assertTrue("Comments (1)" in host.texts())
        host.tapNear("Use が for new information.", R.id.comment_btn) // reply: the editor starts with "@name"
        write("<b>@me</b> &nbsp;And は for the topic.")
        host.tap(R.id.btn_send)
        assertTrue(host.report(), host.runUntil { host.texts().any { it.endsWith("And は for the topic.") } })
        host.tapNear("Use が for new information.", R.id.btn_menu_more)
        host.tapRow("Edit")
        write("Use が for new information, mostly.")
        host.tap(R.id.btn_post)
        assertTrue(host.report(), host.runUntil { "Use が for new information, mostly." in host.texts() })
        val reply = host.texts().singleOrNull { it.endsWith("And は for the topic.") } ?: throw AssertionError(host.report())
        host.tapNear(reply, R.id.btn_menu_more)
        host.tapRow("Delete")
        assertTrue(host.report(), host.runUntil { host.texts().none { it.endsWith("And は for the topic.") } })
        host.tapNear("Use が for new information, mostly.", R.id.btn_menu_more)
        host.tapRow("Delete")
        assertTrue(host.report(), host.runUntil { "Comments (0)" in host.texts() && "Use が for new information, mostly." !in host.texts() })
    }

    @Test
    fun aPostNeedsATitleTextThatTheServerTakesAndACategory() {
        host.firstRun()
        host.signUpAndLogIn()
        host.tap(R.id.status)
        val toast = { ShadowToast.getTextOfLatestToast() }
        host.tap(R.id.btn_post)
        assertEquals(host.current.getString(R.string.message_please_enter_title_post), toast())
        host.type(R.id.edt_title, " ")
        host.tap(R.id.btn_post)
        assertEquals(host.current.getString(R.string.message_please_enter_title_post), toast())
        host.type(R.id.edt_title, title)
        host.tap(R.id.btn_post)
        assertEquals(host.current.getString(R.string.message_please_enter_content_post), toast())
        write("<p> </p>")
        host.tap(R.id.btn_post)
        assertEquals(host.current.getString(R.string.message_please_choose_category_post), toast())
        // markup with no text in it: the server refuses it, and the editor stays open for another try
        host.tap(text = "Japanese")
        host.tap(R.id.btn_post)
        assertTrue(host.runUntil { toast() == host.current.getString(R.string.error_content_post_invalid) })
        assertTrue("PostEditorBSDF" in host.fragments())
    }
}
