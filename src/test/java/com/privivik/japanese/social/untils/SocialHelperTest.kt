package com.privivik.japanese.social.untils

import android.app.Application
import com.privivik.japanese.utils.account.AccountHelper
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialHelperTest {
    private fun json(text: String) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text)

    private fun newToken(): String = AccountHelper.privivikApi.register(
        json("""{"email":"poster${System.nanoTime()}@example.com","password":"secret1","introEmail":""}""")
    ).blockingFirst().result!!.tokenId!!

    @Test
    fun anAddedPostIsListedWithItsLikeAndComment() {
        val author = newToken()
        val reader = newToken()
        val title = "Question ${System.nanoTime()}"
        val category = SocialHelper.privivikApi.getListCategory().blockingFirst().first { (it.id ?: -1) >= 0 }.id
        val post = SocialHelper.privivikApiHttp.addPost(
            json("""{"token":"$author","post":"<p>How do I say hello?</p>","category":$category,"title":${JSONObject.quote(title)},"language":"en"}""")
        ).blockingFirst()
        val id = post.id!!

        SocialHelper.privivikApiHttp.postLikeOrDislike(json("""{"token":"$reader","id":$id,"action":1,"type":1}""")).execute()
        val comment = SocialHelper.privivikApiHttp.addComment(json("""{"token":"$reader","comment":"こんにちは","postId":$id}""")).blockingFirst()
        assertEquals("こんにちは", comment.content)

        fun listed(token: String) = SocialHelper.privivikApi
            .getPost(json("""{"token":"$token","page":1,"limit":24,"language":"en"}""")).blockingFirst()
            .posts!!.first { it.id == id }
        val seenByReader = listed(reader)
        assertEquals(title, seenByReader.title)
        assertEquals(1, seenByReader.liked)
        assertEquals(1, seenByReader.totalComment)
        assertEquals(1, seenByReader.likePost?.action) // the reader's own like
        assertEquals(null, listed(author).likePost?.action?.takeIf { it != 0 }) // the author did not like it

        val comments = SocialHelper.privivikApi.getCommentByPostId(json("""{"token":"$author","id":$id}""")).blockingFirst().comments!!
        assertEquals(listOf("こんにちは"), comments.map { it.content })
    }
}
