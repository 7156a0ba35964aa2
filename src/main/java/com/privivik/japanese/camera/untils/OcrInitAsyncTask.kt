package com.privivik.japanese.camera.untils

import android.content.Context
import android.os.AsyncTask
import com.privivik.japanese.listener.StringCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Prepares the offline text-recognition data under the given folder: `<folder>/tessdata/<lang>.traineddata`.
 * With [checkOnly] it only makes sure the tessdata folder exists; otherwise it also downloads the
 * language file when it is missing. The callback gets the folder on success, or "" on failure;
 * the caller checks the file itself. ocrEngineMode is the recogniser mode the data is meant for.
 */
@Suppress("DEPRECATION")
class OcrInitAsyncTask(
    private val context: WeakReference<Context>,
    private val languageCode: String,
    private val languageName: String,
    private val checkOnly: Boolean,
    private val ocrEngineMode: Int,
    private val callback: StringCallback
) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String?): String {
        val path = params.firstOrNull() ?: return ""
        val tessDir = File(path, "tessdata")
        if (!tessDir.isDirectory && !tessDir.mkdirs()) return ""
        if (checkOnly) return path
        val data = File(tessDir, "$languageCode.traineddata")
        if (data.exists() && data.length() > 0) return path
        return if (download(data)) path else ""
    }

    /** Writes to a temporary file first, so a broken download never looks like data. */
    private fun download(target: File): Boolean {
        val tmp = File(target.parentFile, target.name + ".download")
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.MINUTES)
                .build()
            val request = Request.Builder().url(OCR_DATA_URL + target.name).build()
            client.newCall(request).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) return false
                body.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            }
            tmp.renameTo(target)
        } catch (e: IOException) {
            e.printStackTrace()
            tmp.delete()
            false
        }
    }

    override fun onPostExecute(result: String) {
        // Nothing is reported once the screen that asked is gone.
        if (context.get() != null) callback.execute(result)
    }

    companion object {
        /** Where the app's data host serves the recognition data files, by file name. */
        private const val OCR_DATA_URL = "https://data.dictapp.example/tessdata/"
    }
}
