/*
 * Loads categories from MyWordDatabase on an IO thread through RxJava and publishes them to the
 * mCategories LiveData on the main thread. Deleting a category and changing a favorite flag run as
 * coroutines in viewModelScope instead. Rx subscriptions are kept in one CompositeDisposable,
 * which is cleared when the ViewModel is cleared or when a host calls clearDisposable directly.
 */
package com.privivik.japanese.activity.word

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.Category
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class CategoryViewModel : ViewModel(), LifecycleObserver {
    val mCategories: MutableLiveData<List<Category>> by lazy { MutableLiveData<List<Category>>() }

    private val mDisposable = CompositeDisposable()

    fun loadCategories(myWordDatabase: MyWordDatabase, orderBy : Int) {
        mDisposable.add(getCategoryObservable(myWordDatabase, orderBy)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            mCategories.value = it
                        },
                        {
                            // On failure, observers receive an empty list in place of the last
                            // result, and the stack trace is printed.
                            mCategories.value = ArrayList()
                            it.printStackTrace()
                        }
                ))
    }

    fun deleteCategory(myWordDatabase: MyWordDatabase, userId : Int, id: Long, server_key: Int) {
        viewModelScope.launch {
            myWordDatabase.deleteCategory(userId, id, server_key)
        }
    }

    fun setFavorite(myDatabase: MyDatabase, id: Int, table: String, favorite: Int) {
        viewModelScope.launch {
            myDatabase.setFavorite(id, table, favorite)
        }
    }

    private fun getCategoryObservable(myWordDatabase: MyWordDatabase, orderBy : Int): Observable<List<Category>> {
        // fromCallable defers the query until subscription, so it runs on the io scheduler chosen
        // by subscribeOn rather than on the caller's thread; the first argument is always passed
        // as true.
        return Observable.fromCallable { myWordDatabase.getCategory(true, orderBy) }
    }

    override fun onCleared() {
        clearDisposable()
        super.onCleared()
    }

    /**
     * clear() disposes the current subscriptions but keeps the container usable, so later
     * loadCategories calls can still add new ones.
     */
    fun clearDisposable() {
        mDisposable.clear()
    }
}
