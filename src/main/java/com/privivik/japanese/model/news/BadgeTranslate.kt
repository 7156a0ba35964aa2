package com.privivik.japanese.model.news

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Number of user translations of a news article.
 */
class BadgeTranslate {
    @SerializedName("data")
    @Expose
    var data: Data? = null

    class Data {
        @SerializedName("total")
        @Expose
        var total: Int? = null
    }
}
