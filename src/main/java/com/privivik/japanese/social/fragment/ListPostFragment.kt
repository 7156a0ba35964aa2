/*
 * Shows one paged feed of social posts in a RecyclerView, chosen by the POSITION and SUB_POSITION
 * arguments, and wires the actions on each post. Loading runs through the activity-scoped
 * SocialViewModel: onResume or pull-to-refresh asks it for a page, getPosts observes the matching
 * LiveData and then builds or appends to the PostAdapter, and a scroll listener asks for the next
 * page near the end of the list. Page counters and load-more flags live in the view model and are
 * read and written from here, so they outlast this fragment's view. The adapter stays on the
 * fragment when the view is rebuilt and is attached again in onViewCreated.
 */
package com.privivik.japanese.social.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.activity.UsersPostActivity
import com.privivik.japanese.social.adapter.PostAdapter
import com.privivik.japanese.social.bottomsheet.CommentBSDF
import com.privivik.japanese.social.bottomsheet.PostEditorBSDF
import com.privivik.japanese.social.i.PostCallback
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.eventbust.EventPostHelper
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.view.iosdialog.IOSDialog
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Every branch keys off position, and off subPosition when position is 1. A value the when blocks
 * do not list (for example the default -1) gets no title, no loads and no observer, so the screen
 * stays on its initial layout.
 */
class ListPostFragment : BaseFragment() {

    /**
     * Feed selector read from arguments in onCreate; 1 to 4 pick a feed and -1 means none was
     * given.
     */
    private var position = -1
    /**
     * Only read when position is 1, where 0 selects the my-posts feed and 1 the interactive feed.
     */
    private var subPosition = -1
    /**
     * Passed to loadMyPost. profileCallback also compares it to a post's author to skip opening a
     * profile for that user.
     */
    internal var userId = -1
    /**
     * Holds the delete request subscription and is disposed in onDestroy, not onDestroyView, so a
     * delete in flight survives a view rebuild.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Scoped to the activity, so fragments of the same activity that share a position also share
     * its page counter and load-more flag.
     */
    private val viewModel by activityViewModels<SocialViewModel>()
    /**
     * Kept across onDestroyView and attached again in onViewCreated. Staying non-null also stops
     * getPosts from building a second adapter when LiveData redelivers its last value.
     */
    internal var mAdapter: PostAdapter? = null
    /**
     * Identity of the last list handed to the adapter. A new viewLifecycleOwner receives the
     * LiveData's current value again, and comparing by reference keeps that same list from being
     * appended twice.
     */
    private var lastPostList: List<Post>? = null

    companion object {
        /**
         * subPosition and userId default to -1. Only position 1 reads subPosition, and userId
         * matters for the my-posts load and the profile check.
         */
        fun newInstance(position: Int, subPosition: Int = -1, userId: Int = -1): ListPostFragment {
            val bundle = Bundle()
            val fragment = ListPostFragment()
            bundle.putInt("POSITION", position)
            bundle.putInt("SUB_POSITION", subPosition)
            bundle.putInt("USER_ID", userId)
            fragment.arguments = bundle
            return fragment
        }
    }
    /**
     * Built on first use with the fragment's context. It is shown only while deletePost waits for
     * the server, and cancelable is false so the user cannot dismiss it while the request runs.
     */
    private val progressDialog: IOSDialog by lazy {
        IOSDialog.Builder(context)
                .setSpinnerColorRes(android.R.color.white)
                .setMessageColorRes(android.R.color.white)
                .setMessage(R.string.deleting)
                .setCancelable(false)
                .setMessageContentGravity(Gravity.END)
                .build()
    }

    /**
     * Opens the comment sheet for the tapped post. The sheet gets dataChangeCallback so it can
     * refresh that row by its adapter position.
     */
    private val commentCallback: PostCallback by lazy {
        object : PostCallback {
            override fun execute(post: Post, view: View, position: Int) {
                // A post that carries postId uses it as the comment target; otherwise its own id
                // is used, and a post with neither throws here.
                val id = post.postId ?: post.id!!
                val bsdf = CommentBSDF.newInstance(post, id, position, true, dataChangeCallback)
                bsdf.showNow(childFragmentManager, bsdf.tag)
            }
        }
    }

    /**
     * Shared refresh hook. It redraws one adapter row by position, and does nothing when no
     * adapter exists yet.
     */
    internal val dataChangeCallback: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                mAdapter?.notifyItemChanged(position)
            }
        }
    }

    /**
     * Sends a like toggle for the post. With no stored token it only shows the login snackbar and
     * makes no request.
     */
    private val likeCallback: PostCallback by lazy {
        object : PostCallback {
            override fun execute(post: Post, view: View, position: Int) {
                val token = preferencesHelper.minderToken
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }
                // The first argument is true only when likePost.action equals 1. A missing
                // likePost or action goes to the same call with false, so the view model always
                // receives a request.
                val action = post.likePost?.action
                action?.let {
                    viewModel.actionClickLikeOrDislike(
                        (it == 1),
                        token,
                        post.id!!,
                        1,
                        1
                    )
                } ?: viewModel.actionClickLikeOrDislike(
                    false,
                    token,
                    post.id!!,
                    1,
                    1
                )
            }
        }
    }

    /**
     * Follows or unfollows the post. Like the like action, it needs a stored token first.
     */
    private val followCallback: PostCallback by lazy {
        object : PostCallback {
            override fun execute(post: Post, view: View, position: Int) {
                val token = preferencesHelper.minderToken
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }
                // Only the first entry of followsPost is checked. The post counts as followed when
                // that entry's userId matches the logged-in user; a null or empty list means not
                // followed.
                val isFollowing = if (!post.followsPost.isNullOrEmpty()) {
                    post.followsPost!![0].userId == preferencesHelper.userId
                } else {
                    false
                }
                viewModel.followOrUnfollowPost(isFollowing, token, "post", post.id!!)
            }
        }
    }

    /**
     * Builds the overflow popup for a post. It reads the token at click time, not when the menu
     * opens, so logging in while the menu is open is seen.
     */
    private val moreMenuCallback: PostCallback by lazy {
        object : PostCallback {
            override fun execute(post: Post, view: View, position: Int) {
                val popup = PopupMenu(requireContext(), view)
                popup.menuInflater.inflate(R.menu.menu_item_post, popup.menu)
                // Force the popup to show item icons through the hidden helper
                try {
                    val fields = PopupMenu::class.java.getDeclaredField("mPopup")
                    fields.isAccessible = true
                    val mPopup = fields.get(popup)
                    mPopup.javaClass
                            .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                            .invoke(mPopup, true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Returning false for a missing token or an unknown item leaves the click
                // unhandled. Edit, report and delete always return true, even when their inner
                // guard skips the action.
                popup.setOnMenuItemClickListener { item ->
                    val token = preferencesHelper.minderToken
                    if (token.isEmpty()) {
                        showSnackBarLogin()
                        return@setOnMenuItemClickListener false
                    }
                    when (item.itemId) {
                        R.id.action_edit -> {
                            // The editor sheet needs the category JSON stored in preferences. When
                            // that string is empty, choosing Edit does nothing visible.
                            val json = preferencesHelper.getString("json_category", "")
                            if (json.isNotEmpty()) {
                                // The first callback redraws the edited row and the second drops
                                // it from the adapter, both by the position captured when the menu
                                // opened.
                                val bsdf = PostEditorBSDF.newInstance(post, json, token, position, object : IntegerCallback{
                                    override fun execute(position: Int) {
                                        mAdapter?.notifyItemChanged(position)
                                    }
                                }, object :IntegerCallback{
                                    override fun execute(position: Int) {
                                        mAdapter?.removeItem(position)
                                    }
                                })
                                bsdf.showNow(childFragmentManager, bsdf.tag)
                            }
                            return@setOnMenuItemClickListener true
                        }
                        R.id.action_report -> {
                            // Report and delete both need a server id, so a post with a null id is
                            // silently skipped.
                            if (post.id != null) {
                                reportPost(token, post.id!!)
                            }
                            return@setOnMenuItemClickListener true
                        }
                        R.id.action_delete -> {
                            if (post.id != null) {
                                deletePost(token, post.id!!, position)
                            }
                            return@setOnMenuItemClickListener true
                        }
                        else -> return@setOnMenuItemClickListener false
                    }
                }

                // Edit and Delete are hidden and disabled unless the post's userId equals the
                // logged-in user's. A post with no author counts as someone else's, so only Report
                // stays visible for it.
                if (post.userId == null || (post.userId != preferencesHelper.userId)) {
                    val menuEdit = popup.menu.findItem(R.id.action_edit)
                    menuEdit?.let {
                        it.isVisible = false
                        it.isEnabled = false
                    }
                    val menuDelete = popup.menu.findItem(R.id.action_delete)
                    menuDelete?.let {
                        it.isVisible = false
                        it.isEnabled = false
                    }
                } else {
                    val menuEdit = popup.menu.findItem(R.id.action_edit)
                    menuEdit?.let {
                        it.isVisible = true
                        it.isEnabled = true
                    }
                    val menuDelete = popup.menu.findItem(R.id.action_delete)
                    menuDelete?.let {
                        it.isVisible = true
                        it.isEnabled = true
                    }
                }

                popup.show()
            }
        }
    }

    /**
     * Opens another user's post list. The tap is ignored when the author is unknown, is the
     * logged-in user, or is the user this fragment was created for.
     */
    private val profileCallback: PostCallback by lazy {
        object : PostCallback {
            override fun execute(post: Post, view: View, position: Int) {
                if (post.userId == null) {
                    return
                }
                // Without this check, tapping an author inside their own list would stack another
                // copy of the same screen.
                if (post.userId == preferencesHelper.userId || post.userId == userId) {
                    return
                }
                val intent = Intent(context, UsersPostActivity::class.java)
                intent.putExtra("ID", post.userId!!)
                // USER_NAME falls back to "..." both when the post has no user object and when
                // that user has no username, so the extra is always set.
                post.user?.let {
                    if (it.username != null) {
                        intent.putExtra("USER_NAME", it.username)
                    } else {
                        intent.putExtra("USER_NAME", "...")
                    }
                } ?: intent.putExtra("USER_NAME", "...")
                startActivity(intent)
            }
        }
    }

    /**
     * Arguments are read once here. Without a bundle, all three fields keep -1, which matches no
     * branch in the loaders.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt("POSITION", -1)
            subPosition = it.getInt("SUB_POSITION", -1)
            userId = it.getInt("USER_ID", -1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_list_vp, container, false)
    }

    /**
     * Sets up the title, refresh and adapter for a new view. Loading itself waits for onResume,
     * and getPosts only registers the observer for this view's lifecycle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setColorSchemeResources(
            R.color.holo_blue,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        // Positions 2 to 4 show a fixed title above the list; position 1 and anything else hide
        // it.
        when (position) {
            2 -> {
                requireView().findViewById<TextView>(R.id.textTitle).text =
                        getString(R.string.most_favorite_posts)
                requireView().findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
            }
            3 -> {
                requireView().findViewById<TextView>(R.id.textTitle).text =
                        getString(R.string.selected_by_editor)
                requireView().findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
            }
            4 -> {
                requireView().findViewById<TextView>(R.id.textTitle).text =
                        getString(R.string.most_concerned_posts)
                requireView().findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
            }
            else -> {
                requireView().findViewById<TextView>(R.id.textTitle).visibility = View.GONE
            }
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
                .setOnRefreshListener {
                    onReload()
                }
        // On a rebuilt view the saved adapter is attached at once so the old rows come back
        // without a request. A first view has no adapter yet, and the first SUCCESS creates it.
        if (mAdapter != null) {
            attachAdapter()
        }
        // Registered after the adapter check, so a value redelivered by LiveData finds mAdapter
        // already set and goes through the identity check rather than building a new adapter.
        getPosts()
    }

    /**
     * Loads the first page of this feed only while its page counter is 0, meaning nothing has
     * loaded yet or onReset cleared it. Returning to an already loaded feed sends no request.
     */
    override fun onResume() {
        super.onResume()
        when (position) {
            1 -> {
                when (subPosition) {
                    0 -> {
                        // The full-screen ad is requested only together with that first load, and
                        // only when the host context implements AdsEventCallback.
                        if (viewModel.pageMyPost == 0) {
                            viewModel.loadMyPost(
                                preferencesHelper.minderToken,
                                MyDatabase.tranToCode,
                                userId
                            )
                            if (context is AdsEventCallback) {
                                (context as AdsEventCallback).onShowFullAds()
                            }
                        }
                    }
                    1 -> {
                        if (viewModel.pageInteractivePost == 0) {
                            viewModel.loadInteractivePosts(
                                preferencesHelper.minderToken,
                                MyDatabase.tranToCode
                            )
                            if (context is AdsEventCallback) {
                                (context as AdsEventCallback).onShowFullAds()
                            }
                        }
                    }
                }
            }
            2 -> {
                if (viewModel.pageMostFavoritePost == 0) {
                    viewModel.loadMostFavoritePosts(
                        preferencesHelper.minderToken,
                        MyDatabase.tranToCode
                    )
                    if (context is AdsEventCallback) {
                        (context as AdsEventCallback).onShowFullAds()
                    }
                }
            }
            3 -> {
                if (viewModel.pageSelectedByEditorPost == 0) {
                    viewModel.loadSelectedByEditorPosts(
                        preferencesHelper.minderToken,
                        MyDatabase.tranToCode
                    )
                    if (context is AdsEventCallback) {
                        (context as AdsEventCallback).onShowFullAds()
                    }
                }
            }
            4 -> {
                if (viewModel.pageMostConcernedPost == 0) {
                    viewModel.loadMostConcernedPosts(
                        preferencesHelper.minderToken,
                        MyDatabase.tranToCode
                    )
                    if (context is AdsEventCallback) {
                        (context as AdsEventCallback).onShowFullAds()
                    }
                }
            }
        }
    }

    /**
     * Shows the text placeholder in place of the list and stops the refresh spinner. isEmpty picks
     * the empty text; otherwise the text depends on whether the network is up.
     */
    private fun showEmptyOrErrorPlaceHolder(isEmpty: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Example: position 1 with subPosition 0 and an empty first page shows empty_list_my_post.
        // The same case for position 3 shows empty_list_post, and a failure while offline shows
        // no_internet_pull_down in either branch.
        if (position == 1 && subPosition == 0) {
            requireView().findViewById<TextView>(R.id.placeHolderTv).text =
                    if (isEmpty) getText(R.string.empty_list_my_post) else if (!isNetWork(context)) {
                        getText(R.string.no_internet_pull_down)
                    } else getText(R.string.error_load_post)
        } else {
            requireView().findViewById<TextView>(R.id.placeHolderTv).text =
                    if (isEmpty) getText(R.string.empty_list_post) else if (!isNetWork(context)) {
                        getText(R.string.no_internet_pull_down)
                    } else getText(R.string.error_load_post)

        }
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.VISIBLE
    }

    /**
     * Reverses showEmptyOrErrorPlaceHolder. Later pages use it even when they fail or come back
     * empty, so rows already loaded stay on screen.
     */
    private fun hidePlaceHolder() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.placeHolderTv).visibility = View.GONE
    }

    /**
     * Runs when the fragment itself is destroyed. Disposing here cancels a pending delete result
     * so its callback never touches a dead fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.dispose()
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    /**
     * The adapter survives the view, so the RecyclerView being torn down must drop its reference
     * before the fragment's view is released.
     */
    override fun onDestroyView() {
        // Detaching unregisters the adapter, so attachAdapter can hand it to the next view.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        super.onDestroyView()
    }

    /**
     * Clears rows and rewinds this feed's page to 0 with load-more enabled, but makes no request.
     * The next onResume sees page 0 and loads the first page.
     */
    private fun onReset() {
        mAdapter?.clear()
        when (position) {
            1 -> {
                when (subPosition) {
                    0 -> {
                        viewModel.pageMyPost = 0
                        viewModel.isLoadMoreMyPost = true
                    }
                    1 -> {
                        viewModel.pageInteractivePost = 0
                        viewModel.isLoadMoreInteractivePost = true
                    }
                }
            }
            2 -> {
                viewModel.pageMostFavoritePost = 0
                viewModel.isLoadMoreMostFavoritePost = true
            }
            3 -> {
                viewModel.pageSelectedByEditorPost = 0
                viewModel.isLoadMoreSelectedByEditorPost = true
            }
            4 -> {
                viewModel.pageMostConcernedPost = 0
                viewModel.isLoadMoreMostConcernedPost = true
            }
        }
    }

    /**
     * Used by pull-to-refresh and by a login event while resumed. It clears rows, sets the page to
     * 0 and asks for the first page at once. The load-more flag is left as is and gets set again
     * by the next SUCCESS or failure.
     */
    private fun onReload() {
        mAdapter?.clear()
        when (position) {
            1 -> {
                when (subPosition) {
                    0 -> {
                        viewModel.pageMyPost = 0
                        viewModel.loadMyPost(
                            preferencesHelper.minderToken,
                            MyDatabase.tranToCode,
                            userId
                        )
                    }
                    1 -> {
                        viewModel.pageInteractivePost = 0
                        viewModel.loadInteractivePosts(
                            preferencesHelper.minderToken,
                            MyDatabase.tranToCode
                        )
                    }
                }
            }
            2 -> {
                viewModel.pageMostFavoritePost = 0
                viewModel.loadMostFavoritePosts(
                    preferencesHelper.minderToken,
                    MyDatabase.tranToCode
                )
            }
            3 -> {
                viewModel.pageSelectedByEditorPost = 0
                viewModel.loadSelectedByEditorPosts(
                    preferencesHelper.minderToken,
                    MyDatabase.tranToCode
                )
            }
            4 -> {
                viewModel.pageMostConcernedPost = 0
                viewModel.loadMostConcernedPosts(
                    preferencesHelper.minderToken,
                    MyDatabase.tranToCode
                )
            }
        }
    }

    /**
     * Registers one observer for this fragment's feed. Every branch follows the same pattern and
     * differs only in which LiveData and which page and flag fields of the view model it uses.
     */
    private fun getPosts() {
        when (position) {
            1 -> {
                when (subPosition) {
                    0 -> {
                        viewModel.myPosts.observe(viewLifecycleOwner, Observer {
                            when {
                                it.status == DataResource.Status.LOADING -> {
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                            true
                                    // Page 1 is read as the first page's load: the list is swapped
                                    // for the full progress bar. Later pages keep the list in view
                                    // and rely on the swipe spinner.
                                    if (viewModel.pageMyPost == 1) {
                                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                    }
                                }
                                // A SUCCESS with a null posts list is not handled here. It falls
                                // to the else branch and is treated like a failure.
                                it.status == DataResource.Status.SUCCESS && it.data?.posts != null -> {
                                    val postList = it.data?.posts!!
                                    // The first success creates the adapter with this list. After
                                    // that, each new page is appended, and the same list object
                                    // seen again is ignored.
                                    if (mAdapter == null) {
                                        createAdapter(postList)
                                    } else if (postList !== lastPostList) {
                                        mAdapter?.addData(postList)
                                    }
                                    lastPostList = postList
                                    // An empty result counts as an empty feed only on the first
                                    // page. Example: page 3 returning zero posts keeps the
                                    // existing rows and just hides the placeholder.
                                    if (postList.isEmpty() && viewModel.pageMyPost == 1) {
                                        showEmptyOrErrorPlaceHolder(true)
                                    } else {
                                        hidePlaceHolder()
                                    }
                                    // A page shorter than SocialHelper.DEFAULT_LIMIT marks the end
                                    // of the feed, so the scroll listener stops asking. A full
                                    // page keeps paging on.
                                    viewModel.isLoadMoreMyPost =
                                            postList.size >= SocialHelper.DEFAULT_LIMIT
                                }
                                else -> {
                                    // A failure replaces the screen with the error text only on
                                    // the first page; on later pages the loaded rows stay visible.
                                    if (viewModel.pageMyPost == 1) {
                                        showEmptyOrErrorPlaceHolder(false)
                                    } else {
                                        hidePlaceHolder()
                                    }
                                    // Steps the counter back so the next request repeats the
                                    // failed page. Example: a failure at page 3 leaves 2, and the
                                    // next scroll load asks again for what was page 3. The check
                                    // keeps it from going below 0.
                                    if (viewModel.pageMyPost > 0) {
                                        viewModel.pageMyPost -= 1
                                    }
                                    // Set back to true after a failure so scrolling near the end
                                    // retries. Otherwise a failed last page would stop paging for
                                    // good.
                                    viewModel.isLoadMoreMyPost = true
                                }
                            }
                        })
                    }
                    1 -> {
                        // Same flow as the my-posts observer, using the interactive-post LiveData,
                        // counter and flag.
                        viewModel.myPostsInteractive.observe(viewLifecycleOwner, Observer {
                            when {
                                it.status == DataResource.Status.LOADING -> {
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                            true
                                    if (viewModel.pageInteractivePost == 1) {
                                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                                    } else {
                                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                    }
                                }
                                it.status == DataResource.Status.SUCCESS && it.data?.posts != null -> {
                                    val postList = it.data?.posts!!
                                    if (mAdapter == null) {
                                        createAdapter(postList)
                                    } else if (postList !== lastPostList) {
                                        mAdapter?.addData(postList)
                                    }
                                    lastPostList = postList
                                    if (postList.isEmpty() && viewModel.pageInteractivePost == 1) {
                                        showEmptyOrErrorPlaceHolder(true)
                                    } else {
                                        hidePlaceHolder()
                                    }
                                    viewModel.isLoadMoreInteractivePost =
                                            postList.size >= SocialHelper.DEFAULT_LIMIT
                                }
                                else -> {
                                    if (viewModel.pageInteractivePost == 1) {
                                        showEmptyOrErrorPlaceHolder(false)
                                    } else {
                                        hidePlaceHolder()
                                    }
                                    if (viewModel.pageInteractivePost > 0) {
                                        viewModel.pageInteractivePost -= 1
                                    }
                                    viewModel.isLoadMoreInteractivePost = true
                                }
                            }
                        })
                    }
                }
            }
            2 -> {
                // Same flow as the my-posts observer, using the most-favorite LiveData, counter
                // and flag.
                viewModel.mostFavoritePosts.observe(viewLifecycleOwner, Observer {
                    when {
                        it.status == DataResource.Status.LOADING -> {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                    true
                            if (viewModel.pageMostFavoritePost == 1) {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }
                        }
                        it.status == DataResource.Status.SUCCESS && it.data?.posts != null -> {
                            val postList = it.data?.posts!!
                            if (mAdapter == null) {
                                createAdapter(postList)
                            } else if (postList !== lastPostList) {
                                mAdapter?.addData(postList)
                            }
                            lastPostList = postList
                            if (postList.isEmpty() && viewModel.pageMostFavoritePost == 1) {
                                showEmptyOrErrorPlaceHolder(true)
                            } else {
                                hidePlaceHolder()
                            }
                            viewModel.isLoadMoreMostFavoritePost =
                                    postList.size >= SocialHelper.DEFAULT_LIMIT
                        }
                        else -> {
                            if (viewModel.pageMostFavoritePost == 1) {
                                showEmptyOrErrorPlaceHolder(false)
                            } else {
                                hidePlaceHolder()
                            }
                            if (viewModel.pageMostFavoritePost > 0) {
                                viewModel.pageMostFavoritePost -= 1
                            }
                            viewModel.isLoadMoreMostFavoritePost = true
                        }
                    }
                })
            }
            3 -> {
                // Same flow as the my-posts observer, using the selected-by-editor LiveData,
                // counter and flag.
                viewModel.selectedByEditorPosts.observe(viewLifecycleOwner, Observer {
                    when {
                        it.status == DataResource.Status.LOADING -> {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                    true
                            if (viewModel.pageSelectedByEditorPost == 1) {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }
                        }
                        it.status == DataResource.Status.SUCCESS && it.data?.posts != null -> {
                            val postList = it.data?.posts!!
                            if (mAdapter == null) {
                                createAdapter(postList)
                            } else if (postList !== lastPostList) {
                                mAdapter?.addData(postList)
                            }
                            lastPostList = postList
                            if (postList.isEmpty() && viewModel.pageSelectedByEditorPost == 1) {
                                showEmptyOrErrorPlaceHolder(true)
                            } else {
                                hidePlaceHolder()
                            }
                            viewModel.isLoadMoreSelectedByEditorPost =
                                    postList.size >= SocialHelper.DEFAULT_LIMIT
                        }
                        else -> {
                            if (viewModel.pageSelectedByEditorPost == 1) {
                                showEmptyOrErrorPlaceHolder(false)
                            } else {
                                hidePlaceHolder()
                            }
                            if (viewModel.pageSelectedByEditorPost > 0) {
                                viewModel.pageSelectedByEditorPost -= 1
                            }
                            viewModel.isLoadMoreSelectedByEditorPost = true
                        }
                    }
                })
            }
            4 -> {
                // Same flow as the my-posts observer, using the most-concerned LiveData, counter
                // and flag.
                viewModel.mostConcernedPosts.observe(viewLifecycleOwner, Observer {
                    when {
                        it.status == DataResource.Status.LOADING -> {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                                    true
                            if (viewModel.pageMostConcernedPost == 1) {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            }
                        }
                        it.status == DataResource.Status.SUCCESS && it.data?.posts != null -> {
                            val postList = it.data?.posts!!
                            if (mAdapter == null) {
                                createAdapter(postList)
                            } else if (postList !== lastPostList) {
                                mAdapter?.addData(postList)
                            }
                            lastPostList = postList
                            if (postList.isEmpty() && viewModel.pageMostConcernedPost == 1) {
                                showEmptyOrErrorPlaceHolder(true)
                            } else {
                                hidePlaceHolder()
                            }
                            viewModel.isLoadMoreMostConcernedPost =
                                    postList.size >= SocialHelper.DEFAULT_LIMIT
                        }
                        else -> {
                            if (viewModel.pageMostConcernedPost == 1) {
                                showEmptyOrErrorPlaceHolder(false)
                            } else {
                                hidePlaceHolder()
                            }
                            if (viewModel.pageMostConcernedPost > 0) {
                                viewModel.pageMostConcernedPost -= 1
                            }
                            viewModel.isLoadMoreMostConcernedPost = true
                        }
                    }
                })
            }
        }

    }

    /**
     * The adapter gets a mutable copy of the first page, so later addData and removeItem calls
     * change that copy and not the list held by the LiveData.
     */
    private fun createAdapter(postList: List<Post>) {
        mAdapter = PostAdapter(
            requireContext(),
            postList.toMutableList(),
            preferencesHelper,
            commentCallback,
            profileCallback,
            likeCallback,
            followCallback,
            moreMenuCallback
        )
        attachAdapter()
    }

    /**
     * Binds the retained adapter to the current view's RecyclerView and attaches the paging
     * listener that asks for more posts when the list nears its end.
     */
    private fun attachAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
        // The scroll listener is added once per view, when the adapter is attached to it. Subsequent
        // pages go through addData and never add a second listener.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            super.onScrolled(recyclerView, dx, dy)
                            // Only downward scrolls can trigger a page load, so scrolling back up
                            // never sends a request.
                            if (dy > 0) {
                                val layoutManager = recyclerView.layoutManager
                                // The threshold is counted only when the layout manager is a
                                // LinearLayoutManager; any other manager disables paging.
                                if (layoutManager is LinearLayoutManager) {
                                    val childCount = layoutManager.childCount
                                    val itemCount = layoutManager.itemCount
                                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                                    when (position) {
                                        1 -> {
                                            when (subPosition) {
                                                0 -> {
                                                    // The next page is requested once the last visible
                                                    // row is within two rows of the end. Example: 5
                                                    // children shown from index 13 with 20 items gives
                                                    // 18 >= 18, so it loads; from index 12 it gives 17
                                                    // and waits. The flag stops this once a short page
                                                    // arrives.
                                                    if (viewModel.isLoadMoreMyPost && childCount + pastVisibleItems >= itemCount - 2) {
                                                        viewModel.loadMyPost(
                                                            preferencesHelper.minderToken,
                                                            MyDatabase.tranToCode,
                                                            userId
                                                        )
                                                    }
                                                }
                                                1 -> {
                                                    if (viewModel.isLoadMoreInteractivePost && childCount + pastVisibleItems >= itemCount - 2) {
                                                        viewModel.loadInteractivePosts(
                                                            preferencesHelper.minderToken,
                                                            MyDatabase.tranToCode
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                        2 -> {
                                            if (viewModel.isLoadMoreMostFavoritePost && childCount + pastVisibleItems >= itemCount - 2) {
                                                viewModel.loadMostFavoritePosts(
                                                    preferencesHelper.minderToken,
                                                    MyDatabase.tranToCode
                                                )
                                            }
                                        }
                                        3 -> {
                                            if (viewModel.isLoadMoreSelectedByEditorPost && childCount + pastVisibleItems >= itemCount - 2) {
                                                viewModel.loadSelectedByEditorPosts(
                                                    preferencesHelper.minderToken,
                                                    MyDatabase.tranToCode
                                                )
                                            }
                                        }
                                        4 -> {
                                            if (viewModel.isLoadMoreMostConcernedPost && childCount + pastVisibleItems >= itemCount - 2) {
                                                viewModel.loadMostConcernedPosts(
                                                    preferencesHelper.minderToken,
                                                    MyDatabase.tranToCode
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })
    }

    /**
     * Offers the login screen when an action needs a token. It returns early when the view is
     * gone, because requireView would throw there.
     */
    internal fun showSnackBarLogin() {
        if (view == null) {
            return
        }
        Snackbar.make(
            requireView(),
            R.string.message_login_to_use_this_function,
            Snackbar.LENGTH_SHORT
        )
            .setAction(R.string.action_login) {
                startActivity(Intent(context, LoginActivity::class.java))
            }
            .setActionTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light)).show()
    }

    /**
     * Shows the blocking dialog, sends the delete request, and on a success reply removes the row
     * at the given adapter position.
     */
    internal fun deletePost(token: String, id: Int, position: Int) {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        // Builds the JSON body by string concatenation. Example: token abc and id 12 give
        // {"token":"abc", "id": 12}.
        val nestedObject = "{\"token\":\"" + token + "\"" + ", \"id\": " + id + "}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), nestedObject)
        mDisposables.add(
            SocialHelper.privivikApiHttp.deletePost(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the reply text "Success" or "success" counts as deleted; any other
                    // string shows the generic failure toast and leaves the row. A success also
                    // posts a REMOVE event with the id on the default EventBus.
                    when (it) {
                        "Success", "success" -> {
                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show()
                            mAdapter?.removeItem(position)
                            EventBus.getDefault().post(EventPostHelper(EventPostHelper.StateChange.REMOVE, id))
                        }
                        else -> Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    }
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                }, {
                    // The error path also dismisses the dialog, so the dialog closes on both
                    // outcomes. The toast shows the throwable's message, or "null" when there is
                    // none.
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    Toast.makeText(context, "Error: " + (it?.message), Toast.LENGTH_SHORT).show()
                })
        )
    }

    /**
     * Asks for a reason in a plain dialog and sends the report through the view model. No request
     * is made until the user confirms with a non-empty reason while online.
     */
    internal fun reportPost(token: String, id: Int) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val etAdd = dialog.findViewById<EditText>(R.id.et_add)
        val btnTao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
        val btnHuy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
        dialog.findViewById<TextView>(R.id.title)
                .text = getString(R.string.title_report)
        etAdd.hint = getString(R.string.hint_report_post)
        btnTao.text = getString(R.string.ok)
        btnHuy.text = getString(R.string.cancel)
        btnTao.setOnClickListener {
            // The network check runs before the text is read, so offline taps keep the dialog open
            // with the typed reason intact.
            if (!isNetWork(context)) {
                Toast.makeText(
                    context,
                    R.string.error_no_internet_connect_continue,
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // If the field has no Editable, the apply block is skipped and the click does nothing.
            etAdd.text?.apply {
                // Trims every character at or below a space, so a reason made only of spaces, tabs
                // or newlines counts as empty and is rejected.
                val reason = toString().trim { it <= ' ' }
                if (reason.isEmpty()) {
                    Toast.makeText(
                        context,
                        R.string.message_please_enter_reason_post,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }
                // Fire-and-forget: the dialog closes and the thank-you toast shows right away,
                // with no wait for the server's answer.
                viewModel.report(token, id, 1, reason)
                dialog.dismiss()
                Toast.makeText(context, R.string.thank_for_report, Toast.LENGTH_SHORT).show()
            }
        }
        btnHuy.setOnClickListener {
            dialog.dismiss()
        }
        // Runs for every way the dialog closes, confirm, cancel or back, so the keyboard opened
        // for the text field is always hidden.
        dialog.setOnDismissListener {
            hideSoftKeyboard(activity)
        }
        val window = dialog.window
        window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Showing can fail with BadTokenException when the host window is no longer valid. That
        // case is only logged, and no report dialog appears.
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }
    }

    /**
     * Handler for login state events, named by the greenrobot EventBus convention for delivery on
     * the main thread.
     */
    fun onEventMainThread(onEvent: EventLoginHelper) {
        // A visible feed reloads at once. A feed that is not resumed is only reset, and its first
        // page is fetched by onResume when it comes back to the front.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onReload()
        } else {
            onReset()
        }
    }

}
