package com.privivik.japanese.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A notebook as the sync server returns it. status 0 is live, -1 deleted on the server;
 * createTimestamp is in seconds. date is filled locally from createTimestamp.
 */
class CategoryServer {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("name")
    @Expose
    var name: String? = null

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
