/*
 * Shows a paged feed of posts either for the user's own area (when currentCategoryId is negative)
 * or for a category picked by menu position and tab, keeping the page number, category, follow
 * flag and load-more flag in an activity-scoped view model so they outlive the view. Loads start
 * from loadPost, and results come back through the posts LiveData observed in getPost: the first
 * result builds the adapter, and later results either replace its rows after a category or tab
 * change or append them as the next page. A scroll listener asks for more pages near the end of
 * the list, and five callbacks handed to the adapter handle comments, likes, follows, the per-post
 * menu and profile taps. Every action that needs an account first checks the stored token and
 * otherwise shows a login snackbar. Deleting a post calls the HTTP API directly through RxJava,
 * and a login event received over EventBus either reloads the feed at once or resets it for the
 * next resume.
 */
package com.privivik.japanese.social.fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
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
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.social.adapter.PostAdapter
import com.privivik.japanese.social.bottomsheet.CommentBSDF
import com.privivik.japanese.social.bottomsheet.PostEditorBSDF
import com.privivik.japanese.social.i.PostCallback
import com.privivik.japanese.social.model.CategoryJsonObject
import com.privivik.japanese.social.model.Post
import com.privivik.japanese.social.activity.UsersPostActivity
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
import kotlinx.android.synthetic.main.fragment_home.*
import okhttp3.MediaType
import okhttp3.RequestBody

class HomeFragment : BaseFragment(), View.OnClickListener, TabLayout.OnTabSelectedListener {

    /**
     * Null until the first successful posts result, and set back to null in onDestroyView so the
     * next view builds a fresh adapter and scroll listener.
     */
    var adapter: PostAdapter? = null
    /**
     * Holds the delete-post subscriptions so onDestroy can dispose them and their callbacks no
     * longer touch this fragment.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Shared with the host activity, so paging and category state survive when this fragment's
     * view is destroyed and recreated.
     */
    private val viewModel : SocialViewModel by activityViewModels()

    /**
     * Built lazily on the first delete; it cannot be cancelled by the user, so each delete path
     * must dismiss it itself.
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

    private val commentCallback: PostCallback by lazy{
        object : PostCallback {
            override fun execute(item: Post, v: View, position: Int) {
                // Reposts carry postId, so comments go to that post when it is set, falling back
                // to the item's own id.
                val id = item.postId ?: item.id!!
                val bottomSheetDialogFragment = CommentBSDF.newInstance(item, id, position, true, dataChangeCallback)
                bottomSheetDialogFragment.showNow(childFragmentManager, bottomSheetDialogFragment.tag)
            }
        }
    }

    private val dataChangeCallback: IntegerCallback by lazy{
        object : IntegerCallback {
            override fun execute(position: Int) {
                // Passed to the comment sheet so the row at that position is redrawn once its
                // comment data changes.
                adapter?.notifyItemChanged(position)
            }
        }
    }

    private val likeCallback: PostCallback by lazy{
        object : PostCallback {
            override fun execute(item: Post, v: View, position: Int) {
                val token = preferencesHelper.minderToken
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }
                // A missing reaction is sent as false, the same as any action other than 1; only
                // action 1 sends true.
                val action = item.likePost?.action

                if (action != null) {
                    viewModel.actionClickLikeOrDislike(
                        action == 1,
                        token,
                        item.id!!,
                        1,
                        1
                    )
                } else {
                    viewModel.actionClickLikeOrDislike(
                        false,
                        token,
                        item.id!!,
                        1,
                        1
                    )
                }
            }
        }

    }

    private val followCallback: PostCallback by lazy{
        object : PostCallback {
            override fun execute(item: Post, v: View, position: Int) {
                val token = preferencesHelper.minderToken
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }

                // Counts as followed only when the first entry of followsPost is the current user;
                // later entries are never checked.
                var isFollow = item.followsPost?.let { follows ->
                    if (follows.isNotEmpty()) {
                        follows[0].userId == preferencesHelper.userId
                    } else {
                        false
                    }
                } ?: false

                viewModel.followOrUnfollowPost(isFollow, token, "post", item.id!!)
            }
        }
    }

    private val moreMenuCallback: PostCallback by lazy{
        object : PostCallback {
            override fun execute(item: Post, v: View, position: Int) {
                val popup = PopupMenu(requireContext(), v)
                popup.menuInflater.inflate(R.menu.menu_item_post, popup.menu)
                // PopupMenu does not show item icons by default, so its internal popup is reached
                // through reflection to force them on; if that fails the trace is printed and the
                // menu still opens without icons.
                try {
                    val field = PopupMenu::class.java.getDeclaredField("mPopup")
                    field.isAccessible = true
                    val menu = field.get(popup)
                    menu.javaClass
                        .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                        .invoke(menu, true)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item1: MenuItem): Boolean {
                        val token = preferencesHelper.minderToken ?: ""
                        if (token.isEmpty()) {
                            showSnackBarLogin()
                            return false
                        }
                        when (item1.itemId) {
                            R.id.action_edit -> {
                                // The editor needs the category list as JSON; it is read from the
                                // cache that onClick writes, and when the cache is empty nothing
                                // opens.
                                val json = preferencesHelper.getString("json_category", "")
                                if (json?.isNotEmpty() == true) {
                                    val bottomSheetDialogFragment =
                                        PostEditorBSDF.newInstance(item,
                                            json,
                                            token,
                                            position,
                                            IntegerCallback { pos ->
                                                if (adapter != null) {
                                                    adapter!!.notifyItemChanged(pos)
                                                }
                                            },
                                            IntegerCallback { pos ->
                                                if (adapter != null) {
                                                    adapter!!.removeItem(pos)
                                                }
                                            })
                                    bottomSheetDialogFragment.showNow(
                                        childFragmentManager,
                                        bottomSheetDialogFragment.tag
                                    )
                                }
                            }
                            R.id.action_delete -> {
                                // Delete and report both do nothing when the post has no id.
                                item.id?.let { deletePost(token, it, position) }
                            }
                            R.id.action_report -> {
                                item.id?.let { reportPost(token, it) }
                            }
                            else -> return false
                        }
                        // Returning true marks the click as handled; unknown items fall through to
                        // false above.
                        return true
                    }
                })
                // Edit and delete are shown and enabled only for the current user's own posts;
                // report stays as inflated either way.
                val isMyPost = item.userId == preferencesHelper.userId
                if (!isMyPost) {
                    val editMenu = popup.menu.findItem(R.id.action_edit)
                    editMenu?.let {
                        it.isVisible = false
                        it.isEnabled = false
                    }
                    val deleteMenu = popup.menu.findItem(R.id.action_delete)
                    deleteMenu?.let {
                        it.isVisible = false
                        it.isEnabled = false
                    }
                } else {
                    val editMenu = popup.menu.findItem(R.id.action_edit)
                    editMenu?.let {
                        it.isVisible = true
                        it.isEnabled = true
                    }
                    val deleteMenu = popup.menu.findItem(R.id.action_delete)
                    deleteMenu?.let {
                        it.isVisible = true
                        it.isEnabled = true
                    }
                }
                popup.show()
            }
        }
    }

    private val profileCallback: PostCallback by lazy{
        object : PostCallback {
            override fun execute(item: Post, view:View, position: Int) {
                // Only opens the posts screen for other users; tapping your own avatar does
                // nothing. When the username is unknown "..." is sent as USER_NAME.
                item.userId?.let {
                    val isMyPost = it == preferencesHelper.userId
                    if (!isMyPost){
                        val intent = Intent(context, UsersPostActivity::class.java)
                        intent.putExtra("ID", item.userId!!)
                        if (item.user!=null && item.user!!.username!=null){
                            intent.putExtra("USER_NAME", item.user!!.username)
                        }else{
                            intent.putExtra("USER_NAME", "...")
                        }

                        startActivity(intent)
                    }
                }
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Does nothing when the same position is picked again. Otherwise it switches the header, marks
     * the change so the next result replaces the rows instead of appending, and restarts from page
     * 0.
     */
    fun onMenuSelected(position: Int) {
        if (viewModel.currentCategoryPosition!=position){
            viewModel.currentCategoryPosition = position
            val category = viewModel.currentCategory
            if (viewModel.currentCategoryId >= 0 && category != null) {
                initUiCategory(category)
            } else {
                initUiProfile()
            }
            viewModel.isChangeCategory = true
            viewModel.pagePost = 0
            loadPost()
        }
    }

    /**
     * Runs on every resume. Posts load only while pagePost is 0, that is before the first load or
     * after a reset, so returning to the screen keeps the list already shown; the full-screen ad
     * is asked for only in that case and only when the host implements AdsEventCallback.
     */
    private fun onSelected() {
        if (viewModel.pagePost == 0) {
            loadPost()
            if (context is AdsEventCallback) {
                val mAdsEventCallback = context as AdsEventCallback
                mAdsEventCallback.onShowFullAds()
            }
        }
        val category = viewModel.currentCategory
        if (viewModel.currentCategoryId >= 0 && category != null) {
            initUiCategory(category)
        } else {
            initUiProfile()
        }
        // Categories are requested only while the view model has none yet.
        if (viewModel.categories.value == null){
            viewModel.loadCategory(requireContext(), preferencesHelper.minderToken)
        }
    }

    /**
     * Pull-to-refresh entry: clears the rows first, so the next result is appended onto an empty
     * list even though isChangeCategory is not set.
     */
    fun onReload() {
        adapter?.clear()
        viewModel.pagePost = 0
        val category = viewModel.currentCategory
        if (viewModel.currentCategoryId >= 0 && category != null) {
            initUiCategory(category)
        } else {
            initUiProfile()
        }
        loadPost()
    }

    /**
     * Clears the feed without loading; because pagePost becomes 0, the next onSelected from
     * onResume loads the first page again.
     */
    private fun onReset() {
        adapter?.clear()
        viewModel.pagePost = 0
        viewModel.isLoadMorePost = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved tab is selected before the listener is attached, so restoring it does not fire
        // onTabSelected and start a second load.
        if (viewModel.currentCategoryId >= 0) {
            if (viewModel.currentTabCategory!=0){
                val tab = tabLayout.getTabAt(viewModel.currentTabCategory)
                tab?.select()
            }
        }
        tabLayout.addOnTabSelectedListener(this@HomeFragment)
        followBtn.setOnClickListener(this@HomeFragment)
        refreshLayout.setColorSchemeResources(R.color.holo_blue, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light)
        refreshLayout.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener { onReload() })
        // Always starts with the profile header; onSelected on resume switches to the category
        // header when a category is current.
        initUiProfile()
        // The posts observer is attached once per view, tied to viewLifecycleOwner, so it stops
        // when the view is destroyed.
        getPost()
    }

    private fun loadPost(){
        val token = preferencesHelper.minderToken ?:""
        if (viewModel.currentCategoryId >= 0) {
            val language = MyDatabase.getTranToCode()
            // In category mode the tab is sent as a 1-based index, so the first tab (position 0)
            // sends 1.
            viewModel.loadPost(token, language, tabLayout!!.selectedTabPosition + 1)
        } else {
            val language = MyDatabase.getTranToCode()
            viewModel.loadPost(token, language)
        }
    }

    override fun onResume() {
        super.onResume()
        onSelected()
    }

    private fun initUiProfile() {
        val token = preferencesHelper.minderToken
        val id = preferencesHelper.userId
        // Treated as logged out when the token is blank or userId is -1; the header then shows a
        // login prompt instead of the greeting.
        if (token?.isBlank()  == true || id == -1) {
            layoutCategory.setVisibility(View.GONE)
            status.setVisibility(View.VISIBLE)
            layoutUser.setVisibility(View.VISIBLE)
            userImg.setVisibility(View.GONE)
            val ss1 = SpannableString(getString(R.string.login_to_add_question_comment))
            // The clickable span draws no underline of its own; the separate UnderlineSpan below
            // adds the underline over the same range.
            val clickableSpan2: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(context, LoginActivity::class.java))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }

            // Only the part after "? " is clickable when the message contains a question
            if (ss1.contains("?")) {
                // Skips the "?" and the character after it: for a 20-character text with "?" at
                // index 5, the link and underline cover indices 7 to 20.
                ss1.setSpan(clickableSpan2, ss1.indexOf("?") + 2, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss1.setSpan(
                    UnderlineSpan(),
                    ss1.indexOf("?") + 2,
                    ss1.length,
                    0
                )

            } else {
                ss1.setSpan(clickableSpan2, 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ss1.setSpan(UnderlineSpan(), 0, ss1.length, 0)
            }
            status.text = ss1
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            status.movementMethod = LinkMovementMethod.getInstance()
            status.gravity = Gravity.CENTER
        } else {
            layoutCategory.setVisibility(View.GONE)
            status.setVisibility(View.VISIBLE)
            layoutUser.setVisibility(View.VISIBLE)
            userImg.setVisibility(View.VISIBLE)
            status.gravity = Gravity.START
            status.text = getString(R.string.what_on_your_mind_, preferencesHelper.userName)
            val urlImg = preferencesHelper.imageProfile

            // The avatar is loaded only for a non-blank URL, with the default image shown while
            // loading and on failure.
            if (urlImg?.isNotBlank() == true) {
                Glide.with(this)
                    .load(urlImg)
                    .placeholder(R.drawable.ic_default_profile)
                    .error(R.drawable.ic_default_profile)
                    .into(userImg)
            }
        }
        // These clicks are set in both branches and handled in onClick, which checks the token
        // again before opening the editor.
        layoutUser.setOnClickListener(this@HomeFragment)
        status.setOnClickListener(this)
        userImg.setOnClickListener(this)
    }

    /**
     * Replaces the user header with the category header.
     */
    private fun initUiCategory(category: CategoryJsonObject) {
        layoutUser.visibility = View.GONE
        layoutCategory.visibility = View.VISIBLE
        categoryImg.setImageResource(category.image)
        // A missing follow count shows as 0. The button takes its look from the follow state
        // held in the view model.
        followBtn.text = getString(R.string.follow_, category.follow ?: 0)
        categoryTitle.text = category.name
        followBtn.isActivated = viewModel.follow
        followBtn.setTextColor(ContextCompat.getColor(requireContext(), if (viewModel.follow) R.color.colorPrimary else R.color.gray_dark))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Following works only in category mode and needs a token.
            R.id.followBtn -> {
                val token = preferencesHelper.minderToken ?: ""
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }
                if (viewModel.currentCategoryId >= 0) {
                    // Sends the current follow state, then updates the button and count at once
                    // without waiting for the server: for 12 followers, unfollowing shows 11 and
                    // following shows 13.
                    viewModel.followOrUnfollowCategory(viewModel.follow, token, viewModel.currentCategoryId)
                    if (viewModel.follow) {
                        followBtn.isActivated = false
                        followBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                        viewModel.setTotalFollowAtCurrentPosition(-1)
                        followBtn.text = getString(R.string.follow_, viewModel.totalFollowAtCurrentPosition)
                    } else {
                        followBtn.isActivated = true
                        followBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                        viewModel.setTotalFollowAtCurrentPosition(1)
                        followBtn.text = getString(R.string.follow_, viewModel.totalFollowAtCurrentPosition)
                    }
                    // The stored follow flag is flipped last, because the branches above read the
                    // old value; passing null leaves the count as already adjusted.
                    viewModel.setFollow(viewModel.currentCategoryId, !viewModel.follow, null)
                }
            }
            R.id.layoutUser, R.id.status, R.id.userImg -> {
                val token = preferencesHelper.minderToken ?: ""
                if (token.isEmpty()) {
                    showSnackBarLogin()
                    return
                }
                // When categories are loaded they are serialised and cached under json_category
                // for the edit flow, then the editor opens for a new post (no post, position -1,
                // no callbacks). Otherwise the cached JSON is used, and if the cache is empty no
                // editor opens.
                viewModel.categories.value?.let { categories ->
                    val json = Gson().toJson(categories)
                    preferencesHelper.putString("json_category", json)
                    val bottomSheetDialogFragment = PostEditorBSDF.newInstance(null, json, token, -1, null, null)
                    bottomSheetDialogFragment.showNow(childFragmentManager, bottomSheetDialogFragment.tag)
                } ?: preferencesHelper.getString("json_category","")?.let { json ->
                    if (json.isNotEmpty()){
                        val bottomSheetDialogFragment = PostEditorBSDF.newInstance(null, json, token, -1, null, null)
                        bottomSheetDialogFragment.showNow(childFragmentManager, bottomSheetDialogFragment.tag)
                    }
                }

            }
        }

    }

    /**
     * A tab change restarts paging at 0 and flags the next result to replace the rows instead of
     * appending.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        viewModel.pagePost = 0
        viewModel.currentTabCategory = tab.position
        viewModel.isChangeCategory = true
        loadPost()
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onDestroyView() {
        // The adapter belongs to the old RecyclerView; the next posts result builds one for the
        // new view. Detaching unregisters the old one.
        rvPost.adapter = null
        adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposing stops pending delete callbacks, which would otherwise touch the adapter, toast
        // and dialog after the fragment is gone.
        mDisposables.dispose()
        if (progressDialog.isShowing) progressDialog.dismiss()
        super.onDestroy()
    }

    /**
     * An empty result shows the empty-list message; otherwise the network check picks the
     * load-error text when online and the pull-down-to-retry text when offline. In category mode
     * the app bar is hidden as well.
     */
    private fun showEmptyOrErrorPlaceHolder(isEmpty: Boolean) {
        refreshLayout.isRefreshing = false
        rvPost.visibility = View.GONE
        progressBar.visibility = View.GONE
        placeHolderTv.setText(
            if (isEmpty) R.string.empty_list_post else if (isNetWork(context)) R.string.error_load_post else R.string.no_internet_pull_down
        )
        placeHolderTv.visibility = View.VISIBLE
        if (viewModel.currentCategoryId >= 0){
            appBarLayout.visibility = View.GONE
        }else{
            appBarLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Restores the list and app bar and stops the refresh spinner.
     */
    private fun hidePlaceHolder() {
        refreshLayout.isRefreshing = false
        rvPost.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        placeHolderTv.visibility = View.GONE
        appBarLayout.visibility = View.VISIBLE
    }

    private fun getPost() {
        viewModel.posts.observe(viewLifecycleOwner, Observer {
            if (it.status == DataResource.Status.LOADING) {
                refreshLayout.isRefreshing = true
                // The observer treats pagePost 1 as the first page: only then is the list replaced
                // by the full progress bar, while later pages keep the list visible.
                if (viewModel.pagePost == 1) {
                    rvPost.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    if (viewModel.currentCategoryId >= 0){
                        appBarLayout.visibility = View.GONE
                    }else{
                        appBarLayout.visibility = View.VISIBLE
                    }
                } else {
                    rvPost.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }
            } else if (it.status == DataResource.Status.SUCCESS && it.data?.posts !=null) {
                if (adapter == null) {
                    this.createAdapter(it.data!!.posts!!)
                } else {
                    // After a category or tab change the whole list is replaced and the flag
                    // cleared; otherwise the page is appended.
                    if (viewModel.isChangeCategory) {
                        adapter!!.setNewData(it.data!!.posts?.toMutableList())
                        viewModel.isChangeCategory = false
                    } else adapter!!.addData(it.data!!.posts)

                }
                val category = it.data?.category
                // The response's category marks the button as followed only when user_follow is
                // present and a category is current, and it also updates the follow state and
                // count in the view model. Otherwise the button turns inactive but its text is
                // left as it was.
                if (category?.user_follow != null && viewModel.currentCategoryId >= 0) {
                    followBtn.isActivated = true
                    followBtn.text = getString(R.string.follow_, category.follow ?: 0)
                    followBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

                    category.id?.let {id ->
                        viewModel.setFollow(id, true, category.follow)
                    }

                } else {
                    followBtn.isActivated = false
                    followBtn.setTextColor(ContextCompat.getColor(requireContext(), R.color.gray_dark))
                }
                // An empty list counts as empty only on the first page; an empty later page just
                // hides the placeholder.
                if (it.data?.posts!!.isEmpty() && viewModel.pagePost==1){
                    showEmptyOrErrorPlaceHolder(true)
                }else{
                    hidePlaceHolder()
                }
                // A full page means more may exist; a page shorter than DEFAULT_LIMIT stops
                // further scroll loads.
                viewModel.isLoadMorePost = it.data!!.posts!!.size >= SocialHelper.DEFAULT_LIMIT
            } else {
                // Reached on errors and also on a success that has no posts list. The page counter
                // is stepped back by one and load-more is turned back on so scrolling can ask for
                // that page again.
                if (viewModel.pagePost==1){
                    showEmptyOrErrorPlaceHolder(false)
                }else{
                    hidePlaceHolder()
                }
                if (viewModel.pagePost > 0) {
                    --viewModel.pagePost
                }
                viewModel.isLoadMorePost = true
            }
        })
    }

    private fun createAdapter(postList: List<Post>) {
        adapter = PostAdapter(requireContext(), postList.toMutableList(), preferencesHelper, commentCallback, profileCallback, likeCallback, followCallback, moreMenuCallback)
        rvPost.adapter = adapter
        // Attached once per adapter, so a recreated view gets its own listener together with its
        // new adapter.
        rvPost.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 0) { //check for scroll down
                    val layoutManager = rvPost.layoutManager
                    if (layoutManager is LinearLayoutManager) {
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount
                        val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                        if (viewModel.isLoadMorePost) {
                            // Loads when the last visible row is within two rows of the end: 4
                            // visible rows with the first at index 4 gives 8, and for 10 rows 8 >=
                            // 8 triggers loadPost.
                            if (visibleItemCount + pastVisibleItems >= totalItemCount - 2) {
                                loadPost()
                            }
                        }
                    }
                }
            }
        })
    }

    internal fun showSnackBarLogin() {
        // Callbacks can fire after the view is gone; with no view there is nothing to anchor the
        // snackbar to.
        if (view == null) {
            return
        }
        val snack = Snackbar.make(requireView(), R.string.message_login_to_use_this_function, Snackbar.LENGTH_LONG)
        snack.setAction(R.string.action_login) { startActivity(Intent(context, LoginActivity::class.java)) }
        snack.setActionTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
        snack.show()
    }

    internal fun reportPost(token: String, id: Int) {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_edit_text)
        val et_add = dialog.findViewById<EditText>(R.id.et_add)
        val btn_tao = dialog.findViewById<AppCompatButton>(R.id.btn_tao)
        val btn_huy = dialog.findViewById<AppCompatButton>(R.id.btn_huy)
        val title = dialog.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.title_report)
        et_add.hint = getString(R.string.hint_report_post)
        btn_tao.text = getString(R.string.ok)
        btn_huy.text = getString(R.string.cancel)
        // Needs a network connection and a non-empty reason after trimming. The dialog closes and
        // thanks the user right after the report is handed to the view model, without waiting for
        // its result.
        btn_tao.setOnClickListener {
            if (!isNetWork(context)) {
                Toast.makeText(context, R.string.error_no_internet_connect_continue, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (et_add.text != null) {
                val reason = et_add.text.toString().trim()
                if (reason.isEmpty()) {
                    Toast.makeText(context, R.string.message_please_enter_reason_post, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                viewModel.report(token, id, 1, reason)
                dialog.dismiss()
                Toast.makeText(context, R.string.thank_for_report, Toast.LENGTH_SHORT).show()
            }
        }
        btn_huy.setOnClickListener { dialog.dismiss() }
        // Hides the keyboard however the dialog is closed, whether by OK, cancel or back.
        dialog.setOnDismissListener { hideSoftKeyboard(activity as Activity?) }
        val window = dialog.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // show() throws BadTokenException when the window token is no longer valid; the trace is
        // printed and no dialog appears.
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }

    }

    /**
     * Calls the delete API directly on the IO scheduler and handles the reply on the main thread.
     * Only the exact replies "Success" or "success" count as deleted; any other text shows a
     * generic error.
     */
    internal fun deletePost(token: String, id: Int, position: Int) {
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        val json = "{\"token\":\"$token\", \"id\": $id}"
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        val apiManager = SocialHelper.getPrivivikApiHttp()
        mDisposables.add(apiManager.deletePost(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s ->
                if (s == "Success" || s == "success") {
                    Toast.makeText(context, R.string.deleted, Toast.LENGTH_SHORT).show()
                    if (adapter != null) {
                        // Removes the row at the position captured when the menu opened, and then
                        // posts a REMOVE event with the id so other EventBus subscribers can drop
                        // the same post.
                        adapter!!.removeItem(position)
                    }
                    EventBus.getDefault().post(EventPostHelper(EventPostHelper.StateChange.REMOVE, id))
                } else {
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
                // The progress dialog is closed on success, on an unexpected reply and on error
                // alike.
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }, { throwable ->
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                Toast.makeText(context, "Error: " + throwable.message, Toast.LENGTH_SHORT)
                    .show()
            }))
    }

    /**
     * EventBus delivers events to methods named onEventMainThread on the main thread. When the
     * fragment is resumed the feed reloads at once; otherwise it is reset so the next onResume
     * loads it. Categories are requested again with the new token in either case.
     */
    fun onEventMainThread(eventLoginHelper: EventLoginHelper?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            onReload()
        } else {
            onReset()
        }
        viewModel.loadCategory(requireContext(), preferencesHelper.minderToken)
    }

}
