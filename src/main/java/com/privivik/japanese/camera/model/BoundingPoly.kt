package com.privivik.japanese.camera.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Corners of a recognised text box, in image pixels, clockwise from top left. A coordinate left
 * out of the JSON is 0.
 */
class BoundingPoly {
    @SerializedName("vertices")
    @Expose
    var vertices: List<Vertex> = ArrayList()

    class Vertex {
        @SerializedName("x")
        @Expose
        var x: Int = 0

        @SerializedName("y")
        @Expose
        var y: Int = 0
    }
}
