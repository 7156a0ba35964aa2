/*
 * Looks up the device's city and country from the ipinfo.io JSON endpoint and saves them into
 * preferences in the background. startGetLocation enqueues a one-time, network-constrained request
 * under a unique name. doWork runs the lookup through getLocation, which returns quietly on an
 * empty response or on any IO or JSON error.
 */
package com.privivik.japanese.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.privivik.japanese.utils.PreferencesHelper
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

class GetLocationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Returns success whether or not anything was stored, so the work is not retried.
     */
    override fun doWork(): Result {
        val preferencesHelper = PreferencesHelper(applicationContext)
        getLocation(preferencesHelper)
        return Result.success()
    }

    private fun getLocation(preferencesHelper: PreferencesHelper) {
        // Only the connect timeout is shortened, and the read timeout keeps the client default.
        val client = OkHttpClient.Builder()
            .connectTimeout(1500L, TimeUnit.MILLISECONDS)
            .build()
        val request = Request.Builder().url("https://ipinfo.io/json")
            .header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36"
            )
            .build()
        try {
            val response = client.newCall(request).execute()
            val body = response.body()
            val html: String? = body?.string()
            if (html.isNullOrEmpty()) {
                return
            }
            val jsonObject = JSONObject(html)
            // Each field is written only when its key is present, so a missing key leaves the
            // value stored before.
            if (jsonObject.has("city")) {
                preferencesHelper.cityPremium = jsonObject.getString("city")
            }

            if (jsonObject.has("country")) {
                preferencesHelper.countryPremium = jsonObject.getString("country")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {

        fun startGetLocation(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(GetLocationWorker::class.java)
                .setConstraints(constraints)
                .build()
            try {
                // REPLACE cancels any unfinished request already queued under this name, so
                // repeated calls keep only the latest request.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("InitConfigWorker", ExistingWorkPolicy.REPLACE, request)
            } catch (ex: IllegalStateException){
                ex.printStackTrace()
            }
        }
    }

}
