/*
 * Sends a user feedback report, made of an integer and a text message, to a remote endpoint as a
 * background job. The companion packs both values into WorkManager input data and enqueues one
 * unique job that waits for a network connection. Later, doWork reads the values back, builds a
 * JSON body and posts it through sendReport. The job succeeds only when the server answers HTTP
 * 200; any other outcome ends as a failure with no retry.
 */
package com.privivik.japanese.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class ReportWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {
    companion object {
        const val WORK_NAME = "Send report"
        const val ARGUMENT_FAVORITE = "ARGUMENT_FAVORITE"
        const val ARGUMENT_MESSAGE = "ARGUMENT_MESSAGE"
        fun startScheduleSendReport(context: Context, favorite: Int, message: String) {
            val builder: Data.Builder = Data.Builder()
            builder.putInt(ARGUMENT_FAVORITE, favorite)
                .putString(ARGUMENT_MESSAGE, message)
            val data: Data = builder.build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(ReportWorker::class.java).setInputData(data)
                    .setConstraints(constraints).build()

            // With REPLACE, an unfinished earlier job under the same name is cancelled, so only
            // the latest report is sent.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }

    override fun doWork(): Result {
        // A missing key yields 0.
        val favorite = inputData.getInt(ARGUMENT_FAVORITE, 0)
        val message = inputData.getString(ARGUMENT_MESSAGE)
        // Quoted and escaped JSON string literal of the message
        val content = Gson().toJson(message.toString())
        // Example: favorite 3 and message hi produce { "favorite": 3, "content": "hi" }.
        return if (sendReport("{ \"favorite\": $favorite, \"content\": $content }")) Result.success() else Result.failure()
    }

    /**
     * Returns true only for status 200, so even another 2xx code counts as failure. An IOException
     * is caught and printed, and the method then returns false.
     */
    private fun sendReport(query: String): Boolean {
        val okHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build()
        val requestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), query)
        val request: Request = Request.Builder()
            .url("https://api.service.example/api/users/feedback")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36"
            )
            .post(requestBody)
            .build()

        try {
            // use closes the response once the status has been read.
            return okHttpClient.newCall(request).execute().use { it.code() == 200 }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return false
    }
}
