package com.privivik.japanese.model.news

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * User translations of a news article. In Data, uuid is the device that wrote it, content is the
 * translation JSON, and status is this device's vote (1 liked, 2 disliked, otherwise none).
 */
class NewsTranslatesJSONObject {
    @SerializedName("data")
    @Expose
    var data: MutableList<Data>? = null

    /**
     * Builds the entry of a translation this device has just sent, with no votes yet.
     */
    fun createData(newsId: String?, content: String, langCode: String, uuid: String, username: String): Data {
        return Data().also {
            it.newsId = newsId ?: ""
            it.content = content
            it.uuid = uuid
            it.username = username
        }
    }

    class Data {
        @SerializedName("news_id")
        @Expose
        var newsId: String = ""

        @SerializedName("uuid")
        @Expose
        var uuid: String = ""

        @SerializedName("username")
        @Expose
        var username: String? = null

        @SerializedName("content")
        @Expose
        var content: String = ""

        @SerializedName("news_like")
        @Expose
        var newsLike: Int = 0

        @SerializedName("news_dislike")
        @Expose
        var newsDislike: Int = 0

        @SerializedName("status")
        @Expose
        var status: Int? = null
    }
}
