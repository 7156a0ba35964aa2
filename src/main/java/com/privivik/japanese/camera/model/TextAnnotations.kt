package com.privivik.japanese.camera.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One piece of text recognised in a photo, with its box.
 */
class TextAnnotations {
    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("boundingPoly")
    @Expose
    var boundingPoly: BoundingPoly? = null
}
