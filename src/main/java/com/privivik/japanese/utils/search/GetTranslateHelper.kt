package com.privivik.japanese.utils.search

import com.privivik.japanese.model.json.Translation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Online translation and synonyms. translate and translateWithToken run on the io scheduler and
 * call back on the main thread; getTrans and getSynsets block and are meant for worker threads.
 */
object GetTranslateHelper {
    interface PrivivikApi {
        @GET("api/translate")
        fun translate(
            @Query("from") from: String?, @Query("to") to: String?, @Query("text") text: String?,
            @Query("hl") hl: String? = null
        ): Observable<Translation>

        @GET("api/translate")
        fun translateSync(@Query("from") from: String, @Query("to") to: String, @Query("text") text: String): Call<Translation>

        @GET("api/synsets")
        fun getSynsets(@Query("from") from: String, @Query("to") to: String, @Query("word") word: String): Call<List<Translation.Synset>>
    }

    private var sPrivivikApi: PrivivikApi? = null

    private val privivikApi: PrivivikApi
        get() {
            if (sPrivivikApi == null) {
                sPrivivikApi = Retrofit.Builder()
                    .baseUrl("https://dictionary.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(PrivivikApi::class.java)
            }
            return sPrivivikApi!!
        }

    /**
     * onSuccess gets (source text as the server read it, translation, transliteration of the
     * source). A reply without sentences counts as an error.
     */
    fun translate(
        from: String?, to: String?, text: String?,
        onSuccess: (String, String, String) -> Unit,
        onError: (String?) -> Unit
    ): Disposable {
        return privivikApi.translate(from, to, text)
            .map { translation ->
                val sentences = translation.sentences
                if (sentences.isNullOrEmpty()) throw IOException("No translation")
                Triple(
                    sentences.joinToString("") { it.orig.orEmpty() },
                    sentences.joinToString("") { it.trans.orEmpty() },
                    sentences.joinToString("") { it.srcTranslit.orEmpty() }
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it.first, it.second, it.third) }, { onError(it.message) })
    }

    /**
     * Gives the whole Translation; hl is the language of the user interface.
     */
    fun translateWithToken(
        from: String?, to: String?, text: String?, hl: String?,
        onSuccess: (Translation) -> Unit,
        onError: (String?) -> Unit
    ): Disposable {
        return privivikApi.translate(from, to, text, hl)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSuccess(it) }, { onError(it.message) })
    }

    /**
     * The translation of a word, or null when there is none or the request fails.
     */
    fun getTrans(from: String, to: String, word: String): String? {
        return try {
            val sentences = privivikApi.translateSync(from, to, word).execute().body()?.sentences
            sentences?.joinToString("") { it.trans.orEmpty() }?.takeIf { it.isNotBlank() }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Synonym groups of a word, or null when the request fails.
     */
    fun getSynsets(from: String, to: String, word: String): List<Translation.Synset>? {
        return try {
            privivikApi.getSynsets(from, to, word).execute().body()
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        }
    }
}
