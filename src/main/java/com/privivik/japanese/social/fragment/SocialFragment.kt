/*
 * Runs the social screen: a tab strip tied to a ViewPager of pages, a side drawer menu of
 * categories, a search box that queries the server as the user types, and a notification button
 * with a badge. onViewCreated wires every view to this fragment as listener and observes two
 * LiveData streams from the view model shared with the activity. Notifications update the badge,
 * and the category list fills the drawer menu and controls the menu and filter buttons on the
 * first tab. Search requests live in mDisposables, which is cleared whenever a newer query, a
 * blank query or loss of focus makes them stale. Drawer choices and the category dialog act on the
 * HomeFragment that the pager has registered at page 0.
 */
package com.privivik.japanese.social.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.account.LoginActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.ChooseCategoryDialog
import com.privivik.japanese.social.adapter.MenuAdapter
import com.privivik.japanese.social.adapter.SearchAdapter
import com.privivik.japanese.social.adapter.SocialVPAdapter
import com.privivik.japanese.social.bottomsheet.CommentBSDF
import com.privivik.japanese.social.bottomsheet.NotificationBSDF
import com.privivik.japanese.social.i.NotificationCallback
import com.privivik.japanese.social.model.CategoryJsonObject
import com.privivik.japanese.social.model.NotificationJsonObject
import com.privivik.japanese.social.model.SearchResultJsonObject
import com.privivik.japanese.social.untils.SocialHelper
import com.privivik.japanese.utils.isNetWork
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import nl.psdcompany.duonavigationdrawer.views.DuoDrawerLayout
import nl.psdcompany.duonavigationdrawer.views.DuoMenuView
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The fragment is itself the listener for search text, search focus, button clicks, tab changes
 * and drawer menu clicks, so each handler below is reached through the registrations in
 * onViewCreated and setupMenu.
 */
class SocialFragment : BaseFragment(), SearchView.OnQueryTextListener,
    View.OnFocusChangeListener, View.OnClickListener,
    TabLayout.OnTabSelectedListener, DuoMenuView.OnMenuClickListener {

    private fun setupMenu(categories: List<CategoryJsonObject>) {
        // The drawer's menu view is cast to DuoMenuView so that it can take the adapter and the
        // option click listener.
        val menuView = requireView().findViewById<DuoDrawerLayout>(R.id.drawer).menuView as DuoMenuView
        // The adapter is created once and bound to each menu view. Later category lists only
        // replace its items. Both paths restore the selection stored in the view model.
        if (mMenuAdapter == null) {
            mMenuAdapter = MenuAdapter(categories)
            menuView.setOnMenuClickListener(this)
            menuView.setAdapter(mMenuAdapter)
            mMenuAdapter!!.setViewSelected(viewModel.getCurrentCategoryPosition(), true)
        } else {
            mMenuAdapter!!.setItems(categories)
            mMenuAdapter!!.notifyDataSetChanged()
            menuView.setOnMenuClickListener(this)
            menuView.setAdapter(mMenuAdapter)
            mMenuAdapter!!.setViewSelected(viewModel.getCurrentCategoryPosition(), true)
        }
    }

    private lateinit var adapter: SocialVPAdapter
    /**
     * Scoped to the hosting activity through activityViewModels, so the notifications, categories
     * and selected category position outlive this fragment's view.
     */
    val viewModel: SocialViewModel by activityViewModels()
    private lateinit var mDisposables: CompositeDisposable
    /**
     * Stays null until the first search that returns non-null results, and is reused for every
     * later search.
     */
    private var searchAdapter: SearchAdapter? = null
    /**
     * Stays null until the first non-empty category list arrives in setupMenu.
     */
    private var mMenuAdapter: MenuAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_social, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A disposed CompositeDisposable also disposes anything added to it later, so each new
        // view gets a fresh one after the old one, with any requests tied to the previous view, is
        // disposed.
        if (::mDisposables.isInitialized) mDisposables.dispose()
        mDisposables = CompositeDisposable()
        val drawerLayout = requireView().findViewById<DuoDrawerLayout>(R.id.drawer)
        drawerLayout.setDrawerLockMode(1)
        adapter = SocialVPAdapter(childFragmentManager)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // Keeps the tab indicator in step when the user swipes pages instead of tapping tabs.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById(R.id.tabLayout))
        )
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextListener(this)
        requireView().findViewById<SearchView>(R.id.searchView)
            .setOnQueryTextFocusChangeListener(this)
        // search_src_text is the EditText inside the appcompat SearchView, and the query and hint
        // colours can only be set on it.
        val searchText = requireView().findViewById<SearchView>(R.id.searchView)
            .findViewById<EditText>(R.id.search_src_text)
        searchText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.primaryText
            )
        )
        searchText.setHintTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.search_hint
            )
        )

        requireView().findViewById<FrameLayout>(R.id.btnNotification).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnMenu).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.btnFilterCategory).setOnClickListener(this)
        // Icons are set for the tabs that exist at this moment, counted by tabCount.
        setupTabIcon()
        // The badge is only ever shown here, when new is non-null and non-zero, for example new =
        // 3 shows "3". A value of 0 or null leaves the badge as it was, and it is hidden only when
        // the notification sheet opens in onClick.
        viewModel.getNotify().observe(viewLifecycleOwner, Observer<NotificationJsonObject> { notify ->
            if (notify != null) {
                val numberOfNew = notify.new
                if (numberOfNew != null && numberOfNew != 0) {
                    requireView().findViewById<TextView>(R.id.textBadge).text =
                        numberOfNew.toString()
                    requireView().findViewById<TextView>(R.id.textBadge).visibility = View.VISIBLE
                }
            }
        })
        // A null or empty list is ignored, so the menu and buttons keep their last state. Button
        // visibility changes only while page 0 is showing, and onTabSelected handles the other
        // pages.
        viewModel.getCategories().observe(viewLifecycleOwner, Observer<List<CategoryJsonObject>> { list ->
            if (!list.isNullOrEmpty()) {
                setupMenu(list)
                if (requireView().findViewById<ViewPager>(R.id.viewPager).currentItem == 0) {
                    requireView().findViewById<ImageButton>(R.id.btnMenu).visibility = View.VISIBLE
                    if (preferencesHelper.getMinderToken().isNotBlank()) {
                        requireView().findViewById<ImageButton>(R.id.btnFilterCategory).visibility = View.VISIBLE
                        // LiveData can deliver while the fragment is only started. In that case
                        // the dialog is not shown, the flag stays true, and the dialog is tried
                        // again on the next emission, so it is shown automatically at most once.
                        if (preferencesHelper.isShowDialogCategory() && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            showDialogCategory()
                            preferencesHelper.setShowDialogCategory(false)
                        }
                    } else requireView().findViewById<ImageButton>(R.id.btnFilterCategory).visibility = View.GONE
                }
            }
        })
    }

    /**
     * Icons go by tab index, so tab order in SocialVPAdapter must match this table.
     */
    private fun setupTabIcon() {
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        for (i in 0 until tabLayout.tabCount) {
            val icon = when (i) {
                0 -> R.drawable.btn_home
                1 -> R.drawable.btn_personal
                2 -> R.drawable.btn_favorite_24
                3 -> R.drawable.btn_mark
                4 -> R.drawable.btn_comment_24
                5 -> R.drawable.btn_chart
                else -> -1
            }
            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)?.setIcon(icon)
        }
    }

    /**
     * Applies the same rule as the category observer: the menu button only on page 0 with loaded
     * categories, and the filter button only if a login token is also stored. Screen tracking is
     * sent for positions 0 to 4 only.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab?.position == 0 && !viewModel.getCategories().value.isNullOrEmpty()) {
            requireView().findViewById<ImageButton>(R.id.btnMenu).visibility =
                View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.btnFilterCategory).visibility =
                if (preferencesHelper.getMinderToken().isNotBlank()) View.VISIBLE else View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.btnMenu).visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnFilterCategory).visibility =
                View.GONE
        }
        tab?.select()
        when (tab?.position) {
            0 -> trackScreen("Social home", "HomeFragment")
            1 -> trackScreen("Social answer", "AnswerFragment")
            2 -> trackScreen("Social help", "HelpFragment")
            3 -> trackScreen("Social personal", "PersonalFragment")
            4 -> trackScreen("Social ranking", "RankingFragment")
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    /**
     * Notifications are requested again each time the fragment resumes, so the badge follows
     * changes made while it was in the background.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadNotify(preferencesHelper.getMinderToken())
    }

    /**
     * Cancels any search still pending when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.dispose()
    }

    /**
     * Returning false leaves submit handling to the SearchView, because results are already loaded
     * while typing.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newText: String): Boolean {
        // Strips spaces and control characters at both ends, so "  ab\n" searches "ab" and "   "
        // counts as empty.
        val query = newText.trim { it <= ' ' }
        if (query.isEmpty()) {
            // A blank query drops any pending request, so a late result cannot refill the list
            // that is cleared next.
            mDisposables.clear()
            if (searchAdapter != null)
                searchAdapter?.clear()
            return false
        }
        search(query)
        return true
    }

    /**
     * Always asks for the first page of at most 50 results, in the language code from
     * MyDatabase.getTranToCode().
     */
    private fun search(search: String) {
        // Built with JSONObject so quotes and backslashes in the query are escaped
        val json = JSONObject()
            .put("key", search)
            .put("page", 1)
            .put("limit", 50)
            .put("language", MyDatabase.getTranToCode())
            .toString()
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        // A new non-blank query drops the previous one, which is sent only after a short pause.
        // Requests are added to mDisposables so that losing focus can drop them together.
        mDisposables.clear()
        // delaySubscription holds the request back for 400 ms, and clear() during that time
        // cancels it before it is sent. If "a", "ab" and "abc" are typed within 400 ms of each
        // other, only "abc" reaches the server.
        mDisposables.add(SocialHelper.getPrivivikApiHttp().searchPost(body)
            .delaySubscription(400, TimeUnit.MILLISECONDS, Schedulers.io())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val res = result?.results
                // A response with null results empties the list. Errors are only printed, so the
                // previous results stay on screen.
                if (res != null) {
                    if (searchAdapter == null) createAndSetAdapter(res)
                    else {
                        searchAdapter!!.setNewData(res)
                        // The RecyclerView may have no adapter set, for example after the view was
                        // recreated, so the existing adapter is attached again.
                        if (requireView().findViewById<RecyclerView>(R.id.rvSearch).adapter == null) {
                            requireView().findViewById<RecyclerView>(R.id.rvSearch)
                                .adapter = searchAdapter
                        }
                    }
                } else searchAdapter?.clear()

            }) { obj -> obj.printStackTrace() })
    }

    /**
     * Tapping a result passes its integer id as n, and a comment sheet opens for it. The other
     * arguments are the same for every result.
     */
    private fun createAndSetAdapter(res: MutableList<SearchResultJsonObject.Result>) {
        searchAdapter = SearchAdapter(res, object : IntegerCallback {
            override fun execute(n: Int) {
                val commentBSDF = CommentBSDF.newInstance(null, n, -1, false, null)
                commentBSDF.showNow(childFragmentManager, commentBSDF.tag)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rvSearch)
            .adapter = searchAdapter
    }

    /**
     * Gaining focus shows the results list. Losing it cancels pending searches, hides and empties
     * the list, and collapses the search view.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE
        } else {
            mDisposables.clear()
            requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
            searchAdapter?.clear()
            requireView().findViewById<SearchView>(R.id.searchView).onActionViewCollapsed()
        }
    }

    /**
     * Created lazily and then reused, so every notification sheet gets the same callback instance.
     */
    private val notificationCallback by lazy {
        object : NotificationCallback {
            override fun execute(item: NotificationJsonObject.Result, position: Int) {
                // The comment sheet opens 250 ms after the tap. Only notifications whose type is
                // "post" open anything, and they use postOrUserId as the post id.
                Handler().postDelayed({
                    if (item.type == "post") {
                        val commentBSDF = CommentBSDF.newInstance(
                            null, item.postOrUserId!!, -1, false, null
                        )
                        commentBSDF.showNow(childFragmentManager, commentBSDF.tag)
                    }
                }, 250)
            }
        }
    }

    /**
     * Notification button: with no stored token, a login prompt appears. With a token but no
     * cached results, a toast appears and, if online, a reload starts. Otherwise a sheet is made
     * from the cached notifications and the badge is hidden.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            R.id.btnNotification -> {
                val minderToken = preferencesHelper.getMinderToken()
                if (minderToken.isEmpty()) {
                    showSnackBarLogin()
                } else {
                    val notify = viewModel.getNotify().value?.results
                    if (notify.isNullOrEmpty()) {
                        Toast.makeText(context, R.string.no_notification, Toast.LENGTH_SHORT).show()
                        if (isNetWork(context)) {
                            viewModel.loadNotify(minderToken)
                        }
                    } else {
                        NotificationBSDF(
                            requireContext(),
                            minderToken,
                            viewModel.getNotify().value!!,
                            notificationCallback
                        )
                        requireView().findViewById<TextView>(R.id.textBadge).visibility = View.GONE
                    }
                }
            }
            // The menu button toggles the drawer between open and closed.
            R.id.btnMenu -> {
                if (requireView().findViewById<DuoDrawerLayout>(R.id.drawer).isDrawerOpen) requireView().findViewById<DuoDrawerLayout>(
                    R.id.drawer
                ).closeDrawer()
                else requireView().findViewById<DuoDrawerLayout>(R.id.drawer).openDrawer()
            }
            R.id.btnFilterCategory -> {
                showDialogCategory()
            }
        }
    }

    /**
     * Expects the categories to be loaded already. Both callers ensure this, because the observer
     * passes only a non-empty list and the filter button is made visible only when categories
     * exist.
     */
    private fun showDialogCategory() {
        val chooseCategoryDialog = ChooseCategoryDialog(requireContext(), viewModel.getCategories().value!!)
        // Each tag tap follows or unfollows the selected category, and it does nothing if the tag
        // is blank or the user has no token.
        chooseCategoryDialog.onTagClickListener = setOnTagClickListener@{ tagSelected, tagDeselect ->
            val token = preferencesHelper.getMinderToken()
            if (tagSelected.isNullOrBlank() || token.isBlank()) return@setOnTagClickListener
            viewModel.followOrUnfollowCategory(tagSelected, token)
        }
        // When done, the home page falls back to category position 0, reloads, and highlights the
        // first menu item. If page 0 has no registered HomeFragment, nothing changes.
        chooseCategoryDialog.onDoneClickListener = {
            val homeFragment: HomeFragment? =
                adapter.getRegisteredFragment(0) as? HomeFragment
            if (homeFragment != null) {
                viewModel.setCurrentCategoryPosition(0)
                homeFragment.onReload()
                mMenuAdapter?.setViewSelected(0, true)
            }
        }
        chooseCategoryDialog.show()
    }

    override fun onFooterClicked() {

    }

    override fun onHeaderClicked() {

    }

    /**
     * Highlights the chosen option, passes its position to the home page if that page is
     * registered, and then closes the drawer.
     */
    override fun onOptionClicked(position: Int, objectClicked: Any?) {
        mMenuAdapter!!.setViewSelected(position, true)
        val homeFragment: HomeFragment? =
            adapter.getRegisteredFragment(0) as? HomeFragment
        homeFragment?.onMenuSelected(position)
        requireView().findViewById<DuoDrawerLayout>(R.id.drawer).closeDrawer()
    }

    private fun showSnackBarLogin() {
        // Snackbar.make needs a view to attach to, so the prompt is skipped once the view is gone.
        if (view == null) return
        Snackbar.make(
            requireView(),
            R.string.message_login_to_use_this_function,
            Snackbar.LENGTH_LONG
        ).setAction(R.string.action_login) {
            startActivity(Intent(context, LoginActivity::class.java))
        }.setActionTextColor(
            ContextCompat.getColor(
                requireContext(), android.R.color.holo_red_light
            )
        ).show()
    }
}
