package com.privivik.japanese.model.account

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of the account endpoints (login, register, init-login, change-username, avatar, logout).
 * status 200 is success; an Account built locally with no fields stands for a failed request.
 */
class Account {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {
        @SerializedName("userId")
        @Expose
        var userId: Int? = null

        @SerializedName("email")
        @Expose
        var email: String? = null

        @SerializedName("tokenId")
        @Expose
        var tokenId: String? = null

        @SerializedName("username")
        @Expose
        var username: String? = null

        @SerializedName("profile")
        @Expose
        var profile: Profile? = null

        /**
         * False when the key is absent.
         */
        @SerializedName("premium")
        @Expose
        var premium: Boolean = false

        /**
         * 1 for a lifetime premium account.
         */
        @SerializedName("lifetime")
        @Expose
        var lifetime: Int? = null

        @SerializedName("premiumExpiredDate")
        @Expose
        var premiumExpiredDate: String? = null
    }

    class Profile {
        @SerializedName("image")
        @Expose
        var image: String? = null
    }
}
