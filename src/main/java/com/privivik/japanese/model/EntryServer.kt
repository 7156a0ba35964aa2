package com.privivik.japanese.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A notebook entry as the sync server returns it; categoryId is the server key of its notebook.
 * status 0 is live, -1 deleted on the server; createTimestamp is in seconds. date is filled locally
 * from createTimestamp.
 */
class EntryServer {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("category_id")
    @Expose
    var categoryId: Int = 0

    @SerializedName("word")
    @Expose
    var word: String? = null

    @SerializedName("mean")
    @Expose
    var mean: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("sync_timestamp")
    @Expose
    var syncTimestamp: Long = 0

    @SerializedName("create_timestamp")
    @Expose
    var createTimestamp: Long? = null

    @SerializedName("status")
    @Expose
    var status: Int? = null

    var date: String? = null
}
