/*
 * Fetches news articles by id in the background and stores the ones not already saved.
 * startScheduleDownloadNews puts the ids and an easy-or-regular flag into input data and enqueues
 * a one-time request that waits for a network connection. doWork reads them back and skips ids the
 * word database already holds. It calls getDetailNews for each remaining id and inserts everything
 * fetched in one call with the same flag. getDetailNews keeps the raw JSON and turns the publish
 * date into epoch milliseconds, using the current time when the date cannot be parsed.
 */
package com.privivik.japanese.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.news.NewsContentJSONObject
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadNewsWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Returns success even when every fetch failed, so WorkManager does not retry this work.
     */
    override fun doWork(): Result {
        val ids = inputData.getStringArray(ARGUMENT_NEWS_ID)
        // A missing flag defaults to easy news.
        val easyNews = inputData.getBoolean(ARGUMENT_NEWS_TYPE, true)
        val newsArr = ArrayList<NewsItem>()
        if (!ids.isNullOrEmpty()) {
            val myWorkDatabase = MyWordDatabase.getInstance(applicationContext)
            ids.forEach {
                if (it != null) {
                    // Ids that are already stored are skipped before any network request is made.
                    val check = myWorkDatabase.isExistsNews(it)
                    if (check.not()) {
                        val item = getDetailNews(it, easyNews)
                        item?.let { newsItem ->
                            newsArr.add(newsItem)
                        }
                    }
                }
            }
            // Runs once per job, even with an empty list when every id was already stored or
            // failed to fetch.
            myWorkDatabase.insertNews(newsArr, easyNews)
        }
        return Result.success()
    }

    /**
     * Returns null when the body is missing, the JSON has no result, or an IO or JSON syntax error
     * occurs. A bad date alone does not drop the item.
     */
    private fun getDetailNews(id: String, easyNews: Boolean): NewsItem? {
        val request = Request.Builder().url("https://news.example/api/news/$id")
            .build()
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(2500L, TimeUnit.MILLISECONDS)
                .readTimeout(2500L, TimeUnit.MILLISECONDS)
                .build()
            val response = client.newCall(request).execute()
            val body = response.body()
            val json = body?.string() ?: return null
            val jsonObject = Gson().fromJson(json, NewsContentJSONObject::class.java)
            if (jsonObject.result == null) return null
            val newsItem = NewsItem()
            newsItem.json = json
            newsItem.id = id

            newsItem.pubdate = try {
                val sdfInput = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                if (easyNews) {
                    // Easy news dates are parsed as they come, in the device's default time zone,
                    // because the formatter's zone is changed only in the other branch.
                    sdfInput.parse(jsonObject.result!!.pubDate!!)?.time ?: System.currentTimeMillis()
                } else {
                    // Converts "M/d/yyyy h:m:s AM|PM" into the "yyyy-MM-dd HH:mm:ss" form
                    val timeStrTemp = jsonObject.result!!.pubDate!!.replace(" +09:00", "")
                    // Regular news times are read as GMT+09:00 once the offset suffix has been
                    // stripped.
                    sdfInput.timeZone = TimeZone.getTimeZone("GMT+09:00")
                    var timeStr = timeStrTemp.replace("\\s+".toRegex(), " ").trim()
                    val slitsTime = timeStr.split(" ")
                    if (slitsTime.size >= 3) {
                        var month = ""
                        var day = ""
                        var year = ""
                        val slitsDate = slitsTime[0].split("/")
                        // With fewer than three date parts the fields stay empty, so the rebuilt
                        // string fails to parse and the catch below uses the current time.
                        if (slitsDate.size >= 3) {
                            month = slitsDate[0]
                            if (month.length == 1) month = "0$month"
                            day = slitsDate[1]
                            if (day.length == 1) day = "0$day"
                            year = slitsDate[2]
                        }

                        var hour = ""
                        var minute = ""
                        var second = ""

                        val slitsAllTime = slitsTime[1].split(":")
                        if (slitsAllTime.size >= 3) {
                            hour = slitsAllTime[0]
                            // Converts 12-hour time to 24-hour time: 7 PM gives 7 % 12 + 12 = 19,
                            // 12 AM gives 0 (padded to 00), and 12 PM gives 12.
                            if (slitsTime[2] == "PM" || slitsTime[2] == "AM") hour = (Integer.parseInt(hour) % 12 + (if (slitsTime[2] == "PM") 12 else 0)).toString()
                            if (hour.length == 1) hour = "0$hour"
                            minute = slitsAllTime[1]
                            if (minute.length == 1) minute = "0$minute"
                            second = slitsAllTime[2]
                            if (second.length == 1) second = "0$second"
                        }
                        // For example, month 3, day 5 and 7:05:03 PM come out as 03, 05 and
                        // 19:05:03 in the yyyy-MM-dd HH:mm:ss layout.
                        timeStr = "$year-$month-$day $hour:$minute:$second"
                        sdfInput.parse(timeStr)?.time ?: System.currentTimeMillis()
                    } else {
                        // Fewer than three space-separated tokens means there is no AM/PM part, so
                        // the original string is parsed directly.
                        sdfInput.parse(jsonObject.result!!.pubDate!!)?.time ?: System.currentTimeMillis()
                    }
                }
            } catch (e: ParseException) {
                e.printStackTrace(); System.currentTimeMillis()
            } catch (e: NumberFormatException) {
                e.printStackTrace(); System.currentTimeMillis()
            }
            return newsItem
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }
        return null
    }

    companion object {
        const val ARGUMENT_NEWS_ID = "ARGUMENT_NEWS_ID"
        const val ARGUMENT_NEWS_TYPE = "ARGUMENT_NEWS_TYPE"

        /**
         * Null entries in ids are accepted, and doWork skips them.
         */
        fun startScheduleDownloadNews(context: Context, ids: Array<String?>, isEasy: Boolean) {
            val data = Data.Builder()
                .putBoolean(ARGUMENT_NEWS_TYPE, isEasy)
                .putStringArray(ARGUMENT_NEWS_ID, ids)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(DownloadNewsWorker::class.java)
                .setInputData(data)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
