/*
 * Gson maps the get-profile JSON into three nested classes, so the profile is read as
 * result?.total with a null check at each step. Every field is nullable and starts as null, so a
 * missing key or object stays null and is not filled with a default. Each @SerializedName matches
 * its JSON key exactly.
 */
package com.privivik.japanese.model.account

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of get-profile; the profile fields are under result.total.
 */
class ProfileJSONObject {
    @SerializedName("result")
    @Expose
    var result: Result? = null

    class Result {
        @SerializedName("total")
        @Expose
        var total: Total? = null
    }

    class Total {
        /**
         * Nullable Int, so a missing or JSON null id stays null instead of becoming 0.
         */
        @SerializedName("profileId")
        @Expose
        var profileId: Int? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        /**
         * Kept as the string the server sends; it is not parsed into a date here.
         */
        @SerializedName("birthday")
        @Expose
        var birthday: String? = null

        /**
         * 2 is male; anything else is shown as female.
         */
        @SerializedName("sex")
        @Expose
        var sex: Int? = null

        @SerializedName("address")
        @Expose
        var address: String? = null

        @SerializedName("phone")
        @Expose
        var phone: String? = null

        @SerializedName("email")
        @Expose
        var email: String? = null

        @SerializedName("facebook")
        @Expose
        var facebook: String? = null

        @SerializedName("job")
        @Expose
        var job: String? = null

        @SerializedName("introduction")
        @Expose
        var introduction: String? = null

        @SerializedName("image")
        @Expose
        var image: String? = null
    }
}
