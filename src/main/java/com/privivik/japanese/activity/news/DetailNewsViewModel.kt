/*
 * Supplies a news detail screen with three LiveData streams: the article body, a count of
 * translations and a short list of other articles. Each load method builds an RxJava chain that
 * runs on the IO scheduler, switches to the main thread and posts into one of these streams. All
 * subscriptions go into one CompositeDisposable, which onCleared disposes. The backing
 * MutableLiveData fields are created lazily by their getters, so a screen must read a getter
 * before calling the matching load method, or the results are dropped. Article bodies come from
 * the local database first and, failing that, from the network, which also writes them back to the
 * database.
 */
package com.privivik.japanese.activity.news

import android.content.Context
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.data.NewsItem
import com.privivik.japanese.model.news.NewsContentJSONObject
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.news.GetNewsHelper
import com.privivik.japanese.utils.news.GetNewsTranslateHelper
import com.privivik.japanese.workers.DownloadNewsWorker
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DetailNewsViewModel : ViewModel(), LifecycleObserver {
    /**
     * Stays null until newsContent is first read, so every postValue on it uses a safe call and
     * does nothing before then.
     */
    private var mNewsContent: MutableLiveData<DataResource<NewsContentJSONObject>>? = null
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    private var mNumberOfTrans: MutableLiveData<Int>? = null
    private var mNewsItem: MutableLiveData<List<NewsItem>>? = null

    val numberOfTrans: LiveData<Int>
        get() {
            if (mNumberOfTrans == null) {
                mNumberOfTrans = MutableLiveData()
            }
            return mNumberOfTrans!!
        }

    val news: LiveData<List<NewsItem>>
        get() {
            if (mNewsItem == null) {
                mNewsItem = MutableLiveData()
            }
            return mNewsItem!!
        }


    val newsContent: LiveData<DataResource<NewsContentJSONObject>>
        get() {
            if (mNewsContent == null) {
                mNewsContent = MutableLiveData()
            }
            return mNewsContent!!
        }
    /**
     * The newsContent property already compiles to a JVM method named getNewsContent(), so this
     * function needs another JVM name to avoid a signature clash; it returns the same lazily
     * created LiveData.
     */
    @JvmName("callNewsContent") fun getNewsContent() = newsContent

    /**
     * The news item whose menu was opened last; held until another item's menu opens.
     */
    var savedNewsItem: NewsItem? = null
        private set

    fun saveNewsItem(item: NewsItem) {
        savedNewsItem = item
    }

    /**
     * Fetches the translation count for an article in the given language and posts it to
     * numberOfTrans. Errors are only printed, so the last posted count stays in place.
     */
    fun loadNumberOfTrans(id: String, langCode: String) {
        compositeDisposable.add(
            GetNewsTranslateHelper
                .getApi()
                .getNumberTranslate(id, langCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ translate ->
                    mNumberOfTrans?.apply {
                        // A null response or missing data or total is posted as 0, not skipped.
                        val number = translate?.data?.total ?: 0
                        postValue(number)
                    }
                }, Throwable::printStackTrace)
        )
    }

    /**
     * Posts a loading state, then tries the database copy. Only a non-null result counts as found;
     * a null result or any error falls through to the network request.
     */
    fun loadNewsContent(context: Context, isEasy: Boolean, id: String) {
        // Posted before the chain is subscribed, so observers see loading before success or error.
        mNewsContent?.postValue(DataResource.loading("Loading detail new for $id"))
        // Try the local database first, fall back to the network when nothing is stored
        compositeDisposable.add(
            getContentNewsObservable(context, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.result != null) {
                        mNewsContent?.apply {
                            postValue(DataResource.success(result))
                        }
                    } else {
                        loadNewsFromInternet(context, isEasy, id)
                    }
                }, { error ->
                    error.printStackTrace()
                    loadNewsFromInternet(context, isEasy, id)
                })
        )

    }

    /**
     * Fills news with up to ten related articles from a random page between 1 and 3. Online it
     * uses the easy or difficult API; offline it reads the same page and limit from the database
     * without favorites.
     */
    fun loadNews(context: Context, id: String, isEasy: Boolean) {
        if (context.isNetWork()) {
            if (isEasy) {
                compositeDisposable.add(
                    GetNewsHelper.getPrivivikApi().getNewsEasy((1..3).random(), 10).map { response ->
                        val newsList = mutableListOf<NewsItem>()
                        val listId: MutableList<String?> = mutableListOf()
                        response.results?.let { results ->
                            results.forEach {
                                // The article being shown is left out of the list, but its id is
                                // still collected below, so the download worker gets every id on
                                // the page.
                                if (it.id != id) {
                                    val news = NewsItem()
                                    news.title = it.value?.title ?: ""
                                    // Easy results keep the key unchanged as the date, unlike the
                                    // difficult branch, which formats it.
                                    news.date = it.key
                                    news.id = it.id
                                    news.id?.apply {
                                        if (this.isNotEmpty()) {
                                            val myWordDatabase = MyWordDatabase.getInstance(context)
                                            // This runs inside map on the IO thread, so each item
                                            // costs one synchronous database lookup for its seen
                                            // flag.
                                            news.seen = myWordDatabase.isSeen(this)
                                        }
                                    }
                                    news.image = it.value?.image ?: ""
                                    newsList.add(news)
                                }
                                listId.add(it.id)
                            }
                            // Scheduled only when results is non-null; with no results the list
                            // stays empty and nothing is downloaded.
                            DownloadNewsWorker.startScheduleDownloadNews(context, listId.toTypedArray(), true)
                        }
                        newsList
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            mNewsItem?.postValue(it)
                        }, Throwable::printStackTrace)
                )
            } else {
                compositeDisposable.add(
                    GetNewsHelper.getPrivivikApi().getNewsDifficult((1..3).random(), 10).map { response ->
                        val newsList = mutableListOf<NewsItem>()
                        val listId = mutableListOf<String?>()
                        // Created once per response and reused for every item; it formats month,
                        // day, hour and minute in the device locale.
                        val simpleDateFormat = SimpleDateFormat("MM月dd日HH時mm分", Locale.getDefault())
                        response.results?.let { results ->
                            results.forEach {
                                if (it.id != id) {
                                    val news = NewsItem()
                                    news.title = it.value?.title ?: ""
                                    // The key is read as epoch milliseconds; a null key shows the
                                    // current time instead.
                                    val date = simpleDateFormat.format(Date(it.key ?: System.currentTimeMillis()))
                                    news.date = date
                                    news.id = it.id
                                    news.id?.apply {
                                        if (this.isNotEmpty()) {
                                            val myWordDatabase = MyWordDatabase.getInstance(context)
                                            news.seen = myWordDatabase.isSeen(this)
                                        }
                                    }
                                    news.image = it.value?.image ?: ""
                                    newsList.add(news)
                                }
                                listId.add(it.id)
                            }
                            DownloadNewsWorker.startScheduleDownloadNews(context, listId.toTypedArray(), false)
                        }
                        newsList
                    }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            mNewsItem?.postValue(it)
                        }, Throwable::printStackTrace)
                )
            }
        } else {
            // The database query returns List<NewsItem> directly, with no seen lookups and no
            // download scheduling.
            compositeDisposable.add(getNewsObservable(context, (1..3).random(), 10, isEasy, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mNewsItem?.postValue(it)
                }, Throwable::printStackTrace)
            )
        }
    }

    /**
     * Downloads the article, stores it locally when it has content, and posts the response as
     * success whatever the content. An error in the request or in the mapping posts an error state
     * with the throwable's message, or an empty string if it has none.
     */
    private fun loadNewsFromInternet(context: Context, isEasy: Boolean, id: String) {
        compositeDisposable.add(
            GetNewsHelper.getPrivivikApi().getNewsContent(id)
                .map<NewsContentJSONObject> { data ->
                    if (data.result?.content != null) {
                        val newsList = mutableListOf<NewsItem>()
                        // The whole response is stored as JSON with seen set to true. That stored
                        // form is what getContentNewsObservable later reads back.
                        val news = NewsItem().apply {
                            json = Gson().toJson(data)
                            this.id = id
                            seen = true
                        }
                        val simpleDateFormat = if (isEasy) {
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        } else {
                            // Difficult dates use a US locale because of the AM/PM marker and are
                            // read in a fixed +09:00 zone. Easy dates use the device locale and
                            // default zone.
                            SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT+09:00") }
                        }
                        // Difficult news dates carry a timezone suffix the format cannot parse
                        val modifyDateLayout: String? = if (!isEasy) {
                            val oldDate = data.result?.pubDate
                            // The difficult format has no zone field, so the literal " +09:00"
                            // suffix is removed first and the date is read in that zone. Any
                            // other suffix makes parsing fail.
                            oldDate!!.replace(" +09:00", "")
                        } else {
                            data.result?.pubDate
                        }
                        try {
                            // Only ParseException is caught here. If the easy pubDate is null,
                            // parse throws a different exception, which also goes to the error
                            // branch.
                            news.pubdate = simpleDateFormat.parse(modifyDateLayout).time
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            news.pubdate =  System.currentTimeMillis()
                        }
                        newsList.add(news)
                        val myWordDatabase = MyWordDatabase.getInstance(context)
                        // The single-item list is written under the easy or difficult flag passed
                        // in, the same flag that chose the date format.
                        myWordDatabase.insertNews(newsList, isEasy)
                    }
                    // Returned even when content was null, so the subscriber posts success for a
                    // response that was never stored.
                    data
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    mNewsContent?.postValue(DataResource.success(data))
                }, { data ->
                    data.printStackTrace()
                    mNewsContent?.postValue(DataResource.error(data.message ?: ""))
                })
        )
    }


    private fun getContentNewsObservable(context: Context, id: String): Observable<NewsContentJSONObject> {
        // fromCallable defers the query until subscription, so it runs on the IO scheduler set by
        // the caller. A null return from getNewsContent makes RxJava signal an error, and that
        // error also leads to the network path.
        return Observable.fromCallable { MyWordDatabase.getInstance(context).getNewsContent(id) }
    }

    private fun getNewsObservable(context: Context, page: Int, limit: Int, isEasy: Boolean, isFavorite: Boolean): Observable<List<NewsItem>> = Observable.fromCallable { MyWordDatabase.getInstance(context).getNews(page, limit, isEasy, isFavorite) }

    override fun onCleared() {
        super.onCleared()
        // Disposing cancels every pending request and database read, so no further values are
        // posted once the ViewModel is cleared.
        compositeDisposable.dispose()
    }
}
