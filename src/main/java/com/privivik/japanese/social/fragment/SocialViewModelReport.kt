/*
 * Posts a report as JSON through the shared API client, blocking on the call off the main thread
 * and logging, not rethrowing, IO failures.
 */
package com.privivik.japanese.social.fragment

import com.privivik.japanese.social.untils.SocialHelper
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

// Sends the report on the IO dispatcher; double quotes are stripped from the reason.
internal suspend fun report(token: String, id: Int, type: Int, reason: String) {
    withContext(Dispatchers.IO) {
        // quote escapes and wraps each string while id and type go in as bare numbers, so reason
        // say "hi" is sent as "say hi".
        val json = "{\"token\":${JSONObject.quote(token)},\"id\": $id,\"type\": $type,\"reason\": ${JSONObject.quote(reason.replace("\"", ""))}}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        try {
            // execute() is synchronous, hence the IO context; the response is discarded.
            SocialHelper.privivikApi.report(body).execute()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
