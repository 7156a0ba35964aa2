package com.privivik.japanese.model.video

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Songs found for a keyword; err carries the server's error, if any.
 */
class VideoJsonObject {

    @SerializedName("Song")
    @Expose
    var song: List<Song>? = null

    @SerializedName("Err")
    @Expose
    var err: Err? = null

    /**
     * levelId 11, 12 and 13 are easy, medium and hard; 0 means no level.
     */
    class Song {
        @SerializedName("id")
        @Expose
        var id: Int? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("url")
        @Expose
        var url: String? = null

        @SerializedName("thumbnail")
        @Expose
        var thumbnail: String? = null

        @SerializedName("video_length")
        @Expose
        var videoLength: String? = null

        @SerializedName("level_id")
        @Expose
        var levelId: Int? = null
    }

    class Err {
        @SerializedName("message")
        @Expose
        var message: String? = null
    }
}
