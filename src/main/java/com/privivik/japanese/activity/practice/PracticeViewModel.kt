/*
 * Builds a shuffled quiz list from one of several word sources and steps through it one question
 * at a time. A caller sets `type`, `level`, `page`, `categoryId`, `idServer` and `typePickWord`,
 * then calls `loadEntries`. That method runs the matching database query on an IO thread, drops
 * unusable rows, maps them to `Entry` and posts the shuffled result into `mEntries`. `next` walks
 * that list by advancing `currentQuestion` and storing the current item in `entry`. `setRemember`
 * writes that item's remember value back to the database chosen by the same `type`. Every load
 * subscription sits in `mDisposable`, which is cleared on each new load and when the view model is
 * cleared.
 */
package com.privivik.japanese.activity.practice

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.JLPTWord
import com.privivik.japanese.model.data.Kanji
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also registered as a `LifecycleObserver`, but it declares no lifecycle callbacks of its own.
 */
class PracticeViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {
    var entry: Entry? = null
    var type: PRACTICE_TYPE = PRACTICE_TYPE.JLPT_WORD
    /**
     * Read only by the kanji branch, where "mean", "kun" or "on" also require that field to be
     * non-blank; any other value, including the default "select", adds no extra check.
     */
    var typePickWord = "select"
    var level = "N5"
    var page = 1
    /**
     * `categoryId` and `idServer` are used only by the fallback branch, which passes them to
     * `MyWordDatabase.getEntries`.
     */
    var categoryId: Long = -1
    var idServer: Int = -1
    val mEntries: MutableLiveData<List<Entry>> by lazy {
        MutableLiveData()
    }
    /**
     * Index of the next entry `next` will hand out, so after returning the entry at index k it
     * holds k+1.
     */
    var currentQuestion = 0
    var numCorrect = 0
    private val mDisposable = CompositeDisposable()

    fun loadEntries(context: Context, remember: Int) {
        currentQuestion = 0
        numCorrect = 0
        // Disposing earlier subscriptions stops a slower previous query from posting its list over
        // the new one.
        mDisposable.clear()
        when (type) {
            PRACTICE_TYPE.JLPT_WORD -> {
                mDisposable.add(
                    getJLPTWordsObservable(context, level, page)
                        .map { list ->
                            val newList = arrayListOf<Entry>()
                            list.forEach { jlptWord ->
                                if (remember == -1 || remember == jlptWord.remember) {
                                    // Rows with a blank word or meaning are skipped because the
                                    // quiz shows one and asks for the other.
                                    if (!jlptWord.mean.isNullOrBlank() && !jlptWord.word.isNullOrBlank()) {
                                        val entry = Entry().apply {
                                            id = jlptWord.id
                                            word = jlptWord.word
                                            mean = jlptWord.mean
                                            this.remember = jlptWord.remember
                                            phonetic = jlptWord.phonetic
                                            type = "jlpt"
                                        }
                                        newList.add(entry)
                                    }
                                }
                            }
                            // Shuffling here on the IO thread means each load gives a new question
                            // order.
                            Collections.shuffle(newList)
                            newList
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            mEntries.postValue(list)
                        }, { e ->
                            mEntries.postValue(arrayListOf())
                            // The error branch still posts an empty list, so observers get a value
                            // instead of waiting forever.
                            e.printStackTrace()
                        })
                )
            }
            PRACTICE_TYPE.KANJI -> {
                mDisposable.add(
                    getKanjisObservable(context, level, page)
                        .map { list ->
                            val newList = arrayListOf<Entry>()
                            // For example, with `typePickWord` "kun", a kanji with a meaning but a
                            // blank `mKun` is dropped.
                            list.forEach { kanji ->
                                // The field picked for the quiz must not be blank
                                if (!kanji.mKanji.isNullOrBlank() &&
                                    (typePickWord != "mean" || !kanji.mMean.isNullOrBlank()) &&
                                    (typePickWord != "kun" || !kanji.mKun.isNullOrBlank()) &&
                                    (typePickWord != "on" || !kanji.mOn.isNullOrBlank()) &&
                                    (remember == -1 || remember == kanji.mRemember)
                                ) {
                                    val entry = Entry().apply {
                                        id = kanji.mId
                                        word = kanji.mKanji
                                        mean = kanji.mMean
                                        // `mRemember` can be null; such kanji get -1 in the entry.
                                        this.remember = kanji.mRemember ?: -1
                                        kun = kanji.mKun
                                        on = kanji.mOn
                                        examples = kanji.mExamples
                                        type = "kanji"
                                    }
                                    newList.add(entry)
                                }
                            }
                            Collections.shuffle(newList)
                            newList
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            mEntries.postValue(list)
                        }, { e ->
                            mEntries.postValue(arrayListOf())
                            e.printStackTrace()
                        })
                )

            }
            PRACTICE_TYPE.GRAMMAR -> {
                mDisposable.add(
                    getGrammarsObservable(context, level, page)
                        .map { list ->
                            val newList = arrayListOf<Entry>()
                            list.forEach { grammar ->
                                if ((remember == -1 || remember == grammar.remmember) &&
                                    !grammar.mStruct.isNullOrBlank() && !grammar.mStruct_vi.isNullOrBlank()
                                ) {
                                    val entry = Entry().apply {
                                        id = grammar.mId
                                        word = grammar.mStruct
                                        mean = grammar.mStruct_vi
                                        this.remember = grammar.remmember
                                        type = "grammar"
                                    }
                                    newList.add(entry)
                                }
                            }
                            Collections.shuffle(newList)
                            newList
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            mEntries.postValue(list)
                        }, { e ->
                            mEntries.postValue(arrayListOf())
                            e.printStackTrace()
                        })
                )
            }
            else -> {
                // In this fallback branch the remember filter is passed to the query itself, so
                // the map step only removes blank rows.
                mDisposable.add(
                    getEntriesObservable(context, categoryId, idServer, remember)
                        .map { list ->
                            val newList = arrayListOf<Entry>()
                            list.forEach { entry ->
                                if (!entry.word.isNullOrBlank() && !entry.mean.isNullOrBlank()) {
                                    newList.add(entry)
                                }
                            }
                            Collections.shuffle(newList)
                            newList
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            mEntries.postValue(list)
                        }, { e ->
                            mEntries.postValue(arrayListOf())
                            e.printStackTrace()
                        })
                )
            }
        }
    }

    /**
     * Returns true once the list is used up. With 3 entries, calls return false for indices 0, 1
     * and 2, and the fourth call returns true. It needs `mEntries` to already hold a list, or the
     * `!!` throws.
     */
    fun next(): Boolean {
        if (currentQuestion >= mEntries.value!!.size || currentQuestion < 0) {
            return true
        } else {
            entry = mEntries.value!![currentQuestion]
            currentQuestion++
            return false
        }
    }

    /**
     * Shuffles the current list in place and posts nothing, so observers are not notified; the
     * next `next` call starts again from index 0.
     */
    fun reset() {
        numCorrect = 0
        currentQuestion = 0
        Collections.shuffle(mEntries.value!!)
    }

    /**
     * Does nothing when no entry is current or when the value is unchanged. Otherwise it updates
     * the in-memory entry at once and writes to the database in the background.
     */
    fun setRemember(context: Context, remember: Int) {
        if (entry == null) return
        entry?.let {
            if (it.remember == remember) {
                return@let
            }
            it.remember = remember
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // The target database must match the one `loadEntries` read from for the same
                    // `type`, because `it.id` is only meaningful there.
                    when (type) {
                        PRACTICE_TYPE.JLPT_WORD -> {
                            JLPTDatabase.getInstance(context).setRemember(it.id, remember)
                        }
                        PRACTICE_TYPE.KANJI -> {
                            MyDatabase.getInstance(context).setRemember(it.id, remember)
                        }
                        PRACTICE_TYPE.GRAMMAR -> {
                            // Grammar shares `MyDatabase` with kanji and passes an extra argument
                            // of 1 to `setRemember`.
                            MyDatabase.getInstance(context).setRemember(it.id, remember, 1)

                        }
                        else -> {
                            MyWordDatabase.getInstance(context).setRemember(it.id, remember)
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards only when the `Application` implements `SpeakCallback`; otherwise the call is
     * silently ignored.
     */
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        (getApplication<Application>() as? SpeakCallback)?.onSpeak(text, isJapanese, languageCode)
    }

    private fun getJLPTWordsObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<JLPTWord>> {
        // `fromCallable` delays the query until subscription, so `subscribeOn(Schedulers.io())` in
        // `loadEntries` keeps it off the main thread.
        return Observable.fromCallable {
            JLPTDatabase.getInstance(context).getJLPTWord(level, page)
        }
    }

    private fun getKanjisObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<Kanji>> {
        // Returns the kanji for one level and page; filtering by blank fields and remember value
        // happens afterward in `loadEntries`.
        return Observable.fromCallable {
            MyDatabase.getInstance(context).getKanjiByLevel(level, page)
        }
    }

    private fun getGrammarsObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<Grammar>> {
        // Same lazy query pattern as the kanji source, reading grammar rows for one level and page
        // from `MyDatabase`.
        return Observable.fromCallable {
            MyDatabase.getInstance(context).getGrammarByLevel(level, page)
        }
    }

    private fun getEntriesObservable(
        context: Context,
        categoryId: Long,
        idServer: Int,
        remember: Int
    ): Observable<List<Entry>> {
        // Unlike the level-based sources, this query receives `remember` directly, and it passes
        // -1 as its third argument.
        return Observable.fromCallable {
            MyWordDatabase.getInstance(context)
                .getEntries(categoryId, idServer, -1, remember)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes any pending load so its result is not posted after the view model is gone.
        mDisposable.clear()
    }
}
