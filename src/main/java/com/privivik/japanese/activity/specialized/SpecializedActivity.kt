/*
 * Shows one list of specialized words split into pages, with a footer for moving between pages and
 * a banner ad at the bottom. The settings arrive in a bundle extra, and onCreate uses them to
 * start two loads in SpecializedViewModel: one for the words of page 1 and one for the page count.
 * Results come back through the view model's LiveData. A page count above one builds the footer,
 * and each footer action calls loadWords again, which shows the progress bar until the matching
 * word list arrives.
 */
package com.privivik.japanese.activity.specialized

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.PageAdapter
import com.privivik.japanese.adapter.SpecializedWordAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.social.untils.BottomViewBehavior

class SpecializedActivity : BaseActivity() {

    /**
     * Query key and kind flag sent with every view model load; these defaults stay in place when
     * the bundle has no value for them.
     */
    private var sql = "vi"
    private var isKind = true

    private var pageRv: RecyclerView? = null
    private var wordsRv: RecyclerView? = null
    private var layoutFooter: RelativeLayout? = null
    private var progressBar: ProgressBar? = null

    private var pageAdapter: PageAdapter? = null
    private var adapter: SpecializedWordAdapter? = null

    private val viewModel by viewModels<SpecializedViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_specialized)
        setupToolbar()
        initView()
        // The observers are registered before any load starts, so both the page count and the
        // first word list reach this activity.
        intent?.run {
            val listSpecializedActivity = getBundleExtra("ListSpecializedActivity")
            sql = listSpecializedActivity?.getString("sql", "vi") ?: "vi"
            isKind = listSpecializedActivity?.getBoolean("isKind", true) ?: true
            // When the bundle lacks a title, the intransitive-verb string is used; when the bundle
            // itself is missing, the title is left empty.
            title = listSpecializedActivity?.getString("title", getString(R.string.intransitive_verb)) ?: ""
            getPages()
            getWords()
            // Page numbers sent to the view model start at 1.
            loadWords(1)
            viewModel.loadPages(myDatabase, sql, isKind)
        }
        AdBanner(this, preferencesHelper).banner(findViewById<FrameLayout>(R.id.adView), object : AdsCallback {
            override fun updateLayoutWithBanner(height: Int) {
                // The banner callback can arrive after the activity has begun finishing, so the
                // views are not touched in that case.
                if (!this@SpecializedActivity.isFinishing) {
                    val params = layoutFooter!!.layoutParams as CoordinatorLayout.LayoutParams
                    params.setMargins(0, 0, 0, height)
                    layoutFooter!!.layoutParams = params
                    wordsRv!!.setPadding(
                        wordsRv!!.paddingLeft,
                        wordsRv!!.paddingTop,
                        wordsRv!!.paddingRight,
                        height + wordsRv!!.paddingTop
                    )
                }
            }
        })
    }

    private fun initView() {
        wordsRv = findViewById(R.id.word_rv)
        pageRv = findViewById(R.id.rv_page)
        layoutFooter = findViewById(R.id.layout_footer)
        progressBar = findViewById(R.id.progress_bar)
    }

    private fun getPages() {
        viewModel.mPages.observe(this) {
            // The footer appears only for more than one page, so a count of 1, or the 0 that a
            // failed load reports, leaves it hidden.
            if (it != null && it != 0 && it > 1) {
                setupFooter(it)
            }
        }
    }

    private fun setupFooter(page: Int) {
        pageRv!!.setHasFixedSize(true)
        // Tapping a page in the footer list reloads the words for the number that the adapter
        // passes to execute.
        pageAdapter = PageAdapter(this, page, object : IntegerCallback {
            override fun execute(int: Int) {
                loadWords(int)
            }
        })
        pageRv!!.adapter = pageAdapter
        findViewById<ImageButton>(R.id.btn_next).setOnClickListener {
            if (pageAdapter != null) {
                // The value from next() is used as a zero-based list position and loaded as page
                // position + 1; for example, position 2 scrolls to the third item and loads page
                // 3.
                val next = pageAdapter!!.next()
                loadWords(next + 1)
                pageRv!!.scrollToPosition(next)
            }
        }
        findViewById<ImageButton>(R.id.btn_previous).setOnClickListener {
            if (pageAdapter != null) {
                val prev = pageAdapter!!.previous()
                loadWords(prev + 1)
                pageRv!!.scrollToPosition(prev)
            }
        }
        // Attaching BottomViewBehavior here ties the footer's movement to the coordinator layout
        // before the footer is made visible.
        val params = layoutFooter!!.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = BottomViewBehavior()
        layoutFooter!!.visibility = View.VISIBLE
    }

    private fun loadWords(page: Int) {
        // The list stays hidden until the observer in getWords receives a result for this request.
        showLoading(true)
        viewModel.loadWords(myDatabase, sql, isKind, page)
    }

    private fun getWords() {
        viewModel.mWords.observe(this) {
            // A null or empty result keeps the current list on screen, so a failed load leaves the
            // previous page shown.
            if (it != null && it.isNotEmpty()) {
                // The adapter is created from the first non-empty result; later results replace
                // its items in place.
                if (adapter == null) {
                    adapter = SpecializedWordAdapter(it, itemWordClick)
                    wordsRv!!.adapter = adapter
                } else {
                    adapter!!.items.clear()
                    adapter!!.items.addAll(it)
                    adapter!!.notifyDataSetChanged()
                }
            }
            // The loader is hidden on every emission, including an empty one, so the screen never
            // stays in the loading state.
            showLoading(false)
        }
    }

    private fun showLoading(isLoading: Boolean) {
        progressBar!!.visibility = if (isLoading) View.VISIBLE else View.GONE
        wordsRv!!.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    /**
     * Opens the word search screen at the clicked position, passing the adapter's word strings as
     * the list to browse.
     */
    private val itemWordClick = object : IntegerCallback {
        override fun execute(int: Int) {
            val intent = Intent(
                this@SpecializedActivity,
                SearchWordActivity::class.java
            )
            intent.putExtra("POSITION", int)
            val listStringWord = adapter?.listStringWord
            // No screen is opened when the adapter has no word strings, for example before the
            // first page has loaded.
            if (!listStringWord.isNullOrEmpty()) {
                intent.putExtra("TYPE_WORD", "javi")
                intent.putExtra("Type", "LIST")
                intent.putStringArrayListExtra("WORDS", listStringWord)
                startActivity(intent)
            }
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow behaves the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
