/*
 * Loads paged news lists for four feeds (easy, difficult, easy favorites, difficult favorites) and
 * publishes each page through its own LiveData as loading, then success or error. The easy and
 * difficult feeds read from the remote API or from the local database. Which source they use is
 * chosen by a network check when their first page is requested. Favorites are read only from the
 * database. Each feed has a page counter that is raised before a request and lowered again on
 * error, so the next call retries the same page; all subscriptions share one CompositeDisposable
 * that is disposed when the ViewModel is cleared.
 */
package com.privivik.japanese.fragment.news

import android.content.Context
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.news.GetNewsHelper
import com.privivik.japanese.workers.DownloadNewsWorker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewsViewModel : ViewModel(), LifecycleObserver {
    /**
     * Holds every subscription started by the load methods, so disposing it in onCleared cancels
     * all work still in flight.
     */
    private val mDisposable = CompositeDisposable()
    val mNewsEasy by lazy { MutableLiveData<DataResource<List<NewsItem>>>() }
    val mNewsDifficult by lazy { MutableLiveData<DataResource<List<NewsItem>>>() }
    val mNewsEasyFavorite by lazy { MutableLiveData<DataResource<List<NewsItem>>>() }
    val mNewsDifficultFavorite by lazy { MutableLiveData<DataResource<List<NewsItem>>>() }

    /**
     * A counter of 0 means nothing has been loaded yet, so the first call requests page 1.
     */
    var mPageEasy = 0
    var mPageDifficult = 0
    var mPageEasyFavorite = 0
    var mPageDifficultFavorite = 0
    /**
     * Set only while the matching page counter is 0, so a feed that started offline keeps reading
     * the database even after the network returns.
     */
    var isOfflineEasy = false
    var isOfflineDifficult = false

    fun loadNewsEasy(context: Context, limit: Int) {
        // Online/offline source is decided once, when the first page is requested
        if (mPageEasy == 0) {
            this.isOfflineEasy = !context.isNetWork()
        }
        // Raised before the request so the loading message and the query both use the new page;
        // for example, after two successful loads the counter is 2 and the next call asks for page
        // 3.
        ++mPageEasy
        mNewsEasy.postValue(DataResource.loading("Loading news easy for page: $mPageEasy..."))
        if (isOfflineEasy) {
            mDisposable.add(getNewsObservable(
                context,
                mPageEasy,
                limit,
                isEasy = true,
                isFavorite = false
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                mNewsEasy.postValue(DataResource.success(it))

            }, {
                mNewsEasy.postValue(DataResource.error(it.message ?: ""))
                // Rolls the counter back so the next call requests the failed page again instead
                // of skipping it.
                --mPageEasy
                it.printStackTrace()
            }))
        } else {
            // This mapping runs before the switch to the main thread, so the per-item database
            // lookups and the worker scheduling don't run on the UI thread.
            mDisposable.add(GetNewsHelper.privivikApi.getNewsEasy(mPageEasy, limit).map {
                val result = arrayListOf<NewsItem>()
                if (it.results != null) {
                    // Filled index by index in step with results; entries stay null where an item
                    // has no id.
                    val postIds = arrayOfNulls<String>(it.results!!.size)
                    it.results!!.forEachIndexed { index, dataItem ->
                        NewsItem().apply {
                            title = dataItem.value?.title ?: ""
                            // The easy feed stores the key unchanged as its date, while the
                            // difficult feed formats it.
                            date = dataItem.key
                            id = dataItem.id
                            image = dataItem.value?.image ?: ""
                            if (!id.isNullOrEmpty())
                                // The seen flag is looked up only for non-empty ids; otherwise
                                // NewsItem keeps its own default.
                                this.seen = MyWordDatabase.getInstance(context).isSeen(id!!)
                            result.add(this)
                        }
                        postIds[index] = dataItem.id
                    }
                    // Schedules a background download of every post on this page, tagged as easy
                    // news; nothing is scheduled when results is null.
                    DownloadNewsWorker.startScheduleDownloadNews(
                        context,
                        postIds,
                        isEasy = true
                    )
                }
                // An empty list when results is null, which is still posted as success.
                result
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mNewsEasy.postValue(DataResource.success(it))
                }, {
                    mNewsEasy.postValue(DataResource.error(it.message ?: ""))
                    --mPageEasy
                    it.printStackTrace()
                })
            )
        }
    }

    fun loadNewsDifficult(context: Context, limit: Int) {
        // Online/offline source is decided once, when the first page is requested
        if (mPageDifficult == 0) {
            this.isOfflineDifficult = !context.isNetWork()
        }
        ++mPageDifficult
        mNewsDifficult.postValue(DataResource.loading("Loading news difficult for page: $mPageDifficult..."))
        if (isOfflineDifficult) {
            mDisposable.add(
                getNewsObservable(
                    context,
                    mPageDifficult,
                    limit,
                    isEasy = false,
                    isFavorite = false
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        mNewsDifficult.postValue(DataResource.success(it))

                    }, {
                        mNewsDifficult.postValue(DataResource.error(it.message ?: ""))
                        --mPageDifficult
                        it.printStackTrace()
                    }))
        } else {
            mDisposable.add(GetNewsHelper.privivikApi.getNewsDifficult(mPageDifficult, limit).map {
                val result = arrayListOf<NewsItem>()
                if (it.results != null) {
                    // Built for each response because SimpleDateFormat is not thread-safe and this
                    // lambda may run on a background thread.
                    val timeformat = SimpleDateFormat("MM月dd日HH時mm分", Locale.getDefault())
                    val postIds = arrayOfNulls<String>(it.results!!.size)
                    it.results!!.forEachIndexed { index, dataItem ->

                        NewsItem().apply {
                            title = dataItem.value?.title ?: ""
                            // The key is treated as epoch milliseconds; a missing key falls back
                            // to the current time.
                            date = timeformat.format(Date(dataItem.key ?: System.currentTimeMillis()))
                            id = dataItem.id
                            if (!id.isNullOrEmpty())
                                this.seen = MyWordDatabase.getInstance(context).isSeen(id!!)
                            image = dataItem.value?.image ?: ""
                            result.add(this)
                        }
                        // Collected for the difficult-news download worker, mirroring the easy
                        // path.
                        postIds[index] = dataItem.id
                    }
                    DownloadNewsWorker.startScheduleDownloadNews(
                        context,
                        postIds,
                        isEasy = false
                    )
                }
                result
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mNewsDifficult.postValue(DataResource.success(it))
                }, {
                    mNewsDifficult.postValue(DataResource.error(it.message ?: ""))
                    --mPageDifficult
                    it.printStackTrace()
                })
            )
        }
    }

    fun loadNewsFavorite(context: Context, limit: Int, isEasy: Boolean) {
        // Favorites have no online path, so unlike the other feeds no network check is made here.
        if (isEasy)
            ++mPageEasyFavorite
        else
            ++mPageDifficultFavorite
        if (isEasy)
            mNewsEasyFavorite.postValue(DataResource.loading("Loading news favorite isEasy for page: $mPageEasyFavorite..."))
        else
            mNewsDifficultFavorite.postValue(DataResource.loading("Loading news favorite difficult for page: $mPageDifficultFavorite..."))

        mDisposable.add(
            getNewsObservable(
                context,
                if (isEasy) mPageEasyFavorite else mPageDifficultFavorite,
                limit,
                isEasy,
                isFavorite = true
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                if (isEasy) {
                    mNewsEasyFavorite.postValue(DataResource.success(it))
                    // An empty first page resets the counter to 0, so the next call asks for page
                    // 1 again. Example: the counter goes from 0 to 1, the result is empty, and it
                    // returns to 0. An empty later page keeps its raised counter.
                    if (it.isEmpty() && mPageEasyFavorite == 1)
                        --mPageEasyFavorite
                } else {
                    mNewsDifficultFavorite.postValue(DataResource.success(it))
                    if (it.isEmpty() && mPageDifficultFavorite == 1)
                        --mPageDifficultFavorite
                }

            }, {
                if (isEasy) {
                    mNewsEasyFavorite.postValue(DataResource.error(it.message ?: ""))
                    // Same rollback as the other feeds, so a failed favorites page is retried on
                    // the next call.
                    --mPageEasyFavorite
                } else {
                    mNewsDifficultFavorite.postValue(DataResource.error(it.message ?: ""))
                    --mPageDifficultFavorite
                }
                it.printStackTrace()
            })
        )
    }

    private fun getNewsObservable(
        context: Context,
        page: Int,
        limit: Int,
        isEasy: Boolean,
        isFavorite: Boolean
    ): Observable<List<NewsItem>> {
        // fromCallable defers the database query until subscription, so
        // subscribeOn(Schedulers.io()) at the call sites moves it onto an io thread.
        return Observable.fromCallable {
            MyWordDatabase.getInstance(context).getNews(page, limit, isEasy, isFavorite)
        }
    }

    override fun onCleared() {
        // Disposed before the superclass cleanup so no subscriber posts to the LiveData after the
        // ViewModel is cleared.
        mDisposable.dispose()
        super.onCleared()
    }
}
