package com.privivik.japanese.utils.search

import com.privivik.japanese.model.json.ContributeJsonObject
import com.privivik.japanese.model.json.ListContributeJsonObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Community meanings of a grammar point or kanji (the word meanings go through
 * HandlerThreadGetContribute on the same host): list, add, update, delete and rate.
 */
object GetContributeHelper {
    interface PrivivikApi {
        @POST("api/get-mean")
        fun getContribute(@Body jsonBody: RequestBody): Observable<ListContributeJsonObject>

        @POST("api/add-mean")
        fun addContribute(@Body jsonBody: RequestBody): Observable<ContributeJsonObject>

        @POST("api/update-mean")
        fun updateContribute(@Body jsonBody: RequestBody): Observable<ContributeJsonObject>

        /**
         * The caller reads the raw JSON text of the answer.
         */
        @POST("api/delete-mean")
        fun deleteContribute(@Body jsonBody: RequestBody): Observable<String>

        @POST("api/rate-mean")
        fun postRate(@Body jsonBody: RequestBody): Observable<ContributeJsonObject>
    }

    private var sPrivivikApi: PrivivikApi? = null

    fun getPrivivikApi(): PrivivikApi {
        if (sPrivivikApi == null) {
            // Scalars first, so String answers stay raw text and the rest goes to Gson.
            sPrivivikApi = Retrofit.Builder()
                .baseUrl("https://api.dictionary.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }

    @get:JvmName("privivikApiProperty")
    val privivikApi: PrivivikApi get() = getPrivivikApi()
}
