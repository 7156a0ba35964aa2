package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Contributor ranking of one period; the users come in rank order.
 */
class ContributeRankJSONObject {
    @SerializedName("rank")
    @Expose
    var rank: Rank? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    class Rank {
        @SerializedName("users")
        @Expose
        var users: List<User>? = null
    }

    /**
     * rank is the user's score in the period.
     */
    class User {
        @SerializedName("username")
        @Expose
        var username: String? = null

        @SerializedName("rank")
        @Expose
        var rank: Int? = null
    }
}
