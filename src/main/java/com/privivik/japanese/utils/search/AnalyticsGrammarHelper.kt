/*
 * Retrofit client for grammar analysis. The caller builds a JSON RequestBody and subscribes to the
 * Observable, which Gson turns into GrammarAnalytics. The client is built on the first
 * getPrivivikApi call and reused from sPrivivikApi after that.
 */
package com.privivik.japanese.utils.search

import com.privivik.japanese.model.json.GrammarAnalytics
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Finds the grammar points used in a Japanese text ({"text": …}).
 */
object AnalyticsGrammarHelper {
    interface PrivivikApi {
        /**
         * Sent as a POST with the caller's body as is, so its content type is whatever the caller
         * gave it.
         */
        @POST("api/grammar-analytics")
        fun getGrammars(@Body jsonBody: RequestBody): Observable<GrammarAnalytics>
    }

    private var sPrivivikApi: PrivivikApi? = null

    fun getPrivivikApi(): PrivivikApi {
        if (sPrivivikApi == null) {
            sPrivivikApi = Retrofit.Builder()
                .baseUrl("https://dictionary.example/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }
}
