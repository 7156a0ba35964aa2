package com.privivik.japanese.jlpttest.utils

import com.privivik.japanese.jlpttest.model.TestObj
import com.privivik.japanese.jlpttest.model.TestsJSONObject
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * JLPT practice tests: the list of tests of one level ("n1".."n5") and the content of one test.
 * The same host serves the tests' audio under api/upload/media/.
 */
object GetJLPTTestHelper {
    interface Api {
        @GET("api/tests/{level}")
        fun getListTestByLevel(@Path("level") level: String): Observable<TestsJSONObject>

        @GET("api/test/{id}")
        fun getTestContent(@Path("id") id: String): Observable<TestObj>
    }

    private var sApi: Api? = null

    val api: Api get() {
        if (sApi == null) {
            sApi = Retrofit.Builder()
                .baseUrl("http://jlpt.example/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api::class.java)
        }
        return sApi!!
    }
}
