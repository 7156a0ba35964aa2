/*
 * Loads JLPT study material for the current level (vocabulary, kanji and grammar) one page at a
 * time from two databases, and exposes each result through LiveData for the UI. Page counts and
 * page contents are queried with RxJava on the IO scheduler and delivered on the main thread, and
 * every subscription is held in one CompositeDisposable that is disposed when the view model is
 * cleared. The PDF export methods read whatever list was last loaded into the matching LiveData,
 * so a load of that kind must have succeeded first. They build Entry items off the main thread and
 * publish the file path to pathPDF. Speech requests are passed to the Application when it
 * implements SpeakCallback.
 */
package com.privivik.japanese.fragment.jlpt

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.SpeakCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.Entry
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.JLPTWord
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.utils.PdfHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JLPTViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * The lazy LiveData holders start with no value, so observers receive nothing until the first
     * load for that kind finishes.
     */
    val mWords by lazy {
        MutableLiveData<List<JLPTWord>>()
    }
    val mKanjis by lazy {
        MutableLiveData<List<Kanji>>()
    }
    val mGrammars by lazy {
        MutableLiveData<List<Grammar>>()
    }
    val mPage by lazy {
        MutableLiveData<Int>()
    }
    val pathPDF = MutableLiveData<String>()
    private val mDisposable = CompositeDisposable()
    /**
     * Read at the moment each load or page-count call is made, so changing it only affects later
     * requests, for example a switch from "N5" to another level followed by a new loadPages.
     */
    var level = "N5"
    var currentPageWord = 1
    var currentPageKanji = 1
    var currentPageGrammar = 1

    // position: 0 = words, 1 = kanji, 2 = grammar; any other tab falls back to a single page
    fun loadPages(context: Context, position: Int) {
        val observable: Observable<Int>? = when (position) {
            0 -> getPageJLPTWordObservable(context, level)
            1 -> getPageJLPTKanjiObservable(level)
            2 -> getPageJLPTGrammarObservable(level)
            else -> null
        }
        observable?.let {
            mDisposable.add(it
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mPage.value = it
                }, {
                    // On a failed count query the page count falls back to 1, so the UI still gets
                    // a value and can show a single page.
                    mPage.value = 1
                    it.printStackTrace()
                })
            )
        } ?: run {
            // Unlike the Rx branch, this fallback is set synchronously on the calling thread.
            mPage.value = 1
        }
    }

    fun loadJLPTWord(context: Context, page: Int) {
        mDisposable.add(getJLPTWordsObservable(context, level, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mWords.value = it
            }, {
                // A failed query publishes an empty list rather than keeping the old one, so
                // observers are always called back and stale rows disappear.
                mWords.value = ArrayList()
                it.printStackTrace()
            })
        )
    }

    fun loadJLPTKanji(page: Int) {
        mDisposable.add(getKanjisObservable(level, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mKanjis.value = it
            }, {
                mKanjis.value = ArrayList()
                it.printStackTrace()
            })
        )
    }

    fun loadJLPTGrammar(page: Int) {
        mDisposable.add(getGrammarsObservable(level, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mGrammars.value = it
            }, {
                mGrammars.value = ArrayList()
                it.printStackTrace()
            })
        )
    }

    /**
     * Requires mWords to already hold a loaded page, because it is read with !!. isShowHanViet is
     * passed only to this word export.
     */
    fun downloadWORD(tile: String, isShowHanViet: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            // withContext runs the conversion and PDF writing on the IO dispatcher, then resumes
            // on Main, so the LiveData assignment happens on the main thread.
            pathPDF.value = withContext(Dispatchers.IO) {
                val list = arrayListOf<Entry>()
                for (word in mWords.value!!) {
                    val e = Entry()
                    e.word = word.word
                    e.mean = word.mean
                    e.phonetic = word.phonetic
                    list.add(e)
                }
                PdfHelper.createPdf(getApplication(), tile, list, isShowHanViet)
            }
        }
    }

    fun downloadKANJI(tile: String) {
        viewModelScope.launch(Dispatchers.Main) {
            pathPDF.value = withContext(Dispatchers.IO) {
                val list = arrayListOf<Entry>()
                // Kanji entries carry only the character and meaning, and phonetic stays unset.
                // Like the other exports, this needs mKanjis loaded first.
                for (word in mKanjis.value!!) {
                    val e = Entry()
                    e.word = word.mKanji
                    e.mean = word.mMean
                    list.add(e)
                }
                PdfHelper.createPdf(getApplication(), tile, list)
            }
        }
    }

    fun downloadGRAMMAR(tile: String) {
        viewModelScope.launch(Dispatchers.Main) {
            pathPDF.value = withContext(Dispatchers.IO) {
                val list = arrayListOf<Entry>()
                // Grammar entries use the structure as the word and its mStruct_vi text as the
                // meaning.
                for (word in mGrammars.value!!) {
                    val e = Entry()
                    e.word = word.mStruct
                    e.mean = word.mStruct_vi
                    list.add(e)
                }
                PdfHelper.createPdf(getApplication(), tile, list)
            }
        }
    }

    /**
     * If the Application does not implement SpeakCallback, this call and setSpeakListener do
     * nothing.
     */
    fun onSpeak(text: String, isJapanese: Boolean, languageCode: String?) {
        getApplication<Application>().let {
            if (it is SpeakCallback) {
                it.onSpeak(text, isJapanese, languageCode)
            }
        }
    }

    fun setSpeakListener(speakListener: VoidCallback?) {
        getApplication<Application>().let {
            if (it is SpeakCallback) {
                it.setSpeakListener(speakListener)
            }
        }
    }

    private fun getJLPTWordsObservable(
        context: Context,
        level: String,
        page: Int
    ): Observable<List<JLPTWord>> {
        // fromCallable delays the query until subscription, so it runs on the IO scheduler chosen
        // by the caller instead of the calling thread.
        return Observable.fromCallable {
            JLPTDatabase.getInstance(context).getJLPTWord(level, page)
        }
    }

    private fun getKanjisObservable(level: String, page: Int): Observable<List<Kanji>> {
        return Observable.fromCallable {
            // Uses the Application context, while the word queries use the Context passed in by
            // the caller.
            MyDatabase.getInstance(getApplication()).getKanjiByLevel(level, page)
        }
    }

    private fun getGrammarsObservable(level: String, page: Int): Observable<List<Grammar>> {
        return Observable.fromCallable {
            MyDatabase.getInstance(getApplication()).getGrammarByLevel(level, page)
        }
    }

    private fun getPageJLPTGrammarObservable(level: String): Observable<Int> {
        return Observable.fromCallable {
            MyDatabase.getInstance(getApplication()).getPageGrammarJLPT(level)
        }
    }

    private fun getPageJLPTKanjiObservable(level: String): Observable<Int> {
        return Observable.fromCallable {
            MyDatabase.getInstance(getApplication()).getPageKanjiJLPT(level)
        }
    }

    private fun getPageJLPTWordObservable(context: Context, level: String): Observable<Int> {
        return Observable.fromCallable {
            JLPTDatabase.getInstance(context).getPageWordJLPT(level)
        }
    }

    override fun onCleared() {
        // Disposing cancels pending queries, so no callback sets LiveData after the view model is
        // cleared. Coroutines in viewModelScope are cancelled by the framework.
        mDisposable.dispose()
        super.onCleared()
    }
}
