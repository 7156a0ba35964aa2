/*
 * Retrofit client for the news service, built on first use and then reused from sPrivivikApi.
 * getPrivivikApi() and the privivikApi property hand out the same instance. Gson fills the easy
 * and difficult list classes. Their items differ only in the type of key, and both point to a
 * shared Value that holds a title and an image.
 */
package com.privivik.japanese.utils.news

import com.privivik.japanese.model.news.NewsContentJSONObject
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * News lists (easy and difficult, paged from 1) and the content of one article.
 */
object GetNewsHelper {
    interface PrivivikApi {
        /**
         * page and limit go into the query string, for example page=2&limit=20.
         */
        @GET("api/news/easy")
        fun getNewsEasy(@Query("page") page: Int, @Query("limit") limit: Int): Observable<EasyNewsJSONObject>

        @GET("api/news/difficult")
        fun getNewsDifficult(@Query("page") page: Int, @Query("limit") limit: Int): Observable<DifficultNewsJSONObject>

        /**
         * The id fills the {id} path segment, and Retrofit URL-encodes it.
         */
        @GET("api/news/{id}")
        fun getNewsContent(@Path("id") id: String): Observable<NewsContentJSONObject>
    }

    /**
     * An easy item's key is its date text ("yyyy-MM-dd HH:mm:ss").
     */
    class EasyNewsJSONObject {
        /**
         * Gson leaves this null when the reply has no results field, so callers must check before
         * looping.
         */
        var results: List<Item>? = null

        class Item {
            var id: String? = null
            var key: String? = null
            var value: Value? = null
        }
    }

    /**
     * A difficult item's key is its time in epoch milliseconds.
     */
    class DifficultNewsJSONObject {
        var results: List<Item>? = null

        class Item {
            var id: String? = null
            var key: Long? = null
            var value: Value? = null
        }
    }

    class Value {
        var title: String? = null
        var image: String? = null
    }

    private var sPrivivikApi: PrivivikApi? = null

    fun getPrivivikApi(): PrivivikApi {
        if (sPrivivikApi == null) {
            sPrivivikApi = Retrofit.Builder()
                .baseUrl("https://news.example/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApi::class.java)
        }
        return sPrivivikApi!!
    }

    /**
     * Without this name the property's getter would compile to getPrivivikApi, which clashes on
     * the JVM with the function above.
     */
    @get:JvmName("privivikApiProperty")
    val privivikApi: PrivivikApi get() = getPrivivikApi()
}
