/*
 * Backs a translate screen: it translates text, turns Japanese text into furigana HTML, asks a
 * server for grammar analysis, keeps a translation history and passes speech requests to the
 * Application. Results go out through LiveData holders that the UI observes, with translation and
 * grammar wrapped in DataResource loading, success and error states. Translation, furigana and
 * grammar subscriptions share one CompositeDisposable, so each new translate() call also cancels
 * pending analytics. History loading uses its own CompositeDisposable so that clearing never
 * touches it, and both are disposed in onCleared.
 */
package com.privivik.japanese.fragment.translate

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.json.GrammarAnalytics
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.convertToHtmlFurigana
import com.privivik.japanese.utils.search.AnalyticsGrammarHelper
import com.privivik.japanese.utils.search.GetTranslateHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class TranslateViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {
    val translation: MutableLiveData<DataResource<Translation>> by lazy {
        MutableLiveData<DataResource<Translation>>()
    }
    val destinationAnalytics by lazy { MutableLiveData<String>() }
    val sourceAnalytics by lazy { MutableLiveData<String>() }
    val grammarAnalytics by lazy {
        MutableLiveData<DataResource<List<GrammarAnalytics.Grammar>>>()
    }
    val histories by lazy { MutableLiveData<List<Suggestion>>() }

    private val disposable = CompositeDisposable()
    private val disposableHistories = CompositeDisposable()

    fun translate(
        transFrom: String,
        transTo: String,
        query: String,
        hl: String = "en"
    ) {
        // Disposes every pending request in the shared container first, so a slow reply to an
        // earlier query cannot overwrite the result for this one.
        disposable.clear()
        translation.value = DataResource.loading("Translate $query form $transFrom to $transTo")
        disposable.add(GetTranslateHelper.translate(transFrom, transTo, query, { q, m, s ->
            // The returned query differs from the requested one: translate the returned query
            if (q != query) {
                // The helper returned a different query text, so it is translated again. This
                // nested request joins the same container, so a later translate() cancels it too.
                // On failure the fallback uses the original query, not q.
                disposable.add(GetTranslateHelper.translate(transFrom, transTo, q, { q61, m61, s61 ->
                    val tran = Translation()
                    val list = ArrayList<Translation.Sentence>()
                    val sen = Translation.Sentence()
                    sen.trans = m61
                    sen.orig = q61
                    sen.srcTranslit = s61
                    list.add(sen)
                    tran.sentences = list
                    translation.value = DataResource.success(tran)
                }, {
                    translateWithToken(transFrom, transTo, query, hl)
                }))
            } else {
                // Wraps the helper's plain result in a one-sentence Translation so observers
                // handle both paths the same way as the token-based response.
                val tran = Translation()
                val list = ArrayList<Translation.Sentence>()
                val sen = Translation.Sentence()
                sen.trans = m
                sen.orig = q
                sen.srcTranslit = s
                list.add(sen)
                tran.sentences = list
                translation.value = DataResource.success(tran)
            }
        }, { translateWithToken(transFrom, transTo, query, hl) }))
        // History is written right away, before any result arrives, so failed translations are
        // recorded as well.
        addToHistory(query, transFrom, transTo)
    }

    fun translateWithToken(
        transFrom: String?,
        transTo: String?,
        query: String?,
        hl: String? = "en"
    ) {
        // Posts no loading state and clears nothing, so it relies on translate() having done both.
        // A null error message becomes an empty string.
        disposable.add(GetTranslateHelper.translateWithToken(transFrom, transTo, query, hl, {
            translation.value = DataResource.success(it)
        }, { msg ->
            translation.value = DataResource.error(msg ?: "")
        }))
    }

    fun analyticsDestination(
        text: String,
        isFurigana: Boolean,
        isNightMode: Boolean
    ) {
        // For non-Japanese text nothing is posted, so observers keep whatever value they already
        // had.
        if (LanguageHelper.isJapanese(text)) {
            disposable.add(
                getSentencesObservable(text, isFurigana, isNightMode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (!result.isNullOrEmpty()) {
                            destinationAnalytics.postValue(result)
                        }
                    }, { obs -> obs.printStackTrace() })
            )
        }
    }

    fun loadHistory() {
        // Uses the separate container so that clearing the shared one in translate() or
        // clearDisposable() does not cancel a history load.
        disposableHistories.add(
            getHistoriesSuggestionObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    histories.postValue(list)
                }, { obs ->
                    obs.printStackTrace()
                })
        )
    }

    fun analyticsSource(text: String, isFurigana: Boolean, isNightMode: Boolean) {
        if (LanguageHelper.isJapanese(text)) {
            disposable.add(
                getSentencesObservable(text, isFurigana, isNightMode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (!result.isNullOrBlank()) {
                            sourceAnalytics.postValue(result)
                        }
                    }, { obs -> obs.printStackTrace() })
            )
        }
    }

    fun analyticsGrammar(text: String) {
        grammarAnalytics.value = DataResource.loading("Analytics grammar...")
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"), JSONObject().put("text", text).toString()
        )
        val privivikApi = AnalyticsGrammarHelper.getPrivivikApi()
        disposable.add(
            privivikApi.getGrammars(body).map {
                val lst = ArrayList<GrammarAnalytics.Grammar>()
                if (it.grammars != null) {
                    // With the "javn3" database every grammar entry is kept as is. Otherwise only
                    // entries whose title contains "=>" and whose structure has a local meaning
                    // survive.
                    if (MyDatabase.getDatabaseName() == "javn3") {
                        it.grammars?.forEach { list ->
                            lst.addAll(list)
                        }
                    } else {
                        it.grammars?.forEach {
                            it.forEach {
                                if (it.title != null && it.title?.contains("=>")!!) {
                                    // For a title "A=>B" the text before "=>" is "A". The part
                                    // after it is replaced by the local meaning, giving "A =>
                                    // meaning". The structure is not trimmed, so "A =>B" looks up
                                    // "A " with its trailing space.
                                    val struct =
                                        it.title?.substring(0, it.title?.indexOf("=>")!!) ?: ""
                                    // This database lookup runs inside map on the io thread,
                                    // because the map operator sits before
                                    // subscribeOn(Schedulers.io()).
                                    val mean = MyDatabase.getInstance(getApplication())
                                        .getStructMeanByStruct(struct)
                                    // The label returns only from the inner lambda, so this entry
                                    // is dropped and the loop goes on with the next one.
                                    if (mean.isNullOrEmpty()) return@forEach
                                    it.title = "$struct => $mean"
                                    lst.add(it)
                                }
                            }
                        }
                    }
                }
                return@map lst
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    grammarAnalytics.postValue(DataResource.success(it))
                }, {
                    it.printStackTrace()
                    // An error with a null message is posted as an empty string.
                    grammarAnalytics.postValue(DataResource.error(it.message ?: ""))
                })
        )
    }

    private fun addToHistory(text: String, from: String, to: String) {
        // Blank input is never stored.
        if (text.isBlank()) return
        // Stored with type "translate", which is the same key getHistorySuggestion reads. The
        // language pair is joined without a separator, so "ja" and "en" give "jaen".
        viewModelScope.launch {
            MyWordDatabase.getInstance(getApplication())
                .addHistory(text, "translate", "${from}${to}", -1)
        }
    }

    private fun getSentencesObservable(
        text: String,
        isFurigana: Boolean,
        isNightMode: Boolean
    ): Observable<String> {
        return Observable.fromCallable {
            // The conversion runs when subscribed, so with subscribeOn(Schedulers.io()) it stays
            // off the main thread.
            return@fromCallable convertToHtmlFurigana(text, isFurigana, isNightMode)
        }
    }

    private fun getHistoriesSuggestionObservable(): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            MyWordDatabase.getInstance(getApplication()).getHistorySuggestion("translate")
        }
    }

    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        val application = getApplication<Application>()
        // If the Application does not implement SpeakCallback, the request is silently ignored.
        if (application is SpeakCallback) {
            application.onSpeak(text, isJapanese, languageCode)
        }
    }

    fun clearDisposable() {
        // clear() leaves the container usable for later requests. dispose() in onCleared would
        // instead make it dispose anything added afterwards.
        disposable.clear()
    }

    override fun onCleared() {
        disposable.dispose()
        disposableHistories.dispose()
        super.onCleared()
    }

}
