/*
 * Pairs a nullable integer status with a result typed as ListContributeJsonObject.Result, reusing
 * that nested class.
 */
package com.privivik.japanese.model.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ContributeJsonObject {

    @SerializedName("result")
    @Expose
    var result: ListContributeJsonObject.Result? = null

    /**
     * Nullable, so a missing status stays null rather than reading as 0.
     */
    @SerializedName("status")
    @Expose
    var status: Int? = null

}
