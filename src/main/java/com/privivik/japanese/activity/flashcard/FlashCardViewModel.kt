/*
 * Loads flashcard entries for the current practice mode from one of several databases on an IO
 * thread, turns the rows into Entry objects, filters them by remember state, shuffles them and
 * publishes them through LiveData. A caller sets type (and limitHistory for history mode) before
 * calling loadEntries, because the when branch is chosen from type at call time. Every
 * subscription, including kanji example searches, goes into one shared CompositeDisposable, which
 * is cleared at the start of each load and disposed when the ViewModel is cleared. Any failed
 * query publishes an empty list instead of leaving observers without a value.
 */
package com.privivik.japanese.activity.flashcard

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.History
import com.privivik.japanese.model.data.JLPTWord
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.json.ExampleKanji

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class FlashCardViewModel(application: Application) : AndroidViewModel(application),
    LifecycleObserver {
    /**
     * Created on first access and reused, so observers attached once receive the result of every
     * later load, or an empty list after a failure.
     */
    val mEntries by lazy { MutableLiveData<List<Entry>>() }
    /**
     * Stays null until searchExampleKanjis runs, and each search swaps in a brand-new LiveData, so
     * observers must read this reference again after calling the search.
     */
    var mExampleKanjis: MutableLiveData<List<ExampleKanji>>? = null
    private val mDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Read only when loadEntries runs; changing it afterwards has no effect on a load already in
     * flight.
     */
    var type: PRACTICE_TYPE = PRACTICE_TYPE.JLPT_WORD
    /**
     * Passed as-is to the history query; -1 is the default used until a caller sets it.
     */
    var limitHistory = -1
    /**
     * The JVM name is changed because the var already generates a setter with the same signature,
     * which would otherwise clash.
     */
    @JvmName("callSetLimitHistory") fun setLimitHistory(limitHistory: Int) { this.limitHistory = limitHistory }

    // A remember value of -1 keeps all items regardless of their remember state
    fun loadEntries(
        context: Context,
        remember: Int,
        level: String,
        page: Int,
        categoryId: Long = -1,
        idServer: Int = -1
    ) {
        // Drops any pending load so a slower earlier query cannot post over a newer result; this
        // also cancels a pending example search, since both share the container.
        mDisposable.clear()
        when (type) {
            PRACTICE_TYPE.HISTORY -> {
                // History mode ignores remember, level, page and the category arguments, and
                // builds entries with only an id (null becomes -1) and a word.
                mDisposable.add(getHistoryWordObservable(limitHistory)
                    .map { entries ->
                        return@map entries.map {
                            Entry().apply {
                                this.id = it.id ?: -1
                                this.word = it.word
                            }
                        }.toMutableList().also { it.shuffle() }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entries ->
                        mEntries.postValue(entries)
                    }, { ex ->
                        mEntries.postValue(arrayListOf())
                        ex.printStackTrace()
                    })
                )
            }
            PRACTICE_TYPE.JLPT_WORD -> {
                mDisposable.add(getJLPTWordsObservable(context, level, page)
                    .map { jlptWords ->
                        return@map jlptWords.mapNotNull {
                            // With remember = 1 only words whose remember is 1 survive and the
                            // rest map to null and are dropped; with remember = -1 every word is
                            // kept.
                            if (remember != -1 && remember != it.remember) {
                                null
                            } else {
                                Entry().apply {
                                    this.id = it.id
                                    this.word = it.word
                                    this.mean = it.mean
                                    this.remember = it.remember
                                    this.phonetic = it.phonetic
                                }
                            }
                        }.toMutableList().also { it.shuffle() }
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entries ->
                        mEntries.postValue(entries)
                    }, { ex ->
                        mEntries.postValue(arrayListOf())
                        ex.printStackTrace()
                    })
                )
            }
            PRACTICE_TYPE.KANJI -> {
                mDisposable.add(getKanjisObservable(context, level, page)
                    .map { kanjis ->
                        return@map kanjis.mapNotNull {
                            // mRemember may be null; such kanji are dropped whenever a filter
                            // value other than -1 is given, and otherwise kept with remember
                            // stored as -1.
                            if (remember != -1 && remember != it.mRemember) {
                                null
                            } else {
                                Entry().apply {
                                    this.id = it.mId
                                    this.word = it.mKanji
                                    this.mean = it.mMean
                                    this.remember = it.mRemember ?: -1
                                    this.kun = it.mKun
                                    this.on = it.mOn
                                    this.examples = it.mExamples
                                }
                            }
                        }.toMutableList().also { it.shuffle() }
                    }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entries ->
                        mEntries.postValue(entries)
                    }, { ex ->
                        mEntries.postValue(arrayListOf())
                        ex.printStackTrace()
                    })
                )
            }
            PRACTICE_TYPE.GRAMMAR -> {
                mDisposable.add(getGrammarsObservable(context, level, page)
                    .map { grammars ->
                        return@map grammars.mapNotNull {
                            // Same filtering rule as the other modes, applied to the grammar's
                            // remmember value; the Vietnamese structure text becomes the card's
                            // meaning.
                            if (remember != -1 && remember != it.remmember) {
                                null
                            } else {
                                Entry().apply {
                                    this.id = it.mId
                                    this.word = it.mStruct
                                    this.mean = it.mStruct_vi
                                    this.remember = it.remmember
                                }
                            }
                        }.toMutableList().also { it.shuffle() }
                    }
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entries ->
                        mEntries.postValue(entries)
                    }, { ex ->
                        mEntries.postValue(arrayListOf())
                        ex.printStackTrace()
                    })
                )
            }
            else -> {
                // Filtering by remember is passed to the database query here instead of being done
                // in map, and the returned list is already mutable, so it is shuffled in place
                // before posting.
                mDisposable.add(getEntriesObservable(context, categoryId, idServer, remember)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ entries ->
                        entries.shuffle()
                        mEntries.postValue(entries)
                    }, { ex ->
                        mEntries.postValue(arrayListOf())
                        ex.printStackTrace()
                    })
                )
            }
        }


    }

    /**
     * Results are assigned with value on the main thread because observeOn switches there first;
     * an error leaves an empty list rather than null.
     */
    fun searchExampleKanjis(query: String) {
        mExampleKanjis = MutableLiveData()
        mDisposable.add(getExampleKanjiObservable(query).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ examples ->
                mExampleKanjis?.value = examples
            }, { ex ->
                mExampleKanjis?.value = arrayListOf()
                ex.printStackTrace()
            })
        )
    }

    /**
     * Does nothing unless the Application object implements SpeakCallback, because the safe cast
     * yields null otherwise.
     */
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        (getApplication<Application>() as? SpeakCallback)?.onSpeak(text, isJapanese, languageCode)
    }

    private fun getJLPTWordsObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<JLPTWord>> {
        // fromCallable defers the database call until subscription, so the query runs on the IO
        // scheduler chosen by subscribeOn rather than on the caller's thread.
        return Observable.fromCallable {
            JLPTDatabase.getInstance(context).getJLPTWord(level, page)
        }
    }

    private fun getKanjisObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<Kanji>> {
        return Observable.fromCallable {
            // Kanji are paged by level and page in the same way as JLPT words, but come from
            // MyDatabase.
            MyDatabase.getInstance(context).getKanjiByLevel(level, page)
        }
    }

    private fun getGrammarsObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<Grammar>> {
        return Observable.fromCallable {
            MyDatabase.getInstance(context).getGrammarByLevel(level, page)
        }
    }

    private fun getEntriesObservable(
        context: Context, categoryId: Long, idServer: Int, remember: Int
    ): Observable<MutableList<Entry>> {
        // A checked exception or error thrown by getEntries reaches the subscriber's error
        // handler, which posts an empty list.
        return Observable.fromCallable {
            MyWordDatabase.getInstance(context)
                .getEntries(categoryId, idServer, -1, remember)
        }
    }

    private fun getExampleKanjiObservable(query: String): Observable<List<ExampleKanji>> {
        return Observable.fromCallable {
            // Uses the Application context rather than a caller-supplied one, so the search can be
            // started without a Context argument.
            MyDatabase.getInstance(getApplication<Application>()).getExampleKanjis(query)
        }
    }

    private fun getHistoryWordObservable(limitHistory: Int): Observable<List<History>> {
        return Observable.fromCallable {
            // Restricts history to rows of type "word" and passes the limit through unchanged,
            // including the default -1.
            MyWordDatabase.getInstance(getApplication<Application>()).getHistoryByType("word", limitHistory)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // dispose, unlike clear, also makes the container reject later additions by disposing them
        // at once, so a search or load started after this point never delivers.
        mDisposable.dispose()
    }
}
