/*
 * Follows or unfollows a target of the given type on the IO dispatcher by posting token, type and
 * followId as JSON; the body is the same for both, and only isUn chooses between the unfollow and
 * follow endpoints.
 */
package com.privivik.japanese.social.fragment

import com.privivik.japanese.social.untils.SocialHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody

internal suspend fun followOrUnfollowPost(
    token: String,
    type: String,
    followId: Int,
    isUn: Boolean
) = withContext(Dispatchers.IO) {
    val param =
        "{ \"token\": \"$token\", \"type\": \"$type\", \"followId\": $followId }"
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        param
    )

    try {
        if (isUn) {
            SocialHelper.privivikApiHttp.postUnfollowPost(body).execute()
        } else {
            SocialHelper.privivikApiHttp.postFollowPost(body).execute()
        }
    } catch (e: IOException) {
        // Network failures are only printed, so the caller's coroutine carries on as if the call
        // had run.
        e.printStackTrace()
    }
}
