/*
 * Lazily builds one Retrofit service that fetches a JSON configuration file and converts it with
 * Gson into AdsInfo. The method returns a plain Call, which the caller runs with execute or
 * enqueue.
 */
package com.privivik.japanese.utils

import com.privivik.japanese.model.json.AdsInfo

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

object GetAdsInfoHelper {
    /**
     * Created on the first getPrivivikApi call and reused afterwards.
     */
    private var privivikApi: PrivivikApi? = null

    fun getPrivivikApi(): PrivivikApi {
        if (null == privivikApi) {
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://appvendor.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            privivikApi = retrofit.create(PrivivikApi::class.java)
        }
        return privivikApi!!
    }

    interface PrivivikApi {

        /**
         * The relative path is resolved against the base URL given in getPrivivikApi.
         */
        @GET("apps/dictapp/config_android.json")
        fun getAdsInfo(): Call<AdsInfo>

    }

}
