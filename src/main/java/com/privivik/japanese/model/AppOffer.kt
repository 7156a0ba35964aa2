package com.privivik.japanese.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One app of the "more apps" list; url holds the store package name of the app.
 */
class AppOffer {
    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("image")
    @Expose
    var image: String? = null

    @SerializedName("url")
    @Expose
    var url: String? = null
}
