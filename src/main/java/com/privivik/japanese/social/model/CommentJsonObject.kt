/*
 * Gson reads the comments array into a mutable list, which is null when the key is absent.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CommentJsonObject {
    @SerializedName("comments")
    @Expose
    var comments: MutableList<Comment>? = null
}
