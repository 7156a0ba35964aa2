/*
 * Declares a Retrofit API for sharing word categories. One POST returns a share hash, and another
 * fetches a category with its notes by hash, using Gson classes as responses. getPrivivikApi
 * builds one Retrofit client with the RxJava2 call adapter and the Gson converter on its first
 * call and caches it in the companion. Later calls reuse that client, so the methods return
 * Observables whose request runs when they are subscribed.
 */
package com.privivik.japanese.utils.myword

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

class CategoryShareHelper {

    interface PrivivikApi {
        /**
         * This relative path resolves against the base URL, while the leading slash below resolves
         * from the host root; here both end up under the root because the base URL has no other
         * path.
         */
        @POST("api/category-share")
        fun getShareHash(@Body jsonBody: RequestBody?): Observable<shareHashObj>

        @POST("/api/get-category-share")
        fun getCategoryByShareHash(@Body jsonBody: RequestBody?): Observable<CategoryCloneObj>
    }

    /**
     * Has no Gson annotations, so the JSON keys must match the property names shareHash and
     * status; the empty constructor lets Gson create it.
     */
    class shareHashObj {
        var shareHash: String? = null
        var status = 0

        constructor() {}
        constructor(shareHash: String, status: Int) {
            this.shareHash = shareHash
            this.status = status
        }
    }

    class CategoryCloneObj {
        @Expose
        @SerializedName("categoryName")
        var categoryName: String? = null

        @Expose
        @SerializedName("isMore")
        var isMore: Boolean? = null

        @Expose
        @SerializedName("message")
        var message: String? = null

        @Expose
        @SerializedName("notes")
        var notes: List<Note>? = null

        @Expose
        @SerializedName("page")
        var page: Int? = null

        @Expose
        @SerializedName("shareHash")
        var shareHash: String? = null

        @Expose
        @SerializedName("status")
        var status: Int? = null

    }

    /**
     * One item of the notes list in a shared category response.
     */
    class Note {
        @Expose
        @SerializedName("idx")
        var idx: String? = null

        @Expose
        @SerializedName("noteMean")
        var noteMean: String? = null

        @Expose
        @SerializedName("noteName")
        var noteName: String? = null

        @Expose
        @SerializedName("type")
        var type: String? = null
    }

    companion object {
        private var cachedPrivivikApi: PrivivikApi? = null
        fun getPrivivikApi(): PrivivikApi {
            if (cachedPrivivikApi == null) {
                val mRetrofit = Retrofit.Builder()
                        .baseUrl("https://api.wordbook.example/")
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                cachedPrivivikApi = mRetrofit.create(PrivivikApi::class.java)
            }
            // The elvis turns the nullable cache into the non-null return type, since the field
            // has just been assigned.
            return cachedPrivivikApi ?: throw NullPointerException()
        }
    }
}
