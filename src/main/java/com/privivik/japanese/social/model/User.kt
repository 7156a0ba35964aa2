/*
 * Gson maps an author object with the id and name at the top level and the avatar one level down
 * in profile. Every field is nullable, so reading the avatar takes user.profile?.image.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Author of a post or comment.
 */
class User {
    @SerializedName("user_id")
    @Expose
    var userId: Int? = null

    @SerializedName("username")
    @Expose
    var username: String? = null

    @SerializedName("profile")
    @Expose
    var profile: Profile? = null

    @SerializedName("armorial")
    @Expose
    var armorial: Armorial? = null

    /**
     * Holds the avatar URL.
     */
    class Profile {
        @SerializedName("image")
        @Expose
        var image: String? = null
    }
}
