/*
 * A view model that holds the social screens' state as LiveData: categories, eight paged post or
 * answer lists, three rankings and the notification payload. Each paged load method clears its
 * load-more flag, increments its page counter, posts a loading resource, builds a JSON body and
 * subscribes to an Rx Observable from privivikApi or privivikApiHttp on the io scheduler, then
 * posts success or error to the matching LiveData. The selected category is stored only as an
 * index into categories.value, so currentCategoryId, currentCategory, follow and
 * totalFollowAtCurrentPosition all read through that index, and loadCategory re-finds the selected
 * id whenever it replaces the list. Every Rx subscription goes into one CompositeDisposable that
 * onCleared disposes, while the like, report and follow actions run as coroutines in
 * viewModelScope.
 */
package com.privivik.japanese.social.fragment

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.privivik.japanese.BuildConfig
import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.model.CategoryJsonObject
import com.privivik.japanese.social.model.CommentJsonObject
import com.privivik.japanese.social.model.NotificationJsonObject
import com.privivik.japanese.social.model.PostJsonObject
import com.privivik.japanese.social.model.RankJsonObject
import com.privivik.japanese.social.untils.SocialHelper.DEFAULT_LIMIT
import com.privivik.japanese.social.untils.SocialHelper.privivikApi
import com.privivik.japanese.social.untils.SocialHelper.privivikApiHttp
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * The Application reaches AndroidViewModel, but loadCategory still takes its own Context to
 * resolve the pseudo category names.
 */
class SocialViewModel(application: Application) :
    AndroidViewModel(application), LifecycleObserver {

    var currentTabCategory = 0
    /**
     * Each LiveData below is created on first access. The post feeds carry a DataResource that
     * moves from loading to success or error on every request, and success holds only the page
     * just fetched, so appending pages is up to the observer.
     */
    val posts: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val postsNoAnswer: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val myPosts: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val myPostsInteractive: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val mostFavoritePosts: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val mostConcernedPosts: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    val selectedByEditorPosts: MutableLiveData<DataResource<PostJsonObject>> by lazy {
        MutableLiveData<DataResource<PostJsonObject>>()
    }
    /**
     * Holds a plain list rather than a DataResource: loadCategory sets it only on a non-empty
     * success, and a failed request leaves the previous list in place.
     */
    val categories: MutableLiveData<List<CategoryJsonObject>> by lazy {
        MutableLiveData<List<CategoryJsonObject>>()
    }
    val myAnswer: MutableLiveData<DataResource<CommentJsonObject>> by lazy {
        MutableLiveData<DataResource<CommentJsonObject>>()
    }
    /**
     * The three ranking LiveData are fed by loadRank, and the type string picks which one receives
     * the loading, success and error values.
     */
    val rankWeek: MutableLiveData<DataResource<List<RankJsonObject>>> by lazy {
        MutableLiveData<DataResource<List<RankJsonObject>>>()
    }
    val rankMonth: MutableLiveData<DataResource<List<RankJsonObject>>> by lazy {
        MutableLiveData<DataResource<List<RankJsonObject>>>()
    }
    val rankYear: MutableLiveData<DataResource<List<RankJsonObject>>> by lazy {
        MutableLiveData<DataResource<List<RankJsonObject>>>()
    }
    /**
     * Set only when a notification request succeeds; failures never reach this LiveData.
     */
    val notify: MutableLiveData<NotificationJsonObject> by lazy {
        MutableLiveData<NotificationJsonObject>()
    }

    /**
     * Counters start at 0 and each load method increments its own before building the request, so
     * the first call asks for page 1. Nothing in this class resets them, so a caller restarts a
     * list by setting its counter back to 0.
     */
    var pagePost = 0
    var pagePostNoAnswer = 0
    var pageMyPost = 0
    var pageMyAnswer = 0
    var pageInteractivePost = 0
    var pageSelectedByEditorPost = 0
    var pageMostFavoritePost = 0
    var pageMostConcernedPost = 0
    /**
     * Each load method sets its own flag to false before the request starts, and this class only
     * ever clears them.
     */
    var isLoadMorePost = true
    var isLoadMoreMyPost = true
    var isLoadMoreMostFavoritePost = true
    var isLoadMoreMostConcernedPost = true
    var isLoadMoreSelectedByEditorPost = true
    var isLoadMoreInteractivePost = true
    var isLoadMorePostNoAnswer = true
    var isLoadMoreMyAnswer = true
    var isChangeCategory: Boolean = false

    // Clamped to the bounds of the loaded categories; 0 while none are loaded
    var currentCategoryPosition: Int = 0
        set(value) {
            // Worked values with five categories: 7 becomes 4, -3 becomes 0 and 2 stays 2. The
            // list size is read at assignment time. An empty list turns any non-negative value
            // into size - 1, which is -1. loadCategory only stores non-empty lists.
            field = when {
                categories.value == null -> 0
                value < categories.value!!.size -> when {
                    value < 0 -> 0
                    else -> value
                }
                else -> categories.value!!.size - 1
            }
        }

    /**
     * Both "no list loaded" and a null id give -1, which is also the id of the "All" pseudo
     * category, so loadPost treats all three alike. The "Followed" pseudo category has id -2.
     * List.get throws if the stored position is past the end, because the ?. only guards a null
     * list.
     */
    val currentCategoryId: Int
        get() = categories.value?.get(currentCategoryPosition)?.id ?: -1

    val currentCategory: CategoryJsonObject?
        get() = categories.value?.get(currentCategoryPosition)

    /**
     * Reads the user flag of the selected category, which setFollow and followOrUnfollowCategory
     * update in place. It is false when no list is loaded.
     */
    val follow: Boolean
        get() = categories.value?.get(currentCategoryPosition)?.user ?: false

    /**
     * The setter treats value as a delta. With a count of 10, assigning -1 stores 9. With a null
     * count, a negative delta stores 0 and any other delta stores 1. Both branches dereference
     * categories.value with !!, so a list must be loaded.
     */
    var totalFollowAtCurrentPosition: Int
        get() = categories.value?.get(currentCategoryPosition)?.follow ?: 0
        set(value) {
            val totalFollow = categories.value?.get(currentCategoryPosition)?.follow
            if (totalFollow == null) {
                if (value < 0) {
                    categories.value!![currentCategoryPosition].follow = 0
                } else {
                    categories.value!![currentCategoryPosition].follow = 1
                }
            } else categories.value!![currentCategoryPosition].follow =
                categories.value!![currentCategoryPosition].follow!!.plus(value)
        }

    // Java-style forms of the properties above, as callers use them. The JVM names differ from the
    // properties' own accessors, which have the same signatures.
    @JvmName("callCategories") fun getCategories() = categories
    @JvmName("callRankWeek") fun getRankWeek() = rankWeek
    @JvmName("callRankMonth") fun getRankMonth() = rankMonth
    @JvmName("callRankYear") fun getRankYear() = rankYear
    @JvmName("callNotify") fun getNotify() = notify
    @JvmName("callCurrentCategoryPosition") fun getCurrentCategoryPosition() = currentCategoryPosition
    /**
     * Assignments through this method still pass through the clamping setter above.
     */
    @JvmName("callSetCurrentCategoryPosition") fun setCurrentCategoryPosition(value: Int) { currentCategoryPosition = value }
    @JvmName("callSetTotalFollowAtCurrentPosition") fun setTotalFollowAtCurrentPosition(value: Int) { totalFollowAtCurrentPosition = value }

    /**
     * Sets the follow flag, and the count when totalFollow is non-null, on the category whose id
     * matches. It returns at once when no list is loaded. The objects are changed in place without
     * setValue or postValue, so observers of categories are not notified.
     */
    fun setFollow(id: Int, isFollow: Boolean, totalFollow: Int?) {
        categories.value ?: return

        // The selected category is checked first, since that is the usual target.
        if (categories.value!![currentCategoryPosition].id != null && categories.value!![currentCategoryPosition].id == (id)) {
            categories.value!![currentCategoryPosition].user = isFollow
            if (totalFollow != null) categories.value!![currentCategoryPosition].follow = totalFollow
        } else {
            // Otherwise the whole list is scanned and only the first entry with a matching id is
            // updated. Entries with a null id are skipped.
            for (it in 0 until (categories.value?.size ?: 0)) {
                if (categories.value!![it].id != null && categories.value!![it].id == (id)) {
                    categories.value!![it].user = isFollow
                    if (totalFollow != null) categories.value!![it].follow = totalFollow
                    break
                }
            }
        }

    }

    /**
     * Shared by every request in this class. Once disposed in onCleared, any Disposable added
     * later is disposed immediately by RxJava.
     */
    private var mDisposables: CompositeDisposable = CompositeDisposable()

    /**
     * The type argument is sent only on the concrete-category branch.
     */
    fun loadPost(token: String, lagCode: String, type: Int = 1) {
        isLoadMorePost = false
        pagePost += 1
        posts.postValue(DataResource.loading("Loading post for page: $pagePost"))
        // Worked cases: category id 3 posts category 3 to getPostByCategory. Id -2 ("Followed")
        // with a non-blank token calls getPostByCategoryFollow with query arguments. Id -1 ("All",
        // or no list) falls to getPost. The first branch catches every non-negative id, so the
        // second only sees negative ids other than -1.
        val observable: Observable<PostJsonObject> = when {
            currentCategoryId >= 0 -> {
                // token and lagCode are spliced into the JSON text verbatim, so they must not hold
                // characters that need JSON escaping. The same holds for every body built in this
                // class.
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    "{\"page\": $pagePost, \"limit\": $DEFAULT_LIMIT, \"category\": $currentCategoryId, \"type\": $type, \"token\": \"$token\", \"language\":\"$lagCode\"}"
                )
                privivikApi.getPostByCategory(body)
            }
            currentCategoryId != -1 && token.isNotBlank() -> {
                privivikApi.getPostByCategoryFollow(token, pagePost, DEFAULT_LIMIT, lagCode)
            }
            else -> {
                val body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    "{\"token\": \"$token\",\"page\": $pagePost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\" }"
                )
                privivikApi.getPost(body)
            }
        }
        // The request runs on the io scheduler and the callbacks on the main thread. postValue
        // still defers each update to the main looper.
        mDisposables.add(
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ posts.postValue(DataResource.success(it)) }) {
                    // A throwable with no message yields an empty error string. Only this method
                    // also prints the stack trace in every build.
                    posts.postValue(DataResource.error(it.message ?: ""))
                    it.printStackTrace()
                }
        )
    }

    /**
     * Same request shape as the fallback branch of loadPost, but with its own counter, flag and
     * LiveData.
     */
    fun loadMostFavoritePosts(token: String, lagCode: String) {
        isLoadMoreMostFavoritePost = false
        pageMostFavoritePost += 1
        mostFavoritePosts.postValue(DataResource.loading("Loading most favorite post for page: $pageMostFavoritePost"))
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\",\"page\": $pageMostFavoritePost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\"}"
        )
        mDisposables.add(
            privivikApi.getPostMostFavorite(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { mostFavoritePosts.postValue(DataResource.success(it)) },
                    { mostFavoritePosts.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * Pages through getPostMostConcerned using pageMostConcernedPost, and results and errors land
     * in mostConcernedPosts.
     */
    fun loadMostConcernedPosts(token: String, lagCode: String) {
        isLoadMoreMostConcernedPost = false
        pageMostConcernedPost += 1
        mostConcernedPosts.postValue(DataResource.loading("Loading most concerned posts for page: $pageMostConcernedPost"))
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\",\"page\": $pageMostConcernedPost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\"}"
        )
        mDisposables.add(
            privivikApi.getPostMostConcerned(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { mostConcernedPosts.postValue(DataResource.success(it)) },
                    { mostConcernedPosts.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * Pages through getPostSelectedByEditor, using its own counter and flag.
     */
    fun loadSelectedByEditorPosts(token: String, lagCode: String) {
        isLoadMoreSelectedByEditorPost = false
        pageSelectedByEditorPost += 1
        selectedByEditorPosts.postValue(DataResource.loading("Loading selected by editor post answer for page: $pageSelectedByEditorPost"))
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\",\"page\": $pageSelectedByEditorPost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\"}"
        )
        mDisposables.add(
            privivikApi.getPostSelectedByEditor(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { selectedByEditorPosts.postValue(DataResource.success(it)) },
                    { selectedByEditorPosts.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * Results go to myPostsInteractive, although the counter and flag are named for interactive
     * posts.
     */
    fun loadInteractivePosts(token: String, lagCode: String) {
        isLoadMoreInteractivePost = false
        pageInteractivePost += 1
        myPostsInteractive.postValue(DataResource.loading("Loading interactive posts for page: $pageInteractivePost"))
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\",\"page\": $pageInteractivePost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\"}"
        )
        mDisposables.add(
            privivikApi.getPostInteractive(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { myPostsInteractive.postValue(DataResource.success(it)) },
                    { myPostsInteractive.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * A blank token selects the overload of getListCategory that takes no token, and a failed
     * request changes nothing. On the first successful load the position is still 0, so "Followed"
     * is selected when signed in and "All" when signed out.
     */
    fun loadCategory(context: Context, token: String) {
        // The map sets each category's icon and image and pins the element type to MutableList so
        // the pseudo categories can be inserted below.
        val observable = if (token.isBlank()) privivikApi.getListCategory() else privivikApi.getListCategory(token)
        mDisposables.add(
            observable.map { list: List<CategoryJsonObject> ->
                LoadCategoryMapper.apply(list.toMutableList())
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { list ->
                        if (!list.isNullOrEmpty()) {
                            // Prepend the pseudo categories ("Followed" only for a signed-in user, then "All")
                            if (token.isBlank()) {
                                // Signed out, only "All" is prepended: a server list [A, B]
                                // becomes [All, A, B].
                                list.add(
                                    0, CategoryJsonObject(
                                        -1,
                                        context.getString(R.string.all),
                                        -1,
                                        0,
                                        "",
                                        "",
                                        R.drawable.ic_all,
                                        R.drawable.ic_post_category
                                    )
                                )

                            } else {

                                // Signed in, "Followed" goes to index 0 and "All" to index 1: [A,
                                // B] becomes [Followed, All, A, B].
                                list.add(
                                    0, CategoryJsonObject(
                                        -2,
                                        context.getString(R.string.followed),
                                        -1,
                                        0,
                                        "",
                                        "",
                                        R.drawable.ic_filter,
                                        R.drawable.ic_post_category
                                    )
                                )

                                list.add(
                                    1, CategoryJsonObject(
                                        -1,
                                        context.getString(R.string.all),
                                        -1,
                                        0,
                                        "",
                                        "",
                                        R.drawable.ic_all,
                                        R.drawable.ic_post_category
                                    )
                                )
                            }
                            // Keeps the same category selected when indices shift. For example,
                            // "All" moves from 0 to 1 once "Followed" is prepended after sign-in.
                            // The id is read from the old list before the new list is set, so the
                            // setter clamps to the new size. If the id is not found, the position
                            // is left as it was.
                            if (categories.value != null) {
                                val previousCategoryId = currentCategoryId
                                // setValue is used here rather than postValue because the clamping
                                // setter reads categories.value synchronously and must see the new
                                // list.
                                categories.value = list
                                for (it in list.indices) {
                                    if (previousCategoryId == list[it].id) {
                                        currentCategoryPosition = it
                                        break
                                    }
                                }
                            }
                            // On a first load this is the only assignment, and the list appears
                            // only once the main looper runs it. On a reload, observers receive
                            // the same list twice: once from the setValue above and once from this
                            // call.
                            categories.postValue(list)
                        }
                    }
                ) {
                    // Category errors are only logged, and only in debug builds.
                    if (BuildConfig.DEBUG) {
                        it.printStackTrace()
                    }
                }
        )
    }

    /**
     * Pages through getPostNoAnswer with pagePostNoAnswer, posting into postsNoAnswer.
     */
    fun loadPostsNoAnswer(token: String, lagCode: String) {
        isLoadMorePostNoAnswer = false
        pagePostNoAnswer += 1
        postsNoAnswer.postValue(DataResource.loading("Loading post no answer for page: $pagePostNoAnswer"))
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\",\"page\": $pagePostNoAnswer,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\"}"
        )
        mDisposables.add(
            privivikApi.getPostNoAnswer(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { postsNoAnswer.postValue(DataResource.success(it)) },
                    { postsNoAnswer.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * A userId of -1 fetches the signed-in user's posts through privivikApiHttp.getMyPost. Any
     * other id sends it under the "user" key to privivikApi.getPostOfUser. Both branches share
     * myPosts and pageMyPost.
     */
    fun loadMyPost(token: String, lagCode: String, userId: Int = -1) {
        isLoadMoreMyPost = false
        pageMyPost += 1
        myPosts.postValue(DataResource.loading("Loading my post for page: $pageMyPost"))
        val observable = if (userId == -1) {
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"token\": \"$token\",\"page\": $pageMyPost,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\" }"
            )
            privivikApiHttp.getMyPost(body)
        } else {
            val body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"token\":\"$token\",\"page\": $pageMyPost,\"limit\": $DEFAULT_LIMIT,\"user\": $userId,\"language\":\"$lagCode\"}"
            )
            privivikApi.getPostOfUser(body)
        }
        mDisposables.add(
            observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { myPosts.postValue(DataResource.success(it)) },
                    { myPosts.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * Both branches call getMyComment. With a userId, the body carries it under the "userId" key
     * and sends no token. With -1, it sends only the token.
     */
    fun loadMyAnswer(token: String, lagCode: String, userId: Int = -1) {
        isLoadMoreMyAnswer = false
        pageMyAnswer += 1
        myAnswer.postValue(DataResource.loading("Loading my answer for page: $pageMyAnswer"))
        val body = if (userId != -1) {
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"page\": $pageMyAnswer,\"limit\": $DEFAULT_LIMIT,\"userId\": $userId,\"language\":\"$lagCode\"}"
            )
        } else {
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"token\": \"$token\",\"page\": $pageMyAnswer,\"limit\": $DEFAULT_LIMIT,\"language\":\"$lagCode\" }"
            )
        }
        mDisposables.add(
            privivikApi.getMyComment(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { myAnswer.postValue(DataResource.success(it)) },
                    { myAnswer.postValue(DataResource.error(it.message ?: "")) }
                )
        )
    }

    /**
     * Any type other than "week" or "month" goes to rankYear, so an unexpected string still
     * reports through that LiveData. Rankings are not paged, and the second argument is read from
     * MyDatabase.getTranToCode() at each call.
     */
    fun loadRank(type: String) {
        when (type) {
            "week" -> rankWeek.postValue(DataResource.loading("Loading rank week"))
            "month" -> rankMonth.postValue(DataResource.loading("Loading rank month"))
            else -> rankYear.postValue(DataResource.loading("Loading rank year"))
        }
        mDisposables.add(
            privivikApi.getRanking(type, MyDatabase.getTranToCode())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        when (type) {
                            "week" -> rankWeek.postValue(DataResource.success(it))
                            "month" -> rankMonth.postValue(DataResource.success(it))
                            else -> rankYear.postValue(DataResource.success(it))
                        }
                    },
                    {
                        when (type) {
                            "week" -> rankWeek.postValue(DataResource.error(it.message ?: ""))
                            "month" -> rankMonth.postValue(DataResource.error(it.message ?: ""))
                            else -> rankYear.postValue(DataResource.error(it.message ?: ""))
                        }
                    }
                )
        )
    }

    /**
     * Returns false without sending anything when the token is blank. Otherwise it returns true as
     * soon as the request is queued, whatever its outcome.
     */
    fun loadNotify(token: String): Boolean {
        if (token.isBlank()) return false
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            "{\"token\": \"$token\"}"
        )
        mDisposables.add(
            privivikApiHttp.getNotification(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ notify.postValue(it) }, {
                    if (BuildConfig.DEBUG) {
                        it.printStackTrace()
                    }
                })
        )
        return true
    }

    fun actionClickLikeOrDislike(
        isUn: Boolean,
        token: String,
        id: Int,
        action: Int,
        type: Int
    ) {
        viewModelScope.launch {
            // This call's argument order (String, Int, Int, Int, Boolean) does not match this
            // method's (Boolean, String, Int, Int, Int), so it resolves to another function rather
            // than recursing.
            actionClickLikeOrDislike(token, id, action, type, isUn)
        }
    }

    fun report(token: String, id: Int, type: Int, reason: String) {
        viewModelScope.launch {
            // The call is fully qualified because an unqualified report(String, Int, Int, String)
            // would bind to this member, which has the same signature, and recurse.
            com.privivik.japanese.social.fragment.report(token, id, type, reason)
        }
    }

    fun followOrUnfollowPost(isUn: Boolean, token: String, type: String, followId: Int) {
        viewModelScope.launch {
            // The package-level followOrUnfollowPost (String, String, Int, Boolean): the argument
            // order matches no overload of this method, so the call does not recurse.
            followOrUnfollowPost(token, type, followId, isUn)
        }
    }

    fun followOrUnfollowCategory(isUn: Boolean, token: String, id: Int) {
        viewModelScope.launch {
            // The arguments (String, Boolean, Int) match neither member overload, so the call
            // leaves this class.
            followOrUnfollowCategory(token, isUn, id)
        }
    }

    fun followOrUnfollowCategory(category: String, token: String) {
        // Only the first category whose name matches is used. A null or empty list, or no match,
        // does nothing.
        categories.value.takeIf { !it.isNullOrEmpty() }?.firstOrNull { it.name == category }?.let {
            // The current user flag is passed as isUn: a followed category (true) is unfollowed,
            // then the flag flips to false. The flip happens right away, before the launched
            // request finishes and whatever its result, and observers of categories are not
            // notified.
            followOrUnfollowCategory(it.user, token, it.id ?: -1)
            it.user = !it.user
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing stops pending Rx requests so their callbacks no longer post. Coroutines
        // launched in viewModelScope are cancelled by the framework when the view model is
        // cleared.
        mDisposables.dispose()
    }
}
