/*
 * Looks up image URLs for a word, first by reading Google's image search page as raw text and
 * pulling URLs out with a caller-supplied regex, then by falling back to the PrivivikApi JSON
 * endpoint when that yields nothing or fails. Results and errors reach the caller through
 * urlCallback on the Android main thread. The Retrofit clients are built lazily and kept in the
 * companion, so all instances share them. Every subscription goes into compositeDisposable, and
 * clear() drops the callback and cancels them together.
 */
package com.privivik.japanese.utils.search

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.privivik.japanese.listener.ListStringCallback
import com.privivik.japanese.utils.LanguageHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class GetImageByWordHelper(private var urlCallback: ListStringCallback?) {

    /**
     * Collects every request this helper starts so clear() can cancel them all at once.
     */
    private val compositeDisposable = CompositeDisposable()

    interface GoogleApi {

        // The path already carries an empty q=, and Retrofit appends the word as a further q
        // parameter.
        @GET("/search?source=lnms&tbm=isch&q=")
        fun getImageUrls(@Query("q") word: String): Observable<String>
    }

    interface PrivivikApi {

        @GET("/api/link_img/{query}/24/0")
        fun getImageUrls(@Path("query") word: String): Observable<DataImage>
    }

    /**
     * Gson fills these from the body's "data" and "status" keys, and leaves them null when a key
     * is absent.
     */
    class DataImage {
        @SerializedName("data")
        @Expose
        var data_: Data_? = null

        @SerializedName("status")
        @Expose
        var status: Int? = null
    }

    class Data_ {

        @SerializedName("word")
        @Expose
        var word: String? = null

        @SerializedName("total_img")
        @Expose
        var totalImg: Int? = null

        @SerializedName("list_img")
        @Expose
        var listImg: MutableList<String>? = null
    }

    /**
     * Builds the client on first use and reuses it after that. The scalars converter hands back
     * the page body as a plain String, and connect and read each time out after 2.5 seconds.
     */
    private fun getGoogleApi(): GoogleApi {
        if (googleApi == null) {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .build()

            googleApi = Retrofit.Builder()
                .baseUrl("https://www.google.com/")
                .client(okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(GoogleApi::class.java)
        }

        return googleApi!!
    }

    /**
     * Uses the same lazy pattern as getGoogleApi, but decodes the body into DataImage with Gson.
     */
    private fun getPrivivikApi(): PrivivikApi {
        if (privivikApi == null) {
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(2500, TimeUnit.MILLISECONDS)
                .readTimeout(2500, TimeUnit.MILLISECONDS)
                .build()

            privivikApi = Retrofit.Builder()
                .baseUrl("https://dictionary.example/")
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrivivikApi::class.java)
        }

        return privivikApi!!
    }

    /**
     * The call runs on the io scheduler and is delivered on the main thread. A non-empty list goes
     * to the callback, while an empty list or any error, timeouts included, falls through to
     * getListUrlImageFromPrivivik. If urlCallback is already null when a success arrives, nothing
     * happens.
     */
    fun getListUrlImageByWord(word: String, regex: String) {
        compositeDisposable.add(
            getGoogleApi().getImageUrls(word).map {
                // Collect the first capture group of each match, at most 24 entries
                val matches: MutableList<String> = ArrayList()
                // The regex is compiled for each response and needs at least one group, because
                // group(1) throws otherwise and the throw lands in the error branch. A group that
                // took no part in a match adds "".
                val matcher = Pattern.compile(regex).matcher(it)
                while (matcher.find()) {
                    matches.add(matcher.group(1) ?: "")
                    if (matches.size >= 24) {
                        break
                    }
                }
                matches
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                if (urlCallback != null) {
                    if (!it.isNullOrEmpty()) {
                        urlCallback!!.execute(it)
                    } else {
                        getListUrlImageFromPrivivik(word)
                    }
                }
            }, {
                getListUrlImageFromPrivivik(word)
            })
        )
    }

    private fun getListUrlImageFromPrivivik(word: String) {
        // Only words of at most five characters that LanguageHelper treats as Japanese are sent. A
        // six-character word, for example, goes straight to onError("Not found").
        if (word.length <= 5 && LanguageHelper.isJapanese(word)) {
            compositeDisposable.add(getPrivivikApi().getImageUrls(word)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                    if (urlCallback != null) {
                        // A null body, missing data and a null or empty listImg all count as no
                        // result.
                        if (!it?.data_?.listImg.isNullOrEmpty()) {
                            urlCallback!!.execute(it?.data_?.listImg!!)
                        } else {
                            urlCallback!!.onError("Not found")
                        }
                    }
                }, {
                    urlCallback!!.onError(it.message ?: "Not found")
                }))
        } else {
            urlCallback!!.onError("Not found")
        }
    }

    /**
     * Clearing the callback makes later successes a no-op. A disposed CompositeDisposable also
     * disposes anything added to it afterwards, so calls made after this are cancelled at once.
     */
    fun clear() {
        urlCallback = null
        compositeDisposable.dispose()
    }

    companion object {
        private var googleApi: GoogleApi? = null
        private var privivikApi: PrivivikApi? = null
    }
}
