/*
 * Supplies one shared Retrofit client for the search_ja endpoint, which returns an Observable of
 * JaJaJsonObject decoded by Gson. The client is built the first time privivikApi is read, kept in
 * the companion and reused by every caller.
 */
package com.privivik.japanese.utils.search

import com.privivik.japanese.model.json.JaJaJsonObject
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

class GetJaJaHelper {

    interface PrivivikApi {

        @GET("api/search_ja/{query}")
        fun getJaJaDict(@Path("query") query: String): Observable<JaJaJsonObject>
    }

    companion object {
        private var sPrivivikApi: PrivivikApi? = null

        /**
         * No OkHttpClient is passed here, so Retrofit's default client and its timeouts apply.
         */
        val privivikApi: PrivivikApi get() {
            if (sPrivivikApi == null) {
                sPrivivikApi = Retrofit.Builder()
                    .baseUrl("http://dictionary.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(PrivivikApi::class.java)
            }
            return sPrivivikApi!!
        }
    }
}
