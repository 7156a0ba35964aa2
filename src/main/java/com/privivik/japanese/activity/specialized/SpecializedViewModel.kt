/*
 * Loads the page count and the words of one page from MyDatabase on the IO scheduler and publishes
 * each result on the main thread through LiveData. Each kind of load has its own
 * CompositeDisposable, so a new word request cancels only an earlier word request, and a new page
 * request cancels only an earlier page request. Failures are reported as a count of 0 or an empty
 * list.
 */
package com.privivik.japanese.activity.specialized

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.data.Word
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class SpecializedViewModel : ViewModel(), LifecycleObserver {

    val mWords by lazy { MutableLiveData<List<Word>>() }

    val mPages by lazy { MutableLiveData<Int>() }

    private val mDisposable = CompositeDisposable()
    private val mDisposablePage = CompositeDisposable()

    fun loadPages(myDatabase: MyDatabase, type: String, isKind: Boolean) {
        // Clearing disposes the previous page-count subscription, so only the latest request can
        // set mPages.
        mDisposablePage.clear()
        mDisposablePage.add(
            getPagesObservable(myDatabase, type, isKind)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mPages.value = it
                }, {
                    // A failed count becomes 0, which the activity treats as having no footer.
                    mPages.value = 0
                    it.printStackTrace()
                })
        )
    }

    fun loadWords(
        myDatabase: MyDatabase,
        type: String,
        isKind: Boolean,
        page: Int
    ) {
        // Quick page switches cancel the earlier query, so a slower result for an old page cannot
        // overwrite the newer page.
        mDisposable.clear()
        mDisposable.add(
            getSpecializedWordsObservable(myDatabase, type, isKind, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mWords.value = it
                }, {
                    // An empty list on error still reaches the observer, which hides the loader.
                    mWords.value = ArrayList()
                    it.printStackTrace()
                })
        )
    }

    private fun getPagesObservable(
        myDatabase: MyDatabase,
        type: String,
        isKind: Boolean
    ): Observable<Int> {
        // fromCallable defers the database query until subscription, so it runs on the IO thread
        // chosen by subscribeOn.
        return Observable.fromCallable {
            myDatabase.getPageSpecializedWord(type, isKind)
        }
    }

    private fun getSpecializedWordsObservable(
        myDatabase: MyDatabase,
        type: String,
        isKind: Boolean,
        page: Int
    ): Observable<List<Word>> {
        return Observable.fromCallable {
            myDatabase.getSpecializedWord(type, isKind, page)
        }
    }

    /**
     * Both containers are disposed so that no pending query sets LiveData after the view model is
     * cleared.
     */
    override fun onCleared() {
        mDisposable.dispose()
        mDisposablePage.dispose()
        super.onCleared()
    }
}
