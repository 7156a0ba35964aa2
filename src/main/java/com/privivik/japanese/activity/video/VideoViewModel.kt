/*
 * Backs a video screen that shows timed lyrics, and adds dictionary search, translation, furigana
 * markup and speech on the side. getCurrentLyrics creates the current-line LiveData and starts the
 * lyrics download; later playback times fed to updateLyrics, checkRepeat, next and previous move
 * currentPosition through the lyrics list and publish the chosen line. Searches, sentence markup
 * and the lyrics load run on the RxJava io scheduler and write their LiveData on the main thread.
 * Translation requests live in their own disposable group so they can be replaced without
 * cancelling other work. onCleared detaches the speech listener and disposes both groups.
 */
package com.privivik.japanese.activity.video

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.data.Word
import com.privivik.japanese.model.json.Translation
import com.privivik.japanese.model.video.LyricsJsonObject
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.convertToHtmlFurigana
import com.privivik.japanese.utils.search.GetTranslateHelper
import com.privivik.japanese.utils.stringToMillis
import com.privivik.japanese.utils.video.GetVideoHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class VideoViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {
    /**
     * Holds the searches, the lyrics load and the sentence markup jobs; these are only cancelled
     * together, in onCleared.
     */
    private val disposable = CompositeDisposable()
    /**
     * Kept apart so that translate() can clear stale translation requests without touching
     * searches or the lyrics load.
     */
    private val disposableAutoTranslate = CompositeDisposable()

    /**
     * Set only by a successful non-empty lyrics load; while it is null or empty every timing
     * method returns -1.
     */
    var lyrics: List<LyricsJsonObject.Datum>? = null
    /**
     * Created by the first getCurrentLyrics call, before loadLyrics runs, so it already exists
     * once the load fills lyrics.
     */
    private var currentLyrics: MutableLiveData<LyricsJsonObject.Datum>? = null
    /**
     * Index into lyrics of the tracked line; the timing methods reset it to 0 whenever it falls
     * outside the list.
     */
    var currentPosition = 0
    // Java-style forms of the properties above, as callers use them. The JVM names differ from the
    // properties' own accessors, which have the same signatures.
    @JvmName("callLyrics") fun getLyrics() = lyrics
    @JvmName("callCurrentPosition") fun getCurrentPosition() = currentPosition

    val sentenceAnalytics: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val mWords by lazy { MutableLiveData<List<Word>>() }
    val translation: MutableLiveData<Translation> by lazy { MutableLiveData<Translation>() }

    val wanakana = WanaKanaJava(false)

    /**
     * Only the first call creates the LiveData and starts a load; later calls return the same
     * instance and ignore id and keyWord. A negative id yields a LiveData this method never fills.
     */
    fun getCurrentLyrics(id: Int, keyWord: String): LiveData<LyricsJsonObject.Datum> {
        if (currentLyrics == null) {
            currentLyrics = MutableLiveData()
            if (id >= 0)
                loadLyrics(id, keyWord)
        }
        return currentLyrics!!
    }
    /**
     * The query is cleaned by collapsing whitespace runs to one space, removing single and double
     * quotes and trimming, so "  \"ねこ\"  " becomes "ねこ". A query that is empty after cleaning
     * returns at once, with no search and no history entry.
     */
    fun searchWords(context: Context, myDatabase: MyDatabase, query: String) {
        var mQuery = query.replace("\\s+".toRegex(), " ")
        mQuery = mQuery.replace("'", "")
        mQuery = mQuery.replace("\"", "").trim()
        if (mQuery.isEmpty()) return
        val key = convertQuery(mQuery)
        // The kana form from convertQuery is also tested, so Latin input whose kana form is all
        // Japanese still goes to searchJavi.
        if (LanguageHelper.isAllJapanese(mQuery) || LanguageHelper.isAllJapanese(key)) {
            searchJavi(context, myDatabase, mQuery, key)
        } else {
            // On this path the cleaned query is passed both as the query and as the converted key.
            searchVija(context, myDatabase, mQuery, mQuery)
        }
    }

    private fun searchVija(
        context: Context,
        myDatabase: MyDatabase,
        query: String,
        convertQuery: String
    ) {
        // Results replace mWords on the main thread; on error an empty list is posted so observers
        // still clear the previous results.
        disposable.add(getVijasObservable(context, myDatabase, query, convertQuery)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWords.value = it
            }, {
                it.printStackTrace()
                mWords.value = arrayListOf()

            })
        )
        // The history entry is queued right after subscribing, whatever the search result.
        addToHistory(context, query, "vija")
    }
    private fun searchJavi(
        context: Context,
        myDatabase: MyDatabase,
        query: String,
        convertQuery: String
    ) {
        disposable.add(getJavisObservable(context, myDatabase, query, convertQuery)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWords.value = it
            }, {
                mWords.value = arrayListOf()
                it.printStackTrace()
            })
        )
        addToHistory(context, query, "javi")
    }
    /**
     * Clearing first cancels any earlier request, so only the latest call can post. If the text
     * the helper echoes back (q) differs from the sent query, q is translated again and that
     * result is posted. Either request failing falls back to translateWithToken with the original
     * query. Both success paths post a one-sentence Translation holding the translated text, the
     * original and the transliteration.
     */
    fun translate(transFrom: String, transTo: String, query: String, hl: String = "en") {
        disposableAutoTranslate.clear()
        disposableAutoTranslate.add(
            GetTranslateHelper.translate(
                transFrom,
                transTo,
                query,
                { q, m, s ->
                    if (q != query) {
                        // Added to the same group, so a later translate() call cancels this
                        // follow-up request too.
                        disposableAutoTranslate.add(GetTranslateHelper.translate(
                            transFrom, transTo, q, { q2, m2, s2 ->
                                val trans = Translation()
                                val sentences = arrayListOf<Translation.Sentence>()
                                val s1 = Translation.Sentence()
                                s1.trans = m2
                                s1.orig = q2
                                s1.srcTranslit = s2
                                sentences.add(s1)
                                trans.sentences = sentences
                                translation.postValue(trans)
                            }, {
                                translateWithToken(transFrom, transTo, query, hl)
                            }
                        ))
                    } else {
                        val trans = Translation()
                        val sentences = arrayListOf<Translation.Sentence>()
                        val s1 = Translation.Sentence()
                        s1.trans = m
                        s1.orig = q
                        s1.srcTranslit = s
                        sentences.add(s1)
                        trans.sentences = sentences
                        translation.postValue(trans)
                    }
                },
                {
                    translateWithToken(transFrom, transTo, query, hl)
                }
            )
        )
    }
    /**
     * On failure an empty Translation is posted so observers always receive a value.
     */
    private fun translateWithToken(
        transFrom: String,
        transTo: String,
        query: String,
        hl: String = "en"
    ) {
        disposableAutoTranslate.add(
            GetTranslateHelper.translateWithToken(
                transFrom, transTo, query, hl,
                {
                    translation.postValue(it)
                },
                {
                    translation.postValue(Translation())
                }
            )
        )
    }

    private fun addToHistory(context: Context, query: String, dict: String) {
        if (query.isEmpty()) return
        // Runs in viewModelScope, so a write still pending when the ViewModel is cleared is
        // cancelled.
        viewModelScope.launch {
            MyWordDatabase.getInstance(context).addHistory(query.trim(), "word", dict, -1)
        }
    }

    /**
     * A query equal to its upper-case form goes to katakana, anything else to hiragana: "NEKO"
     * goes to katakana and "neko" to hiragana. Text without cased letters, kana for example, also
     * equals its upper-case form and takes the katakana branch.
     */
    private fun convertQuery(query: String): String {
        return if (query == query.toUpperCase()) {
            wanakana.toKatakana(query)
        } else {
            wanakana.toHiragana(query)
        }
    }

    /**
     * Returns the current line's start in ms once time has reached its end, so the caller can seek
     * back and loop that line; otherwise it returns -1. Example: with the current line spanning
     * 10000 to 15000, a time of 15200 returns 10000. It moves currentPosition only when it is out
     * of range.
     */
    fun checkRepeat(time: Int): Int {
        if (lyrics.isNullOrEmpty()) return -1
        if (currentPosition == 0) {
            if (time <= stringToMillis(lyrics!![0].startTime)) {
                return -1
            }
        }
        if (currentPosition >= 0 && currentPosition < lyrics!!.size) {

        } else {
            currentPosition = 0
        }
        if (time >= (stringToMillis(lyrics!![currentPosition].endTime))) {
            return stringToMillis(lyrics!![currentPosition].startTime)
        }
        return -1
    }

    /**
     * Start time in ms of the last lyric line, or -1 when no lyrics are loaded.
     */
    fun getStartTimeEnded(): Int{
        if (lyrics.isNullOrEmpty()) return -1
        return stringToMillis(lyrics!![lyrics!!.size - 1].startTime)
    }

    fun updateLyrics(time: Int): Int {
        if (lyrics.isNullOrEmpty()) return -1
        if (currentPosition == 0) {
            if (time <= stringToMillis(lyrics!![0].startTime)) {
                return -1
            }
        }
        if (currentPosition >= 0 && currentPosition < lyrics!!.size) {

        } else {
            currentPosition = 0
        }
        // The scan never moves backwards: a time before the current line's start passes every
        // later line.
        if (time >= (stringToMillis(lyrics!![currentPosition].startTime))) {
            if (time <= stringToMillis(lyrics!![currentPosition].endTime))
                return -1
            if (currentPosition < lyrics!!.size - 1) {
                if (time < stringToMillis(lyrics!![currentPosition + 1].startTime)) {
                    return -1
                }
            }
        }
        // Move forward to the line playing at the given time, or the gap right after it
        while (currentPosition < lyrics!!.size) {
            if (time >= stringToMillis(lyrics!![currentPosition].startTime)) {
                if (time <= stringToMillis(lyrics!![currentPosition].endTime)) {
                    break
                }
                if (currentPosition < lyrics!!.size - 1) {
                    if (time < stringToMillis(lyrics!![currentPosition + 1].startTime)) {
                        break
                    }
                }
            }
            currentPosition++
        }
        // When no line matched, currentPosition ends at lyrics.size, nothing is published and size
        // is returned; the next call resets it to 0 and scans from the first line.
        if (currentPosition < lyrics!!.size) {
            currentLyrics!!.value = lyrics!![currentPosition]
        }
        return currentPosition
    }

    fun next(): Int {
        if (lyrics.isNullOrEmpty()) return -1
        val i = currentPosition + 1
        val index = if (i < lyrics!!.size) i else 0
        val time = stringToMillis(lyrics!![index].startTime)
        if (time >= 0) {
            currentPosition = index
            currentLyrics!!.value = lyrics!![currentPosition]
        }
        return time
    }

    fun previous(): Int {
        if (lyrics.isNullOrEmpty()) return -1
        val i = currentPosition - 1
        val index = if (i >= 0) i else 0
        val time = stringToMillis(lyrics!![index].startTime)
        if (time >= 0) {
            currentPosition = index
            currentLyrics!!.value = lyrics!![currentPosition]
        }
        return time
    }

    /**
     * A null or empty response, or an error, publishes null.
     */
    private fun loadLyrics(id: Int, keyWord: String) {
        disposable.add(
            GetVideoHelper.pikaApi.getLyrics(id, "vn").subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it == null || it.data.isNullOrEmpty()) {
                        currentLyrics?.value = null
                    } else {
                        lyrics = it.data
                        // The first line whose sentenceValue or sentenceHira contains keyWord
                        // becomes current; with no match currentPosition stays as it was.
                        if (keyWord.isNotEmpty()) {
                            for (i in lyrics!!.indices) {
                                if (lyrics!![i].sentenceValue != null && lyrics!![i].sentenceValue!!.contains(
                                        keyWord
                                    )
                                    || (lyrics!![i].sentenceHira != null && lyrics!![i].sentenceHira!!.contains(
                                        keyWord
                                    ))
                                ) {
                                    currentPosition = i
                                    break
                                }
                            }
                        }
                        // Guards a currentPosition left larger than the newly loaded list.
                        if (currentPosition >= lyrics!!.size) {
                            currentPosition = 0
                        }
                        currentLyrics!!.value = lyrics!![currentPosition]
                    }
                }, {
                    currentLyrics?.value = null
                    it.printStackTrace()
                })
        )
    }

    /**
     * Same range reset as the other timing methods, then returns the current line's start in ms.
     */
    fun getStartTime(): Int {
        if (lyrics.isNullOrEmpty()) return -1
        if (currentPosition >= 0 && currentPosition < lyrics!!.size) {
        } else {
            currentPosition = 0
        }
        return stringToMillis(lyrics!![currentPosition].startTime)
    }

    fun analyticsSentence(text: String, isFurigana: Boolean, isNightMode: Boolean) {
        // Only text that LanguageHelper.isJapanese accepts is processed; the HTML is built on the
        // io thread.
        if (LanguageHelper.isJapanese(text)) {
            disposable.add(
                getSentencesObservable(text, isFurigana, isNightMode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Null or empty HTML is not posted, so observers keep the previous markup.
                        if (!it.isNullOrEmpty()) {
                            sentenceAnalytics.value = it

                        }
                    }, {
                        it.printStackTrace()
                    })
            )
        }
    }

    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        // Speech is delegated to the Application only when it implements SpeakCallback; otherwise
        // the call does nothing.
        if (getApplication<Application>() is SpeakCallback) {
            (getApplication<Application>() as SpeakCallback).onSpeak(text, isJapanese, languageCode)
        }

    }

    fun setSpeakListener(speakListener: VoidCallback?) {
        if (getApplication<Application>() is SpeakCallback) {
            (getApplication<Application>() as SpeakCallback).setSpeakListener(speakListener)
        }
    }

    private fun getSentencesObservable(
        text: String,
        isFurigana: Boolean,
        isNightMode: Boolean
    ): Observable<String> {
        return Observable.fromCallable {
            convertToHtmlFurigana(text, isFurigana, isNightMode)
        }
    }

    private fun getJavisObservable(
        context: Context,
        myDatabase: MyDatabase,
        query: String,
        convertQuery: String
    ): Observable<List<Word>> {
        return Observable.fromCallable {
            // Both searches ask the database for at most 50 results.
            myDatabase.searchJavi(context, query, convertQuery, 50)
        }
    }

    private fun getVijasObservable(
        context: Context,
        myDatabase: MyDatabase,
        query: String,
        convertQuery: String
    ): Observable<List<Word>> {
        return Observable.fromCallable {
            myDatabase.searchVija(
                context, query, convertQuery, 50
            )
        }
    }

    override fun onCleared() {
        // The listener is removed before the disposables are cleared.
        setSpeakListener(null)
        // After disposal, pending subscriptions no longer deliver results to the LiveData fields.
        disposable.dispose()
        disposableAutoTranslate.dispose()
        super.onCleared()
    }
}
