/*
 * Follows or unfollows a category by posting token, action and category id as JSON on the IO
 * dispatcher; an IOException is printed and swallowed, so callers see no failure.
 */
package com.privivik.japanese.social.fragment

import com.privivik.japanese.social.untils.SocialHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody

internal suspend fun followOrUnfollowCategory(
    token: String,
    isUn: Boolean,
    id: Int
) = withContext(Dispatchers.IO) {
    // isUn true sends action -1, otherwise 1; for example id 7 with isUn gives
    // {"token":"…","action": -1,"category": 7}.
    val paramFollowCategory = StringBuilder().append("{\"token\":\"")
        .append(token)
        .append("\",\"action\": ")
        .append(if (isUn) -1 else 1)
        .append(",\"category\": ")
        .append(id)
        .append('}').toString()
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        paramFollowCategory
    )
    try {
        SocialHelper.privivikApi.followOrUnfollowCategory(body).execute()
    } catch (e: IOException) {
        e.printStackTrace()
    }
}
