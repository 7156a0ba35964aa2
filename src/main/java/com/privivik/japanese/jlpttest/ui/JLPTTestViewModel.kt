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

    // Created lazily on first request; updates are dropped until then
    private var contentTest: MutableLiveData<DataResource<TestObj>>? = null

    /**
     * Returns the same instance on every later call, so all observers share one stream.
     */
    fun getContentTest(): MutableLiveData<DataResource<TestObj>> {
        if (contentTest == null) {
            contentTest = MutableLiveData<DataResource<TestObj>>()
        }
        return contentTest!!
    }

    /**
     * Posts loading, then success or error; each is dropped if getContentTest has not been called
     * yet.
     */
    fun loadContentTest(id: String) {
        contentTest?.postValue(DataResource.loading("get content test for " + id));
        mDisposable.add(GetJLPTTestHelper.api
            .getTestContent(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                contentTest?.postValue(DataResource.success(it))
            }, {
                // A null error message is posted as an empty string.
                contentTest?.postValue(DataResource.error(it.message ?: ""))
            })
        )
    }

    fun setContentTest(test: TestObj){
        contentTest?.postValue(DataResource.success(test))
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels a pending request, so nothing is posted after the ViewModel is
        // cleared.
        mDisposable.dispose()
    }
}
