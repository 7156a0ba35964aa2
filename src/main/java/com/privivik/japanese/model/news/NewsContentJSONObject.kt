/*
 * Gson fills this from the article JSON: result carries the title, publish date and links, and
 * result.content carries the body text and the media addresses. Every JSON field is nullable, so a
 * missing object or key reads as null. isFavorite starts as false until it is set.
 */
package com.privivik.japanese.model.news

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A news article; the same JSON is cached in news_offline.json. isFavorite comes from the local
 * table, not from the JSON.
 */
class NewsContentJSONObject {
    @SerializedName("result")
    @Expose
    var result: Result? = null

    var isFavorite = false

    class Result {
        @SerializedName("title")
        @Expose
        var title: String? = null

        /**
         * Kept as the server's string; it is not parsed into a time here.
         */
        @SerializedName("pubDate")
        @Expose
        var pubDate: String? = null

        @SerializedName("link")
        @Expose
        var link: String? = null

        @SerializedName("nameLink")
        @Expose
        var nameLink: String? = null

        @SerializedName("content")
        @Expose
        var content: Content? = null
    }

    class Content {
        @SerializedName("textbody")
        @Expose
        var textbody: String? = null

        @SerializedName("textmore")
        @Expose
        var textmore: String? = null

        @SerializedName("image")
        @Expose
        var image: String? = null

        @SerializedName("video")
        @Expose
        var video: String? = null

        @SerializedName("audio")
        @Expose
        var audio: String? = null
    }
}
