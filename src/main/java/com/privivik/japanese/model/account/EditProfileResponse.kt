package com.privivik.japanese.model.account

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Answer of edit-profile; status 200 is success. An empty one stands for a failed request.
 */
class EditProfileResponse {
    @SerializedName("status")
    @Expose
    var status: Int? = null

    @SerializedName("message")
    @Expose
    var message: String? = null
}
