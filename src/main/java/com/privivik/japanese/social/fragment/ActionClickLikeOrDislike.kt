/*
 * Sends a like/dislike or its undo on the IO dispatcher as a JSON body of token, id, action and
 * type; isUn picks the undo endpoint, and an IOException is printed rather than thrown.
 */
package com.privivik.japanese.social.fragment

import com.privivik.japanese.social.untils.SocialHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody

internal suspend fun actionClickLikeOrDislike(
    token: String,
    id: Int,
    action: Int,
    type: Int,
    isUn: Boolean
) = withContext(Dispatchers.IO) {
    // For token abc, id 5, action 1 and type 2 this gives {"token": "abc","id": 5,"action":
    // 1,"type": 2 }.
    val param =
        "{\"token\": \"$token\",\"id\": $id,\"action\": $action,\"type\": $type }"
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        param
    )
    try {
        if (isUn) {
            SocialHelper.privivikApiHttp.postUnlikeOrUndislike(body).execute()
        } else {
            SocialHelper.privivikApiHttp.postLikeOrDislike(body).execute()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
