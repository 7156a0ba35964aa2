/*
 * Sends news-related requests to a fixed dictionary server through one lazily built Retrofit
 * client. The nested interface declares the endpoints: posting a news translation, fetching a
 * translation list, rating a news item and fetching a translation count. Only voting is wrapped
 * here. It runs the request on the IO scheduler, delivers the result on the Android main thread,
 * and reports the outcome through an optional boolean callback.
 */
package com.privivik.japanese.utils.news

import com.privivik.japanese.listener.BooleanCallback
import com.privivik.japanese.model.news.BadgeTranslate
import com.privivik.japanese.model.news.NewsTranslatesJSONObject
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

object GetNewsTranslateHelper {
    private var apiPrivivikApi: ApiPrivivikApi? = null
    /**
     * The property getter would otherwise compile to a JVM method named getApi, which clashes with
     * the explicit getApi() below. Renaming the getter avoids that signature conflict.
     */
    @get:JvmName("apiProperty")
    val api: ApiPrivivikApi get() = getApi()

    /**
     * Builds the client on first call and reuses it afterwards. Retrofit tries converters in the
     * order they were added, so scalar types such as String are handled before Gson handles the
     * JSON models.
     */
    fun getApi(): ApiPrivivikApi {
        if (apiPrivivikApi == null) {
            apiPrivivikApi = Retrofit.Builder()
                .baseUrl("https://api.dictionary.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiPrivivikApi::class.java)
        }
        return apiPrivivikApi!!
    }

    fun sendRequestVote(
        deviceId: String, sendStatus: Int, newsId: String, uuid: String,
        compositeDisposable: CompositeDisposable, callback: BooleanCallback?
    ) {
        // Empty body; the vote is carried in the query parameters.
        val body = RequestBody.create(null, ByteArray(0))
        // The arguments are positional: deviceId fills the uuid query, sendStatus fills rate,
        // newsId fills news_id and uuid fills createid.
        getApi().sendRequestVote(body, deviceId, sendStatus.toString(), newsId, uuid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Response<ResponseBody?>> {
                override fun onSubscribe(d: Disposable) {
                    // Putting the subscription in the caller's composite lets the caller cancel an
                    // in-flight vote by clearing or disposing that composite.
                    compositeDisposable.add(d)
                }

                override fun onNext(newsTranslatesJSONObjectResponse: Response<ResponseBody?>) {
                    // The Response wrapper means HTTP error statuses arrive here rather than in
                    // onError. The callback then gets false for any non-2xx code.
                    callback?.execute(newsTranslatesJSONObjectResponse.isSuccessful)
                }

                override fun onError(e: Throwable) {
                    // Network or conversion failures report false, so the callback hears back once
                    // on both paths.
                    callback?.execute(false)
                }

                override fun onComplete() {}
            })
    }

    interface ApiPrivivikApi {
        @POST("ej/api/addnews?")
        fun sendNewsTranslate(
            @Body body: RequestBody?,
            @Query("uuid") uuid: String?,
            @Query("id") id: String?,
            @Query("contrycode") contrycode: String?,
            @Query("username") username: String?,
            @Query("content") content: String?
        ): Observable<Response<ResponseBody?>>

        /**
         * All three values go into the URL path in this order. None of them is sent as a query
         * parameter.
         */
        @GET("ej/api/news/{newsId}/{lag_code}/{device_id}")
        fun getListTranslate(
            @Path("newsId") newId: String?,
            @Path("lag_code") lag_code: String?,
            @Path("device_id") device_id: String?
        ): Observable<NewsTranslatesJSONObject?>

        @POST("ej/api/ratting?")
        fun sendRequestVote(
            @Body body: RequestBody?,
            @Query("uuid") uuid: String?,
            @Query("rate") rate: String?,
            @Query("news_id") new_id: String?,
            @Query("createid") createId: String?
        ): Observable<Response<ResponseBody?>>

        @GET("ej/api/gettrans/{id_news}/{lag_code}")
        fun getNumberTranslate(
            @Path("id_news") id: String?,
            @Path("lag_code") lag_code: String?
        ): Observable<BadgeTranslate?>
    }
}
