package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A follow row of a post: userId follows the item followId of the given type ("post"). The client
 * keeps an unfollowed row and sets its userId to -1.
 */
class FollowsPost(
    @SerializedName("id")
    @Expose
    var id: Int?,
    @SerializedName("user_id")
    @Expose
    var userId: Int?,
    @SerializedName("type")
    @Expose
    var type: String?,
    @SerializedName("follow_id")
    @Expose
    var followId: Int?,
    @SerializedName("status")
    @Expose
    var status: Int?,
    @SerializedName("created_at")
    @Expose
    var createdAt: String?
)
