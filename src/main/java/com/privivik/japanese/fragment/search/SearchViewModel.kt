/*
 * Backs a Japanese dictionary search screen: it runs word, JaJa, kanji, example-sentence, grammar,
 * video, translation and grammar-analysis lookups, plus suggestions, recent history and news and
 * app offers, and publishes each result into a LiveData that the UI observes. Most lookups are
 * RxJava chains, either a local database query wrapped in Observable.fromCallable or a remote API
 * helper, subscribed on the io scheduler and observed on the main thread. Each subscription goes
 * into one of three CompositeDisposables: changing mQuery clears the search one, getSuggestions
 * and clearSuggestion clear the suggestion one, and onCleared disposes all three. Per-type
 * lastQuery strings skip repeated searches, and most searches record the query through
 * addToHistory. translate, analyticsGrammar and searchExampleKanjis create a new LiveData on every
 * call, so observers must attach to it after the call.
 */
package com.privivik.japanese.fragment.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.AppOffer
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.RESULT_TYPE
import com.privivik.japanese.model.data.Example
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.data.Suggestion
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.ExampleKanji
import com.privivik.japanese.model.json.JaJaJsonObject
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.model.video.VideoJsonObject
import com.privivik.japanese.utils.GetAppSuggestionHelper
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.news.GetNewsHelper
import com.privivik.japanese.utils.search.AnalyticsGrammarHelper
import com.privivik.japanese.utils.search.GetJaJaHelper
import com.privivik.japanese.utils.search.GetTranslateHelper
import com.privivik.japanese.utils.video.GetVideoHelper
import com.privivik.japanese.workers.DownloadNewsWorker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.Stack
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class SearchViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {

    /**
     * Replaced with a fresh MutableLiveData by each translate call and filled through postValue by
     * the translate callbacks; null until translate is first called.
     */
    var translation: MutableLiveData<Translation>? = null
    /**
     * Replaced with a fresh MutableLiveData by each analyticsGrammar call, so an observer attached
     * before the call never receives that call's result.
     */
    var mGrammarAnalytics: MutableLiveData<List<Word>>? = null

    /**
     * Paging flags for searchGrammars. The method itself sets isLoadingGrammar to false on a new
     * query and never sets isLoadEndGrammar, so both are driven from outside to request the next
     * page or to stop paging.
     */
    var isLoadingGrammar = true
    var isLoadEndGrammar = false
    /**
     * Last query of each search kind, used only to skip a repeat. The comparison trims both sides,
     * so "neko " counts as a repeat of "neko".
     */
    var lastQueryJavi = ""
    var lastQueryJaJa = ""
    var lastQueryVideo = ""
    var lastQueryKanji = ""
    var lastQuerySentence = ""
    var lastQueryGrammar = ""
    /**
     * Current grammar page: reset to 1 on a new query and incremented for each further page of the
     * same query.
     */
    var pageGrammar = 0
    var index = 0

    val stackQuery = Stack<String>()

    /**
     * Clearing mDisposableSearch cancels every in-flight search and translation before the new
     * query is stored, so late results from the old query never reach the LiveData. clear() keeps
     * the composite usable for later adds. Setting the same value again cancels nothing.
     */
    var mQuery: String? = null
        set(value) {
            if (field != value) {
                mDisposableSearch.clear()
                field = value
            }
        }

    /**
     * Each result LiveData is created lazily on first access and then reused for the whole
     * ViewModel lifetime.
     */
    val mExamples: MutableLiveData<List<Example>> by lazy {
        MutableLiveData<List<Example>>()
    }

    val mKanjis: MutableLiveData<List<Kanji>> by lazy {
        MutableLiveData<List<Kanji>>()
    }

    val mGrammars: MutableLiveData<List<Grammar>> by lazy {
        MutableLiveData<List<Grammar>>()
    }

    val mSuggestions: MutableLiveData<List<Suggestion>> by lazy {
        MutableLiveData<List<Suggestion>>()
    }

    val mVideos: MutableLiveData<DataResource<List<VideoJsonObject.Song>>> by lazy {
        MutableLiveData<DataResource<List<VideoJsonObject.Song>>>()
    }

    val mJaJas: MutableLiveData<DataResource<List<JaJaJsonObject.Datum>>> by lazy {
        MutableLiveData<DataResource<List<JaJaJsonObject.Datum>>>()
    }

    val mWords: MutableLiveData<DataResource<List<Word>>> by lazy {
        MutableLiveData<DataResource<List<Word>>>()
    }

    val mRecentWords: MutableLiveData<List<String>> by lazy {
        MutableLiveData<List<String>>()
    }

    val mOfferNews: MutableLiveData<List<NewsItem>> by lazy {
        MutableLiveData<List<NewsItem>>()
    }

    val mOfferApps: MutableLiveData<List<AppOffer>> by lazy {
        MutableLiveData<List<AppOffer>>()
    }
    // Java-style forms of the properties above, as callers use them. The JVM names differ from the
    // properties' own accessors, which have the same signatures.
    @JvmName("callIndex") fun getIndex() = index
    @JvmName("callSetIndex") fun setIndex(index: Int) { this.index = index }
    @JvmName("callStackQuery") fun getStackQuery() = stackQuery
    @JvmName("callSetMQuery") fun setMQuery(mQuery: String?) { this.mQuery = mQuery }
    @JvmName("callMSuggestions") fun getMSuggestions() = mSuggestions
    @JvmName("callMRecentWords") fun getMRecentWords() = mRecentWords
    @JvmName("callMOfferNews") fun getMOfferNews() = mOfferNews
    @JvmName("callMOfferApps") fun getMOfferApps() = mOfferApps

    var mExampleKanjis: MutableLiveData<List<ExampleKanji>>? = null

    /**
     * Search subscriptions, suggestion-list subscriptions, and recent-word, news and app-offer
     * subscriptions are kept apart so each group can be cancelled without touching the others.
     */
    private val mDisposableSearch = CompositeDisposable()
    private val mDisposableSuggestion = CompositeDisposable()
    private val mDisposableSuggestionFunction = CompositeDisposable()

    /**
     * Converter used by convertQuery to turn typed input into its kana form before the Japanese
     * checks.
     */
    val wanakana = WanaKanaJava(false)

    /**
     * Loads history entries into mRecentWords: type 1 reads kanji history, 3 reads grammar history
     * and any other value reads word history. The subscription goes into
     * mDisposableSuggestionFunction, so a change of mQuery or a clearSuggestion call does not
     * cancel it.
     */
    fun searchRecentWords(type: Int) {
        when (type) {
            1 -> {
                mDisposableSuggestionFunction.add(
                    getHistoriesSuggestionObservable("kanji")
                        .map { items ->
                            val list = ArrayList<String>()
                            // A history entry with a null word becomes an empty string, so the
                            // list keeps one element per entry.
                            items.forEach {
                                list.add(it.word ?: "")
                            }
                            return@map list
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { list ->
                                mRecentWords.value = list
                            }, { e ->
                                e.printStackTrace()
                            })
                )
            }
            3 -> {
                mDisposableSuggestionFunction.add(
                    getHistoriesSuggestionObservable("grammar")
                        .map { items ->
                            val list = ArrayList<String>()
                            items.forEach {
                                list.add(it.word ?: "")
                            }
                            return@map list
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { list ->
                                mRecentWords.value = list
                            }, { e ->
                                e.printStackTrace()
                            })
                )
            }
            else -> {
                mDisposableSuggestionFunction.add(
                    getHistoriesSuggestionObservable("word")
                        .map { items ->
                            val list = ArrayList<String>()
                            items.forEach {
                                list.add(it.word ?: "")
                            }
                            return@map list
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { list ->
                                mRecentWords.value = list
                            }, { e ->
                                e.printStackTrace()
                            })
                )
            }
        }
    }

    fun searchSuggestionNews() {
        // Requests a random page from 1 to 10 of easy news, builds NewsItems flagged as seen or
        // not, and schedules a background download of those items.
        mDisposableSuggestionFunction.add(
            GetNewsHelper.privivikApi.getNewsEasy((1..10).random(), 3)
                .map { json ->
                    val list = ArrayList<NewsItem>()
                    // A null results list yields an empty list, so neither the download is
                    // scheduled nor mOfferNews updated.
                    json.results?.apply {
                        // Holds the item ids in the same order as results, so arr[i] is the id of
                        // the i-th news item handed to the download worker.
                        val arr = arrayOfNulls<String>(this.size)
                        forEachIndexed { index, it ->
                            val newsItem = NewsItem().apply {
                                date = it.key
                                id = it.id
                                image = it.value?.image ?: ""
                                title = it.value?.title ?: ""
                            }
                            // The seen lookup reads the word database inside map, which runs on
                            // the io scheduler rather than the main thread.
                            if (!newsItem.id.isNullOrEmpty()) {
                                val instance = MyWordDatabase.getInstance(getApplication())
                                newsItem.seen = instance.isSeen(newsItem.id!!)
                            }
                            list.add(newsItem)
                            arr[index] = it.id
                        }
                        DownloadNewsWorker.startScheduleDownloadNews(
                            getApplication(),
                            arr,
                            true
                        )
                    }
                    return@map list
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // An empty result leaves the previous offers in place instead of clearing
                        // them.
                        if (!it.isNullOrEmpty()) {
                            mOfferNews.value = it
                        }
                    }, {
                        it.printStackTrace()
                    })
        )
    }

    fun searchSuggestionApps() {
        // Shows up to three app offers, picked at random from the list the helper returns.
        mDisposableSuggestionFunction.add(
            GetAppSuggestionHelper.apiService
                .getAppSuggestion(GetAppSuggestionHelper.fileName)
                .cache()
                .map {
                    val list = ArrayList<AppOffer>()
                    // Shuffles the received list in place, so the three offers taken below are a
                    // random pick.
                    Collections.shuffle(it)
                    // The return@map leaves the whole map lambda once three offers are collected.
                    // For example, five offers give the first three after the shuffle, and two
                    // offers give both.
                    it.forEach { appOffer ->
                        if (list.size < 3)
                            list.add(appOffer)
                        else
                            return@map list
                    }
                    return@map list
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!it.isNullOrEmpty()) {
                        mOfferApps.value = it
                    }
                }, {
                    it.printStackTrace()
                })
        )
    }

    /**
     * Translates query between the two languages. When the helper returns text equal to query,
     * that result is posted directly; when it returns different text, that text is translated once
     * more. The failure lambdas of both calls fall back to translateWithToken with the original
     * query and hl.
     */
    fun translate(transFrom: String, transTo: String, query: String, hl: String = "en") {
        // Each call starts a fresh LiveData, so an observer attached to an earlier one misses this
        // result.
        translation = MutableLiveData()
        mDisposableSearch.add(GetTranslateHelper.translate(
            transFrom,
            transTo,
            query,
            { beauty, meaning, srcTranslit ->
                if(beauty == query) {
                    val translation = Translation()
                    val sentences = ArrayList<Translation.Sentence>()
                    val sentence = Translation.Sentence().apply {
                        trans = meaning
                        orig = beauty
                        this.srcTranslit = srcTranslit
                    }
                    sentences.add(sentence)
                    translation.sentences = sentences
                    // postValue is used because the helper's callback thread is not fixed here.
                    // The result holds one sentence built from the three callback values.
                    this.translation?.postValue(translation)
                } else {
                    // The helper returned a different query text, so translate that text once more
                    mDisposableSearch.add(GetTranslateHelper.translate(transFrom, transTo, beauty, { ph, m, s ->
                        val translation = Translation()
                        val sentences = ArrayList<Translation.Sentence>()
                        val sentence = Translation.Sentence().apply {
                            trans = m
                            orig = ph
                            this.srcTranslit = s
                        }
                        sentences.add(sentence)
                        translation.sentences = sentences
                        this.translation?.postValue(translation)
                    }, {
                        // The fallback uses the original query, not the rewritten text.
                        translateWithToken(transFrom, transTo, query, hl)
                    }))
                }
            },
            {
                translateWithToken(transFrom, transTo, query, hl)
            })
        )
    }

    /**
     * Token-based translation used as the fallback path of translate. It posts the helper's
     * Translation, or an empty Translation when the second callback runs, so observers always
     * receive a value.
     */
    internal fun translateWithToken(transFrom: String, transTo: String, query: String, hl: String = "en") {
        mDisposableSearch.add(GetTranslateHelper.translateWithToken(transFrom,
            transTo,
            query,
            hl,
            {
                translation?.postValue(it)
            },
            {
                // An empty Translation tells the observer the lookup ended without a result.
                translation?.postValue(Translation())
            })
        )
    }

    /**
     * Sends text to the grammar-analysis API and turns each returned grammar title into a Word of
     * type GRAMMAR in mGrammarAnalytics. How a title is turned into a Word depends on the active
     * database name.
     */
    fun analyticsGrammar(text: String) {
        mGrammarAnalytics = MutableLiveData<List<Word>>()
        // Double quotes and newlines are stripped and the rest is escaped as a JSON string.
        // For example, a"b + newline + c becomes {"text" : "abc"}.
        val query = "{\"text\" : ${JSONObject.quote(text.replace("\"", "").replace("\n",""))}}"
        // Uses the okhttp3 create(MediaType, String) overload to send the JSON text as the request
        // body.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), query)
        val privivikApi = AnalyticsGrammarHelper.getPrivivikApi()
        mDisposableSearch.add(
            privivikApi.getGrammars(body)
                .map {
                    val list = ArrayList<Word>()
                    // The response holds a list of lists. A grammar with a null title is skipped,
                    // since the labelled return moves on to the next inner item.
                    it.grammars?.forEach { grammars ->
                        grammars.forEach { grammar ->
                            val title = grammar.title ?: return@forEach
                            // With the javn3 database every titled grammar becomes a Word, and no
                            // meaning lookup is made.
                            val areEqual = MyDatabase.databaseName == "javn3"
                            if (areEqual) {
                                Word().apply {
                                    if (title.contains("=>")) {
                                        word = title.substring(0, title.indexOf("=>"))
                                        // The meaning keeps the arrow: "A=>B" gives word "A" and
                                        // mean "=>B". A title without "=>" gives a Word with only
                                        // word and level set.
                                        mean = title.substring(title.indexOf("=>"))
                                    } else
                                        word = title
                                    phonetic = grammar.level
                                    type = RESULT_TYPE.GRAMMAR
                                }.apply {
                                    list.add(this)
                                }
                            } else {
                                // In the other databases, titles without "=>", and structures
                                // whose meaning lookup returns null or empty, are dropped from the
                                // list.
                                if (title.contains("=>")) {
                                    val struct = title.substring(0, title.indexOf("=>"))
                                    val mean = MyDatabase.getInstance(getApplication())
                                        .getStructMeanByStruct(struct)
                                    if (!mean.isNullOrEmpty()) {
                                        // Rewrites the title on the response object as well. For
                                        // example, "A=>B" with a looked-up meaning "X" becomes "A
                                        // => X", and the Word gets word "A" and mean "X".
                                        grammar.title = "${struct} => ${mean}"
                                        Word().apply {
                                            word = struct
                                            this.mean = mean
                                            phonetic = grammar.level
                                            type = RESULT_TYPE.GRAMMAR
                                        }.apply {
                                            list.add(this)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return@map list
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The safe call writes into the LiveData created by the latest call. If
                    // analyticsGrammar is called again before the result arrives, the result goes
                    // to the new LiveData.
                    mGrammarAnalytics?.value = it
                }, {
                    it.printStackTrace()
                })
        )
    }

    /**
     * Looks up the JaJa dictionary only when JaJaFragment.isList is true. Otherwise it just posts
     * a loading state for the query. The query is stored in history in both cases.
     */
    fun searchJaJas(query: String) {
        if (lastQueryJaJa.trim() == query.trim()) return
        lastQueryJaJa = query
        // The kana form is used only when it is entirely Japanese; otherwise the raw query is
        // sent.
        var convertQuery = convertQuery(query)
        if (!LanguageHelper.isAllJapanese(convertQuery)) {
            convertQuery = query
        }
        // Both branches post loading with the query that was sent, so observers can tell which
        // query the state belongs to.
        if (JaJaFragment.isList) {
            mJaJas.postValue(DataResource.loading(convertQuery))
            mDisposableSearch.add(
                GetJaJaHelper.privivikApi.getJaJaDict(convertQuery)
                    .map { json ->
                        JaJaJsonObject().apply {
                            data = ArrayList()
                            found = json.found
                            status = json.status
                            json.data?.forEach {
                                // Keeps only entries whose word matches the sent query exactly;
                                // other hits in the response are discarded.
                                if (it.word == convertQuery) {
                                    // List + element builds a new list on each match; data starts
                                    // as an empty list, so the !! holds.
                                    data = data!! + it
                                }
                            }

                        }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            mJaJas.postValue(DataResource(DataResource.Status.SUCCESS, it.data))
                        },
                        {
                            mJaJas.postValue(DataResource.error(it.message ?: ""))
                            it.printStackTrace()
                        })
            )
        } else {
            mJaJas.postValue(DataResource.loading(convertQuery))
        }
        // Recorded under type "word" with the fixed dictionary name "jaja", whichever branch ran.
        addToHistory(query, "word", "jaja")
    }

    /**
     * Normalizes the query, posts a loading state, then runs a Japanese-to-Vietnamese or
     * Vietnamese-to-Japanese search. isConvert == false lets type choose the direction; null or
     * true picks it from the script of the text.
     */
    fun searchWords(query: String, isConvert: Boolean?, type: Suggestion.TYPE?) {
        if (lastQueryJavi.trim() == query.trim()) return
        lastQueryJavi = query
        // Whitespace runs collapse to one space, quotes are removed and the ends trimmed: "  ne
        // 'ko' " becomes "ne ko".
        val beauty = query
            .replace("\\s+".toRegex(), " ")
            .replace("'", "").replace("\"", "").trim()
        // Loading is posted before the search starts. With isConvert false and a type other than
        // JAVI or VIJA, no search follows.
        mWords.postValue(DataResource.loading(beauty))
        val convertQuery = convertQuery(beauty)
        if (isConvert == false) {
            when (type) {
                Suggestion.TYPE.JAVI -> {
                    searchJavi(beauty, convertQuery)
                }
                Suggestion.TYPE.VIJA -> {
                    searchVija(beauty, convertQuery)
                }
                else -> {}
            }
        } else {
            // Input counts as Japanese when either the cleaned text or its kana form is entirely
            // Japanese; then the kana form is searched alongside the cleaned text.
            if (LanguageHelper.isAllJapanese(beauty) || LanguageHelper.isAllJapanese(convertQuery)) {
                searchJavi(beauty, convertQuery)
            } else {
                // Non-Japanese text is searched as typed, with no kana conversion, in both
                // arguments.
                searchVija(beauty, beauty)
            }
        }
    }

    /**
     * Searches kanji for the query, or loads random kanji when isSearch is false. isSearch false
     * skips the repeat check, so each call with it fetches a new random set.
     */
    fun searchKanjis(query: String, isSearch: Boolean = true) {
        // An empty query is ignored only for a real search; with isSearch false it still loads
        // random kanji.
        if (query == "" && isSearch) return
        if (query.trim() != lastQueryKanji.trim() || !isSearch) {
            lastQueryKanji = query
            val beauty = query
                .replace("\\s+".toRegex(), " ")
                .replace("'", "").replace("\"", "").trim()
            val convertQuery = convertQuery(beauty)
            // The kana form is searched only when it is entirely Japanese; otherwise the cleaned
            // text is.
            val q = if (LanguageHelper.isAllJapanese(convertQuery)) convertQuery else beauty
            // getKanjisObservable receives q as its convertQuery parameter and beauty as its q
            // parameter.
            mDisposableSearch.add(getKanjisObservable(q, beauty, isSearch)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mKanjis.value = it
                }, {
                    // Resetting the last query lets the same text be searched again after a
                    // failure, and the empty list clears stale results.
                    lastQueryKanji = ""
                    mKanjis.value = ArrayList()
                    it.printStackTrace()
                })
            )
            addToHistory(query, "kanji", MyDatabase.getJaViName())
        }
    }

    /**
     * Loads example words for a kanji into a LiveData created for this call. There is no repeat
     * check, so each call queries the database again.
     */
    fun searchExampleKanjis(query: String) {
        mExampleKanjis = MutableLiveData()
        mDisposableSearch.add(getExampleKanjiObservable(query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mExampleKanjis?.value = it
            }, {
                mExampleKanjis?.value = ArrayList()
                it.printStackTrace()
            })
        )
    }

    /**
     * Searches example sentences for the cleaned query, or for its kana form when that form is
     * entirely Japanese, and records the query under the type "sentence".
     */
    fun searchSentences(query: String) {
        if (query.trim() == lastQuerySentence.trim()) return
        lastQuerySentence = query
        val beauty = query
            .replace("\\s+".toRegex(), " ")
            .replace("'", "").replace("\"", "").trim()
        val convertQuery = convertQuery(beauty)
        val q = if (LanguageHelper.isAllJapanese(convertQuery)) convertQuery else beauty
        mDisposableSearch.add(getExamplesObservable(q)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mExamples.value = it
            }, {
                // Resetting the last query lets the same sentence be retried after a failure.
                lastQuerySentence = ""
                mExamples.value = ArrayList()
                it.printStackTrace()
            })
        )
        addToHistory(query, "sentence", MyDatabase.getJaViName())
    }

    /**
     * Paged grammar search. A new query starts at page 1. The same query loads the next page only
     * while isLoadingGrammar is true and stops once isLoadEndGrammar is true. For example, with
     * the initial state, a first call with "" matches the empty lastQueryGrammar and
     * isLoadingGrammar is true, so pageGrammar goes from 0 to 1.
     */
    fun searchGrammars(query: String, level: String, category: String, all: String) {
        if (lastQueryGrammar != query) {
            pageGrammar = 1
            isLoadEndGrammar = false
            lastQueryGrammar = query
            isLoadingGrammar = false
        } else if (isLoadingGrammar) {
            pageGrammar++
        } else {
            return
        }
        // Checked after the state update, so a new query resets isLoadEndGrammar and always loads
        // its first page.
        if (isLoadEndGrammar) return
        val beauty = query
            .replace("\\s+".toRegex(), " ")
            .replace("'", "").replace("\"", "").trim()
        mDisposableSearch.add(getGrammarsObservable(beauty, level, category, all, pageGrammar)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Each page replaces the LiveData value rather than adding to it; merging pages is
                // left to the observer.
                mGrammars.value = it
            }, {
                mGrammars.value = ArrayList()
                it.printStackTrace()
            })
        )
        addToHistory(query, "grammar", MyDatabase.getJaViName())
    }

    /**
     * Searches videos for the word unless it repeats the last video query, posting loading, then
     * success or error into mVideos.
     */
    fun searchVideos(word: String) {
        if (lastQueryVideo.trim() == word.trim()) return
        lastQueryVideo = word
        mVideos.postValue(DataResource.loading(word))
        mDisposableSearch.add(
            GetVideoHelper.pikaApi.searchVideo(word, 50, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A success still carries the API's err message, so the observer can show
                        // it alongside the song list.
                        mVideos.postValue(DataResource(DataResource.Status.SUCCESS, it.song, it.err?.message))
                    },
                    {
                        mVideos.postValue(DataResource.error(it.message ?: ""))
                        it.printStackTrace()
                    })
        )
    }

    /**
     * Runs a Vietnamese-to-Japanese word search into mWords and records the query under the
     * Vietnamese-to-Japanese dictionary name.
     */
    private fun searchVija(query: String, convertQuery: String) {
        mDisposableSearch.add(getVijasObservable(query, convertQuery)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWords.postValue(DataResource.success(it))
            }, {
                mWords.postValue(DataResource.error(it.message ?: ""))
                it.printStackTrace()
            })
        )
        addToHistory(query, "word", MyDatabase.getViJaName())
    }

    /**
     * Builds the suggestion list for the current input. Blank input shows history for the type (1
     * kanji, 3 grammar, others word); otherwise it queries the matching suggestion source.
     */
    fun getSuggestions(query: String?, type: Int) {
        // Clearing first cancels the previous query's suggestions, so only the latest input's list
        // reaches mSuggestions.
        mDisposableSuggestion.clear()
        val suggestionObservable = when {
            query.isNullOrBlank() -> {
                when (type) {
                    1 -> {
                        getHistoriesSuggestionObservable("kanji")
                    }
                    3 -> {
                        getHistoriesSuggestionObservable("grammar")

                    }
                    else -> {
                        getHistoriesSuggestionObservable("word")
                    }
                }
            }
            type == 1 -> {
                val beauty = query
                    .replace("\\s+".toRegex(), " ")
                    .replace("'", "").replace("\"", "").trim()
                val convertQuery = convertQuery(beauty)
                val q = if (LanguageHelper.isAllJapanese(convertQuery)) convertQuery else beauty
                getKanjisSuggestionObservable(q, beauty)
            }
            type == 3 -> {
                val beauty = query
                    .replace("\\s+".toRegex(), " ")
                    .replace("'", "").replace("\"", "").trim()
                getGrammarsSuggestionObservable(beauty)
            }
            else -> {
                val beauty = query
                    .replace("\\s+".toRegex(), " ")
                    .replace("'", "").replace("\"", "").trim()
                // Here the raw query, not the cleaned one, is converted to kana and tested as
                // Japanese; the cleaned text is passed as the second argument.
                val convertQuery = convertQuery(query)
                if (LanguageHelper.isAllJapanese(query) || LanguageHelper.isAllJapanese(convertQuery)) {
                    getJavisSuggestionObservable(convertQuery, beauty)
                } else {
                    getVijasSuggestionObservable(beauty)
                }
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mSuggestions.value = it
            }, {
                it.printStackTrace()
            })
        mDisposableSuggestion.add(suggestionObservable)
    }

    /**
     * Cancels pending suggestions; clear() lets later getSuggestions calls still add
     * subscriptions.
     */
    fun clearSuggestion() {
        mDisposableSuggestion.clear()
    }

    /**
     * Runs a Japanese-to-Vietnamese word search with both the cleaned text and its kana form, and
     * records the query under the Japanese-to-Vietnamese dictionary name.
     */
    private fun searchJavi(query: String, convertQuery: String) {
        mDisposableSearch.add(getJavisObservable(query, convertQuery)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWords.postValue(DataResource.success(it))
            }, {
                mWords.postValue(DataResource.error(it.message ?: ""))
                it.printStackTrace()
            })
        )
        addToHistory(query, "word", MyDatabase.getJaViName())
    }

    /**
     * Delegates speech to the Application when it implements SpeakCallback; otherwise the call
     * does nothing.
     */
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        (getApplication<Application>() as? SpeakCallback)?.onSpeak(text, isJapanese, languageCode)
    }

    /**
     * Every kana conversion in this class goes through this single helper.
     */
    private fun convertQuery(query: String): String {
        return wanakana.toKana(query)
    }

    /**
     * Saves a search in the history database with the trimmed text. Blank queries are never saved.
     */
    private fun addToHistory(query: String, type: String, dict: String) {
        if (query.isBlank()) return
        // Runs in viewModelScope, so a write still pending when the ViewModel is cleared is
        // cancelled.
        viewModelScope.launch {
            val instance = MyWordDatabase.getInstance(getApplication())
            instance.addHistory(query.trim(), type, dict, -1)
        }
    }

    /**
     * fromCallable defers the database query until subscription, so it runs on the scheduler
     * chosen by the caller's subscribeOn, here io.
     */
    private fun getJavisObservable(query: String, convertQuery: String): Observable<List<Word>> {
        return Observable.fromCallable {
            val database = MyDatabase.getInstance(getApplication())
            return@fromCallable database.searchJavi(getApplication(), query, convertQuery, 50)
        }
    }

    private fun getVijasObservable(query: String, convertQuery: String): Observable<List<Word>> {
        return Observable.fromCallable {
            val database = MyDatabase.getInstance(getApplication())
            return@fromCallable database.searchVija(getApplication(), query, convertQuery, 50)
        }
    }

    private fun getJavisSuggestionObservable(
        convertQuery: String,
        query: String
    ): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).getJavisSuggestion(
                convertQuery,
                query
            )
        }
    }

    private fun getVijasSuggestionObservable(query: String): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).getVijasSuggestion(query)
        }
    }

    private fun getKanjisSuggestionObservable(
        convertQuery: String,
        q: String
    ): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).getKanjisSuggestion(
                convertQuery,
                q
            )
        }
    }

    private fun getGrammarsSuggestionObservable(query: String): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).getGrammarsSuggestion(
                query
            )
        }
    }

    /**
     * Reads saved history of the given type ("word", "kanji" or "grammar" as used here) from the
     * word database.
     */
    private fun getHistoriesSuggestionObservable(type: String): Observable<List<Suggestion>> {
        return Observable.fromCallable {
            return@fromCallable MyWordDatabase.getInstance(getApplication())
                .getHistorySuggestion(type)
        }
    }

    private fun getExamplesObservable(query: String): Observable<List<Example>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).searchSentence(query)
        }
    }

    /**
     * Runs searchKanji with both strings when isSearch is true, otherwise getRandomKanji, which
     * ignores the query.
     */
    private fun getKanjisObservable(
        convertQuery: String,
        q: String,
        isSearch: Boolean
    ): Observable<List<Kanji>> {
        return Observable.fromCallable {
            return@fromCallable if (isSearch) {
                MyDatabase.getInstance(getApplication()).searchKanji(convertQuery, q)
            } else {
                MyDatabase.getInstance(getApplication()).getRandomKanji()
            }
        }
    }

    private fun getGrammarsObservable(
        query: String,
        level: String,
        category: String,
        all: String,
        page: Int
    ): Observable<List<Grammar>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).searchGrammars(
                query,
                level,
                category,
                all,
                page
            )
        }
    }

    private fun getExampleKanjiObservable(query: String): Observable<List<ExampleKanji>> {
        return Observable.fromCallable {
            return@fromCallable MyDatabase.getInstance(getApplication()).getExampleKanjis(query)
        }
    }

    /**
     * dispose(), unlike clear(), also makes any later add dispose its subscription at once, so no
     * result is published after the ViewModel is cleared.
     */
    override fun onCleared() {
        mDisposableSearch.dispose()
        mDisposableSuggestion.dispose()
        mDisposableSuggestionFunction.dispose()
        super.onCleared()
    }
}
