/*
 * Reads only the integer status key; Gson skips any other keys.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class StatusJSONObject {
    @SerializedName("status")
    @Expose
    var status: Int? = null
}
