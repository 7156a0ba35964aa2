/*
 * Gson model pairing a comment id with an action code.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LikeComment {
    @SerializedName("comment_id")
    @Expose
    var commentId: Int? = null
    @SerializedName("action")
    @Expose
    var action: Int? = null

}
