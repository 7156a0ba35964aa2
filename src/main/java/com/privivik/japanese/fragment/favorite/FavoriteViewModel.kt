/*
 * Loads favorite words, kanji and grammar entries from MyDatabase, publishes them through three
 * LiveData fields, and sends favorite-flag changes to the database. Each load wraps a blocking
 * database getter in an RxJava Observable that runs on the IO scheduler, then delivers the list on
 * the Android main thread, where LiveData.value may be set. All load subscriptions share one
 * CompositeDisposable, which is cleared when the ViewModel is cleared. Writes run in
 * viewModelScope coroutines and do not refresh the lists, so a caller must call the matching load
 * again to see a change.
 */
package com.privivik.japanese.fragment.favorite

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.data.Grammar
import com.privivik.japanese.model.data.Kanji
import com.privivik.japanese.model.data.Word
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class FavoriteViewModel : ViewModel(), LifecycleObserver {

    /**
     * Holds every load subscription so clearDisposable can cancel pending ones. clear() keeps the
     * container usable for later loads, unlike dispose().
     */
    private val mDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Created on first access, and holds no value until the first load finishes.
     */
    val mWords: MutableLiveData<List<Word>> by lazy { MutableLiveData<List<Word>>() }
    val mKanjis : MutableLiveData<List<Kanji>> by lazy { MutableLiveData<List<Kanji>>() }
    val mGrammars: MutableLiveData<List<Grammar>> by lazy { MutableLiveData<List<Grammar>>() }

    fun loadWord(myDatabase: MyDatabase) {
        mDisposable.add(getWordObservable(myDatabase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    mWords.value = result
                }, { e ->
                    mWords.value = ArrayList()
                    e.printStackTrace()
                }))
    }

    fun loadKanji(myDatabase: MyDatabase) {
        mDisposable.add(getKanjisObservable(myDatabase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    mKanjis.value = result
                }, { e ->
                    mKanjis.value = ArrayList()
                    e.printStackTrace()
                }))
    }

    fun loadGrammar(myDatabase: MyDatabase) {
        mDisposable.add(getGrammarObservable(myDatabase)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    mGrammars.value = result
                }, { e ->
                    mGrammars.value = ArrayList()
                    e.printStackTrace()
                }))
    }

    fun setFavorite(myDatabase: MyDatabase, id: Int, table : String, favorite : Int) {
        // The write runs in viewModelScope, so it is tied to this ViewModel's lifetime, and no
        // result or error is reported back.
        viewModelScope.launch {
            myDatabase.setFavorite(id, table, favorite)
        }
    }

    fun removeAllFavorite(myDatabase: MyDatabase, table: String) {
        viewModelScope.launch {
            myDatabase.removeAllFavorite(table)
        }
    }

    private fun getWordObservable(myDatabase: MyDatabase): Observable<List<Word>> {
        // fromCallable defers the query until subscription, so it runs on the IO thread chosen by
        // subscribeOn rather than on the caller's thread.
        return Observable.fromCallable { myDatabase.getWordFavorite() }
    }

    private fun getKanjisObservable(myDatabase: MyDatabase): Observable<List<Kanji>> {
        return Observable.fromCallable { myDatabase.getKanjiFavorite() }
    }

    private fun getGrammarObservable(myDatabase: MyDatabase): Observable<List<Grammar>> {
        return Observable.fromCallable { myDatabase.getGrammarFavorite() }
    }

    override fun onCleared() {
        // Drops pending loads so their callbacks cannot set LiveData after the ViewModel is gone.
        clearDisposable()
        super.onCleared()
    }

    fun clearDisposable(){
        mDisposable.clear()
    }
}
