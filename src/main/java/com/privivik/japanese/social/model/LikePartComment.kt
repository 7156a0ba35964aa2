/*
 * Gson model pairing a parent-comment id with an action code.
 */
package com.privivik.japanese.social.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class LikePartComment {
    @SerializedName("par_comment_id")
    @Expose
    var parCommentId: Int? = null
    @SerializedName("action")
    @Expose
    var action: Int? = null

}
