/*
 * Turns handwritten strokes into candidate words by posting them to a remote handwriting
 * recognition endpoint. getData wraps getListWord in a Single, so nothing runs until subscription,
 * and the blocking call runs on whatever scheduler the caller subscribes on. getListWord asks
 * createJson for the request body, posts it, and reads the candidate strings out of a nested array
 * in the reply. Failures to build the body or to read the reply give an empty or partial list
 * rather than an error; a missing response body is the exception.
 */
package com.privivik.japanese.utils.search

import android.util.JsonWriter
import com.privivik.japanese.view.handwrite.Ink
import io.reactivex.Single
import java.io.IOException
import java.io.StringWriter
import java.util.ConcurrentModificationException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException

object GetWordByPathHelper {
    fun getData(width: Int, height: Int, inks: List<Ink>): Single<List<String>> {
        return Single.fromCallable { getListWord(width, height, inks) }
    }

    private fun getListWord(width: Int, height: Int, inks: List<Ink>): List<String> {
        // A new client is built on every call, and the 2-second limit covers only connecting, not
        // reading the reply.
        val client = OkHttpClient.Builder().connectTimeout(2_000, TimeUnit.MILLISECONDS).build()
        val json = createJson(width, height, inks)
        val list = mutableListOf<String>()
        // A null body means createJson failed, so no request is sent and the empty list is
        // returned.
        if (json != null) {
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), json
            )
            val request = Request.Builder().url(
                "https://inputtools.google.com/request?itc=ja-t-i0-handwrit&app=translate"
            ).header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36"
            )
                .post(body).build()
            try {
                val response = client.newCall(request).execute()
                // A null body throws NullPointerException, which none of the catches below handle,
                // so it reaches the Single as an error.
                val byteStream = response.body()?.string() ?: throw NullPointerException()
                // Candidates are read at index 1, then 0, then 1. For example, if element 1 of the
                // reply is [[q, ["a","b"]]], the list becomes a, b.
                val result = JSONArray(byteStream).getJSONArray(1)
                val resultWrite = result.getJSONArray(0)
                val l1 = resultWrite.getJSONArray(1)
                l1?.apply {
                    // If getString fails partway through, the catch keeps the words already added,
                    // so the returned list can be partial.
                    for (i in 0 until l1.length()) {
                        list.add(l1.getString(i))
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        }
        return list
    }

    /**
     * Returns null if writing throws IOException, or if inks is changed while it is being
     * iterated.
     */
    private fun createJson(width: Int, height: Int, inks: List<Ink>): String? {
        val stringWriter = StringWriter()
        val jsonWriter = JsonWriter(stringWriter)
        try {
            jsonWriter.apply {
                beginObject()
                name("api_level").value("537.36")
                name("app_version").value(0.4)
                name("input_type").value(0L)
                name("device").value(
                    "5.0 (Macintosh; Intel Mac OS X 10_8_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36"
                )
                name("options").value("enable_pre_space")
                name("requests")
                beginArray()

                beginObject()
                name("writing_guide")
                beginObject()
                name("writing_area_width").value(width)
                name("writing_area_height").value(height)
                endObject()
                name("pre_context").value("")
                name("max_num_results").value(10)
                name("max_completions").value(0)
                name("ink")

                // Each Ink becomes one stroke array holding three arrays in order: x coordinates,
                // y coordinates, then timestamps.
                beginArray()
                inks.forEach {
                    beginArray()
                    // Each of the three arrays is built by its own writer into a string and
                    // inserted as a string value; the surrounding quotes are removed at the end.
                    val xsWritter = StringWriter()
                    val xsWriterJson = JsonWriter(xsWritter)
                    val ysWritter = StringWriter()
                    val ysWriterJson = JsonWriter(ysWritter)
                    val timesWritter = StringWriter()
                    val timesWriterJson = JsonWriter(timesWritter)
                    xsWriterJson.beginArray()
                    ysWriterJson.beginArray()
                    timesWriterJson.beginArray()
                    val points = it.points
                    val times = it.times
                    val size = points.size
                    for (i in 0 until size) {
                        xsWriterJson.value(points[i].x)
                        ysWriterJson.value(points[i].y)
                        // A timestamp is written only while times has an entry for index i. A
                        // stroke with fewer times than points gets a shorter times array, and
                        // times beyond the point count are dropped.
                        if (i < times.size) {
                            timesWriterJson.value(times[i])
                        }
                    }
                    xsWriterJson.endArray()
                    ysWriterJson.endArray()
                    timesWriterJson.endArray()
                    value(xsWritter.toString())
                    value(ysWritter.toString())
                    value(timesWritter.toString())
                    xsWriterJson.flush()
                    ysWriterJson.flush()
                    timesWriterJson.flush()
                    xsWriterJson.close()
                    ysWriterJson.close()
                    timesWriterJson.close()
                    endArray()
                }
                endArray()
                endObject()

                endArray()
                endObject()

                flush()
                close()
            }
            // Turns the quoted arrays into real ones: a stroke written as
            // ["[1,3]","[2,4]","[0,16]"] becomes [[1,3],[2,4],[0,16]].
            return stringWriter.toString().replace(Regex("\"\\["), "[").replace(Regex("]\""), "]")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ConcurrentModificationException) {
            e.printStackTrace()
        }
        return null
    }

}
