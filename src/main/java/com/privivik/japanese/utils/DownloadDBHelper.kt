/*
 * Builds one Retrofit client, on first use, for downloading files from an absolute URL. It returns
 * each response as an RxJava Observable of the raw body, so the caller can read the status code
 * and stream the bytes itself.
 */
package com.privivik.japanese.utils

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

object DownloadDBHelper {

    /**
     * Stays null until privivikApi is first read. After that, the same instance is reused.
     */
    private var sPrivivikApi: PrivivikApi? = null

    val privivikApi: PrivivikApi get() {
        if (null == sPrivivikApi) {
            // Both the connect and read timeouts are three minutes, so a slow download is not cut
            // off by the shorter OkHttp defaults.
            val httpClient = OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.MINUTES).readTimeout(3, TimeUnit.MINUTES)
            val retrofit = Retrofit.Builder()
                    .baseUrl("https://data.dictapp.example/")
                    .client(httpClient.build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
            sPrivivikApi = retrofit.create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }

    interface PrivivikApi {
        @Streaming
        @GET
        fun downloadFileByUrl(@Url fileUrl: String): Observable<Response<ResponseBody>>
    }
}
