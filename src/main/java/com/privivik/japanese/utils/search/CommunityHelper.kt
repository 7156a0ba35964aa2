/*
 * Retrofit client for the community page, built lazily by the apiPrivivikApi getter and kept in
 * sPrivivikApi for later reads. The contribution list is a POST whose JSON body the caller builds.
 * The three rankings are GETs with no parameters, and Gson parses each into
 * ContributeRankJSONObject.
 */
package com.privivik.japanese.utils.search

import com.privivik.japanese.model.json.ContributeNewJSONObject
import com.privivik.japanese.model.json.ContributeRankJSONObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The community page: latest contributions ({skip, take[, dict]}) and contributor ranking by
 * week, month and year.
 */
object CommunityHelper {
    interface PrivivikApi {
        /**
         * Paging and the optional dictionary filter travel in the request body rather than the
         * query string.
         */
        @POST("api/get-contributes")
        fun getContributes(@Body jsonBody: RequestBody): Observable<ContributeNewJSONObject>

        @GET("api/contribute-rank/week")
        fun getContributeRankWeek(): Observable<ContributeRankJSONObject>

        @GET("api/contribute-rank/month")
        fun getContributeRankMonth(): Observable<ContributeRankJSONObject>

        @GET("api/contribute-rank/year")
        fun getContributeRankYear(): Observable<ContributeRankJSONObject>
    }

    private var sPrivivikApi: PrivivikApi? = null

    /**
     * This is a property getter, not a function as in the sibling helpers; the null check means
     * only the first read builds the client.
     */
    val apiPrivivikApi: PrivivikApi get() {
        if (sPrivivikApi == null) {
            sPrivivikApi = Retrofit.Builder()
                .baseUrl("https://api.dictionary.example/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }
}
