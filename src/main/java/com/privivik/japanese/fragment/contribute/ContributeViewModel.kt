/*
 * Fetches community contributions and contributor rankings from a remote API and exposes them to
 * the UI through four LiveData streams, each moving from a loading state to success or error. Each
 * load method posts a loading state, runs its request on the io scheduler, and posts the outcome
 * into its own LiveData. All subscriptions share one CompositeDisposable that is disposed when the
 * ViewModel is cleared, so later responses are not delivered. The news feed is paged by a counter
 * that advances on every call, so callers invoke loadContributeNews once per new page.
 */
package com.privivik.japanese.fragment.contribute

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.json.ContributeNewJSONObject
import com.privivik.japanese.model.json.ContributeRankJSONObject
import com.privivik.japanese.utils.search.CommunityHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

class ContributeViewModel : ViewModel(), LifecycleObserver {

    val mContributes: MutableLiveData<DataResource<List<ContributeNewJSONObject.Result>>> by lazy {
        MutableLiveData<DataResource<List<ContributeNewJSONObject.Result>>>()
    }

    val mRankWeek: MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>> by lazy {
        MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>>()
    }

    val mRankMonth: MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>> by lazy {
        MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>>()
    }

    val mRankYear: MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>> by lazy {
        MutableLiveData<DataResource<List<ContributeRankJSONObject.User>>>()
    }

    private val mDisposable = CompositeDisposable()

    /**
     * Holds the last requested page, starting from 1 after the first call; setting it back to 0
     * makes the next call fetch the first page again.
     */
    var pageContributeNews = 0

    fun loadContributeNews(limit: Int) {
        // The counter advances before the request is sent, so if the request fails, the next call
        // moves on to the following page rather than retrying this one.
        pageContributeNews++
        mContributes.postValue(DataResource.loading("Loading new contribute for page = $pageContributeNews"))
        // The skip value comes from the page number: with limit 20, page 3 gives skip 40 and take
        // 20. When the database name is "javn3", the dict field is left out; any other name is
        // sent as dict.
        val bodyString = if (MyDatabase.getDatabaseName() == "javn3") {
            "{\"skip\" : ${(pageContributeNews - 1) * limit}, \"take\" : $limit}"
        } else {
            "{\"skip\" : ${(pageContributeNews - 1) * limit}, \"take\" : $limit,  \"dict\" : \"${MyDatabase.getDatabaseName()}\" }"
        }
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            bodyString
        )
        mDisposable.add(
            CommunityHelper.apiPrivivikApi.getContributes(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.result
                    // Only a null result counts as "Empty"; an empty list is still posted as
                    // success.
                    if (data != null) {
                        mContributes.postValue(DataResource.success(data))
                    } else {
                        mContributes.postValue(DataResource.error("Empty"))
                    }
                }, { e ->
                    mContributes.postValue(DataResource.error(e.message ?: ""))
                    // The error is posted with an empty message when the throwable carries none.
                    e.printStackTrace()
                })
        )
    }

    /**
     * The week, month and year loaders differ only in endpoint and target LiveData, and they keep
     * no paging state, so each call reloads the whole ranking.
     */
    fun loadRankWeek() {
        mRankWeek.postValue(DataResource.loading("Loading top user for week"))
        mDisposable.add(
            CommunityHelper.apiPrivivikApi.getContributeRankWeek()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.rank?.users
                    // This branch is taken when either rank or its users list is missing.
                    if (data != null) {
                        mRankWeek.postValue(DataResource.success(data))
                    } else {
                        mRankWeek.postValue(DataResource.error("Empty"))
                    }
                }, { e ->
                    mRankWeek.postValue(DataResource.error(e.message ?: ""))
                    e.printStackTrace()
                })
        )
    }

    fun loadRankMonth() {
        mRankMonth.postValue(DataResource.loading("Loading top user for month"))
        mDisposable.add(
            CommunityHelper.apiPrivivikApi.getContributeRankMonth()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.rank?.users
                    if (data != null) {
                        mRankMonth.postValue(DataResource.success(data))
                    } else {
                        mRankMonth.postValue(DataResource.error("Empty"))
                    }
                }, { e ->
                    mRankMonth.postValue(DataResource.error(e.message ?: ""))
                    e.printStackTrace()
                })
        )
    }

    fun loadRankYear() {
        mRankYear.postValue(DataResource.loading("Loading top user for year"))
        mDisposable.add(
            CommunityHelper.apiPrivivikApi.getContributeRankYear()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val data = response.rank?.users
                    if (data != null) {
                        mRankYear.postValue(DataResource.success(data))
                    } else {
                        // A 304 status yields an empty list instead of an error
                        val status = response.status
                        // Any other status, including a missing one, posts an error with an empty
                        // message, unlike the week and month loaders, which use "Empty".
                        if (status == null || status != 304) {
                            mRankYear.postValue(DataResource.error(""))
                        } else {
                            mRankYear.postValue(DataResource.success(mutableListOf()))
                        }
                    }
                }, { e ->
                    mRankYear.postValue(DataResource.error(e.message ?: ""))
                    e.printStackTrace()
                })
        )
    }

    override fun onCleared() {
        // Once disposed, the CompositeDisposable disposes anything added to it right away, so
        // calling a loader after this point sends no result to its LiveData.
        mDisposable.dispose()
        super.onCleared()
    }

}
