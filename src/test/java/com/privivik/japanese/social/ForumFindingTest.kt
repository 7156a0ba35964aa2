/*
 * Follows the forum post as one signed-in user, then makes a second account and comments on that
 * post straight through the app's HTTP API, as from another phone. The test then checks, in the
 * app, that the commenter appears under the ranking tab, that the author's page lists the post and
 * that search finds it. Last, it checks that the comment comes back as a notification that leads
 * to the post.
 */
package com.privivik.japanese.social

import com.privivik.japanese.R
import com.privivik.japanese.social.activity.UsersPostActivity
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.start.AppHost
import com.privivik.japanese.start.AppHostRunner
import com.privivik.japanese.start.signUpAndLogIn
import com.privivik.japanese.workers.newAccount
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The forum's ranking, a user's page, search and notifications. */
@RunWith(AppHostRunner::class)
class ForumFindingTest {
    private val host by lazy { AppHost() }

    /**
     * Wraps a JSON object as a UTF-8 JSON request body for the API calls below.
     */
    private fun body(json: JSONObject) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

    @Test
    fun aCommentOnAFollowedPostIsNotifiedAndTheForumIsSearchedRankedAndBrowsedByUser() {
        host.firstRun()
        host.signUpAndLogIn()
        assertTrue(host.runUntil { "Welcome to the forum" in host.texts() })
        host.tapNear("Welcome to the forum", R.id.follow_btn)
        // another user, on another phone, finds that post and comments on it
        val (_, token) = newAccount()
        val api = SocialHelper.getPrivivikApiHttp()
        // Searches by the post's title and takes the id of the first result; blockingFirst waits
        // for the answer.
        val post = api.searchPost(body(JSONObject().put("key", "Welcome to the forum"))).blockingFirst().results!!.first().id
        // The answer names the commenter, whose username is then looked for on screen.
        val other = api.addComment(body(JSONObject().put("token", token).put("comment", "Glad to be here!").put("postId", post)))
            .blockingFirst().user!!.username!!
        // ranking: the commenter scores this week
        host.tapTab(R.id.tabLayout, 5)
        assertTrue(host.report(), host.runUntil { other in host.texts() })
        host.tapTab(R.id.tabLayout, 0)
        // the author's page
        host.tapNear("Welcome to the forum", R.id.user_name)
        assertTrue(host.report(), host.runUntil { host.current is UsersPostActivity && host.texts().containsAll(listOf("Questions of Editor", "Welcome to the forum")) })
        host.current.onBackPressed()
        assertTrue(host.runUntil { host.current !is UsersPostActivity })
        // search
        host.tap(androidx.appcompat.R.id.search_button)
        host.type(androidx.appcompat.R.id.search_src_text, "questions about Japanese")
        assertTrue(host.report(), host.runUntil { host.texts().any { it.startsWith("Ask and answer questions about Japanese") } })
        // back on the forum, the comment is notified: the badge, the list, and the post with the comment
        assertTrue(host.report(), host.runUntil { "1" in host.texts() })
        host.tap(R.id.btnNotification)
        host.tap(text = "$other commented on: Welcome to the forum")
        assertTrue(host.report(), host.runUntil { "Glad to be here!" in host.texts() })
    }
}
