package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One row of the forum ranking; rank is the user's score in the period.
 */
class RankJsonObject {
    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("username")
    @Expose
    var username: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("rank")
    @Expose
    var rank: Int? = null
}
