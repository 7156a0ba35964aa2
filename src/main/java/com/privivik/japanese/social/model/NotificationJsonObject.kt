/*
 * Gson model of a notification response: a list of results plus a "new" value. Each Result carries
 * its time, id, content, type and a target id. It is passed to NotificationCallback.execute when
 * an item is acted on.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class NotificationJsonObject {
    @SerializedName("results")
    @Expose
    var results: List<Result>? = null
    @SerializedName("new")
    @Expose
    var new: Int? = null

    inner class Result {

        @SerializedName("created_at")
        @Expose
        var createdAt: String? = null
        @SerializedName("notify_id")
        @Expose
        var notifyId: Int? = null
        @SerializedName("content")
        @Expose
        var content: String? = null
        @SerializedName("type")
        @Expose
        var type: String? = null
        /**
         * A single id field whose meaning depends on the accompanying type string.
         */
        @SerializedName("post_or_user_id")
        @Expose
        var postOrUserId: Int? = null
        /**
         * A missing "view" key leaves this false.
         */
        @SerializedName("view")
        @Expose
        var view = false

    }

}
