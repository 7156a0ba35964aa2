/*
 * Fetches a list of AppOffer entries from a JSON file chosen by the app's language. A caller
 * passes fileName to apiService.getAppSuggestion and subscribes to the returned Observable. Gson
 * turns the JSON array into the list.
 */
package com.privivik.japanese.utils

import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.AppOffer

import io.reactivex.Observable

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

class GetAppSuggestionHelper {
    interface PrivivikService {
        /**
         * The {file} segment is replaced with the given name, for example "ko.json", and that name
         * is URL-encoded as a path segment.
         */
        @GET("apps/dictapp/moreapp_android/{file}")
        fun getAppSuggestion(@Path("file") file: String): Observable<List<AppOffer>>
    }

    companion object {
        private var privivikService: PrivivikService? = null

        /**
         * Built on first access and then cached in privivikService. Every later read returns the
         * same instance.
         */
        val apiService: PrivivikService
            get() {
                val endPointURL = "https://appvendor.example/"
                if (null == privivikService) {
                    privivikService = Retrofit.Builder()
                        .baseUrl(endPointURL)
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(PrivivikService::class.java)
                }
                return privivikService!!
            }

        /**
         * Recomputed on every read, so a change of app language takes effect on the next request.
         * "fil-PH" maps to "fil.json" and "zh-TW" maps to "zh-tw.json". Any code not listed, for
         * example "fr", falls back to "en.json".
         */
        val fileName: String get() {
            return when (MyDatabase.getLanguageApp()) {
                "vi" -> "vi.json"
                "id" -> "id.json"
                "ko" -> "ko.json"
                "ja" -> "ja.json"
                "fil-PH" -> "fil.json"
                "zh-CN" -> "zh-cn.json"
                "zh-TW" -> "zh-tw.json"
                else -> "en.json"
            }
        }
    }
}
