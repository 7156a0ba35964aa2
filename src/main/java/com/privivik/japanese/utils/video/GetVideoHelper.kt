/*
 * Lazily builds one Retrofit client for the lyrics and video-search API and shares it through the
 * companion object. Callers read pikaApi, which creates the client on first access with RxJava2
 * call adapters and Gson conversion. They then call getLyrics or searchVideo, which return
 * Observables that parse the JSON replies into LyricsJsonObject or VideoJsonObject.
 */
package com.privivik.japanese.utils.video

import com.privivik.japanese.model.video.LyricsJsonObject
import com.privivik.japanese.model.video.VideoJsonObject
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

class GetVideoHelper {
    interface PikaApi {
        @GET("api/SongSentences/getSentenceLyricVoice")
        fun getLyrics(
            @Query("song_id") song_id: Int,
            @Query("language_code") language_code: String
        ): Observable<LyricsJsonObject>

        /**
         * The Kotlin parameter offset is sent to the server as the skip query parameter.
         */
        @GET("api/Songs/searchJapaneseVoice")
        fun searchVideo(
            @Query("keyword") query: String,
            @Query("limit") limit: Int,
            @Query("skip") offset: Int
        ): Observable<VideoJsonObject>
    }

    companion object {
        private var retrofitApi: PikaApi? = null
        val pikaApi: PikaApi
            get() {
                // The client is built only on the first read, and later reads return the cached
                // instance.
                if(retrofitApi == null){
                    retrofitApi = Retrofit.Builder()
                        .baseUrl("https://pikasmart.com/")
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build().create(PikaApi::class.java)
                }
                return retrofitApi!!
            }
    }
}
