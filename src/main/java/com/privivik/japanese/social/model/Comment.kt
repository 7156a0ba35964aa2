package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A comment of a post, or a reply: a reply has commentId set to the id of the comment it belongs
 * to, and replies are listed in parComment. createdAt is "yyyy-MM-dd HH:mm:ss" in UTC; status -2
 * means the content was rejected.
 */
class Comment {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("comment_id")
    @Expose
    var commentId: Int? = null

    @SerializedName("post_id")
    @Expose
    var postId: Int? = null

    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("user")
    @Expose
    var user: User? = null

    /**
     * HTML.
     */
    @SerializedName("content")
    @Expose
    var content: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("liked")
    @Expose
    var liked: Int? = null

    @SerializedName("dislike")
    @Expose
    var dislike: Int? = null

    @SerializedName("total_comment")
    @Expose
    var totalComment: Int? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("like_comment")
    @Expose
    var likeComment: LikeComment? = null

    @SerializedName("like_par_comment")
    @Expose
    var likeParComment: LikePartComment? = null

    @SerializedName("par_comment")
    @Expose
    var parComment: MutableList<Comment>? = null

    /**
     * createdAt in epoch milliseconds, for sorting; 0 when it is missing or unreadable.
     */
    val time: Long
        get() {
            val created = createdAt ?: return 0
            return try {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                format.parse(created)?.time ?: 0
            } catch (e: ParseException) {
                0
            }
        }
}
