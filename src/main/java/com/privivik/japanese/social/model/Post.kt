package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A forum post. createdAt is "yyyy-MM-dd HH:mm:ss" in UTC; status -2 means the content was
 * rejected. likePost and followsPost are the viewer's own like and follow. When postId is present
 * it is used instead of id to open the post.
 */
class Post {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("post_id")
    @Expose
    var postId: Int? = null

    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("user")
    @Expose
    var user: User? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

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

    @SerializedName("total_follow")
    @Expose
    var totalFollow: Int? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("like_post")
    @Expose
    var likePost: PostJsonObject.LikePost? = null

    @SerializedName("follows_post")
    @Expose
    var followsPost: MutableList<FollowsPost>? = null

    @SerializedName("comments")
    @Expose
    var comments: MutableList<Comment>? = null

    @SerializedName("category")
    @Expose
    var category: PostJsonObject.Category? = null
}
