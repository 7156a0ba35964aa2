/*
 * Lazily builds one Retrofit service for the account endpoints and hands it out through
 * privivikApi. The first read of the getter builds the service with the client from
 * Logger.getLogging, the RxJava2 call adapter and the Gson converter, then stores it in
 * sPrivivikApi so later reads reuse it. Every endpoint takes a caller-built RequestBody. All of
 * them return an Observable except initLoginSync, whose Call does nothing until the caller
 * executes or enqueues it.
 */
package com.privivik.japanese.utils.account

import com.privivik.japanese.model.account.Account
import com.privivik.japanese.utils.Logger
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

object AccountHelper {
    interface PrivivikApi{
        @POST("api/login")
        fun loginWithEmail(@Body jsonBody: RequestBody): Observable<Account>
        @POST("api/loginWith")
        fun postLoginSocialNetWork(@Body jsonBody: RequestBody):  Observable<Account>
        @POST("api/reset-password")
        fun resetPassword(@Body jsonBody: RequestBody): Observable<Account>
        /**
         * This fixed User-Agent header is sent only with this request and with register below, not
         * with the other account calls.
         */
        @Headers("User-Agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36")
        @POST("api/init-login")
        fun initLoginSync(@Body jsonBody: RequestBody): Call<Account>
        @Headers("User-Agent: Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) coc_coc_browser/53.2.123 Chrome/47.2.2526.123 Safari/537.36")
        @POST("api/register")
        fun register(@Body jsonBody: RequestBody): Observable<Account>
    }
    private var sPrivivikApi: PrivivikApi? = null

    /**
     * Each read goes through this getter, so the build cost is paid only on the first read.
     */
    val privivikApi: PrivivikApi get() {
        if (sPrivivikApi == null) {
            sPrivivikApi = Retrofit.Builder()
                    .baseUrl("https://api.dictionary.example/")
                    .client(Logger.getLogging())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(PrivivikApi::class.java)
        }
        // sPrivivikApi is a mutable property, so it cannot be smart-cast; the elvis throw gives a
        // non-null return type.
        return sPrivivikApi ?: throw NullPointerException()
    }

}
