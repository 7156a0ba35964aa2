/*
 * Holds a JLPT test's content as a LiveData stream of loading, success or error states, fetched on
 * an IO thread through GetJLPTTestHelper.api and delivered on the main thread. getContentTest must
 * be called before loadContentTest or setContentTest, because both post only to an existing
 * LiveData. Every request's subscription goes into one CompositeDisposable that onCleared
 * disposes.
 */
package com.privivik.japanese.jlpttest.ui

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.privivik.japanese.jlpttest.model.TestObj
import com.privivik.japanese.jlpttest.utils.GetJLPTTestHelper
import com.privivik.japanese.model.DataResource

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class JLPTTestViewModel : ViewModel(),
    LifecycleObserver {
    private val mDisposable = CompositeDisposable()
    val mapScore: HashMap<Int, Int> = hashMapOf()
    /**
     * The mapScore property already has a JVM getter named getMapScore, so this function is
     * renamed to avoid the clash; both return the same mutable map.
     */
    @JvmName("callMapScore") fun getMapScore() = mapScore

    // Created lazily on first request; updates are dropped until then
    private var mContentTest: MutableLiveData<DataResource<TestObj>>? = null

    fun getContentTest(): MutableLiveData<DataResource<TestObj>> {
        if (mContentTest == null) {
            mContentTest = MutableLiveData<DataResource<TestObj>>()
        }
        return mContentTest!!
    }
    /**
     * Renamed for the same reason: the property's default getter name would clash with
     * getContentTest.
     */
    @get:JvmName("contentTestLiveData") val contentTest get() = getContentTest()

    fun loadContentTest(id: String) {
        // Observers see loading first, then exactly one success or error from the request.
        mContentTest?.postValue(DataResource.loading("get content test for " + id));
        mDisposable.add(GetJLPTTestHelper.api
            .getTestContent(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                mContentTest?.postValue(DataResource.success(it))
            }, {
                // A throwable without a message becomes an empty error text.
                mContentTest?.postValue(DataResource.error(it.message ?: ""))
            })
        )
    }

    fun setContentTest(test: TestObj){
        mContentTest?.postValue(DataResource.success(test))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing drops any request still running, so its result is never posted.
        mDisposable.dispose()
    }
}
