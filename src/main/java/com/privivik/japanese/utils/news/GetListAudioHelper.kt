/*
 * Builds the list of downloaded news audio on a background thread and hands it to the callback on
 * the main thread. doInBackground scans the folder given as the first parameter. It keeps
 * non-directory .mp3 files whose base name matches a news record in MyWordDatabase and makes each
 * AudioItem from that record's title and image plus the file path. onPostExecute then passes the
 * list to listAudioCallback.
 */
package com.privivik.japanese.utils.news

import android.content.Context
import android.os.AsyncTask

import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.ListAudioCallback
import com.privivik.japanese.model.news.AudioItem

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

class GetListAudioHelper(context: Context, private val listAudioCallback: ListAudioCallback) :
    AsyncTask<String, Void, MutableList<AudioItem>>() {

    /**
     * If the context has been collected, every file is skipped and the list comes back empty.
     */
    private val context = WeakReference(context)

    override fun doInBackground(vararg params: String?): MutableList<AudioItem> {
        if (params.isEmpty()) return ArrayList()
        val data = mutableListOf<AudioItem>()
        // A missing or unreadable folder makes listFiles return null, which is treated as empty.
        for (file in File(params[0]!!).listFiles() ?: emptyArray()) {
            this.context.get()?.let {
                if (!file.isDirectory && file.name.endsWith(".mp3")) {
                    MyWordDatabase.getInstance(it).getNewsById(file.name.replace(".mp3", ""))
                        ?.let { newsItem ->
                            val audioItem = AudioItem(
                                newsItem.title,
                                file.absolutePath,
                                newsItem.image ?: "",
                                file.name.replace(".mp3", "")
                            )
                            data.add(audioItem)
                        }

                }
            }
        }
        return data
    }

    override fun onPostExecute(result: MutableList<AudioItem>) {
        super.onPostExecute(result)
        listAudioCallback.execute(result)
    }
}
