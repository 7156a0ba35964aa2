/*
 * Hosts a tabbed search screen in which a ViewPager of result pages and a TabLayout stay in sync,
 * and every search runs through a shared SearchViewModel. Launch extras choose the starting tab
 * and supply either one query or a list of words, which the user steps through with previous and
 * next buttons. Each non-empty query goes through onQuery. It counts searches in the view model to
 * show an interval ad every third time, stores the query, and calls the search method for the tab
 * index. Queries raised from pages through onSearch are pushed onto the view model's query stack,
 * so back first returns to earlier queries, then to the first tab, and only then leaves.
 */
package com.privivik.japanese.activity.search

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.SearchVPAdapter
import com.privivik.japanese.fragment.search.SearchViewModel
import com.privivik.japanese.listener.SearchCallback
import kotlinx.android.synthetic.main.activity_search_word.*
import java.lang.ref.WeakReference

class SearchWordActivity : BaseActivity(), TabLayout.OnTabSelectedListener, SearchCallback, View.OnClickListener {
    private lateinit var adapter: SearchVPAdapter
    /**
     * Holds the "WORDS" extra and is set only in list mode; while it is null, the previous and
     * next clicks do nothing.
     */
    private var words: MutableList<String>? = null
    /**
     * Index into words, kept within its bounds; onQuery's parameter of the same name is a tab
     * index, not this value.
     */
    private var position = 0
    private val viewModel: SearchViewModel by viewModels()
    private var adInterval: com.privivik.japanese.google.ads.AdInterval? = null
    /**
     * Tab chosen at launch; onBack jumps back here before allowing the screen to close.
     */
    private var firstTab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_word)
        initView()


        // Created after initView but before the 250 ms delayed first query fires, so that query
        // can already count toward an interval ad; onDestroy clears it.
        adInterval = com.privivik.japanese.google.ads.AdInterval(WeakReference(this), preferencesHelper)
        val adBanner = com.privivik.japanese.google.ads.AdBanner(this, preferencesHelper)
        adBanner.banner(findViewById<FrameLayout>(R.id.adView), null)

        trackScreen("search", "SearchWordActivity")
    }

    private fun initView() {
        findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener(this)
        // The tabs follow the pager here and through the page-change listener below, and each tab
        // selection reaches onTabSelected, which re-runs the stored query.
        tabLayout.setupWithViewPager(viewPager)

        adapter = SearchVPAdapter(this, supportFragmentManager)
        findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(this)

        // The type picks the starting page: "javi", "word" and unknown types open page 0, "kanji"
        // opens page 1, and the three grammar types open page 3.
        intent?.extras?.let { bundle ->
            when (bundle.getString("TYPE_WORD", "javi")) {
                "javi" -> viewPager.currentItem = 0
                "word" -> viewPager.currentItem = 0
                "kanji" -> viewPager.currentItem = 1
                "grammar", "grammar_detail", "grammarDetail" -> viewPager.currentItem = 3
                else -> viewPager.currentItem = 0
            }
            firstTab = viewPager.currentItem
            val type = bundle.getString("Type", "")
            if (type != "LIST") {
                // The first query is posted 250 ms later and skipped if the activity is finishing
                // by then; an empty "WORD" makes onQuery run only the tab 3 grammar listing.
                Handler().postDelayed({
                    if (!isFinishing) {
                        val q = bundle.getString("WORD", "")
                        onQuery(q, viewPager.currentItem)
                    }
                }, 250)
            } else {
                words = bundle.getStringArrayList("WORDS")
                words?.let {
                    if (it.isEmpty()) return@let
                    val pos = bundle.getInt("POSITION", 0)
                    // An out-of-range index falls back to 0; for example, three words with
                    // POSITION 5 start at the first word.
                    position = if (pos in 0 until it.size) pos else 0
                    Handler().postDelayed({
                        val q = words!![position]
                        onQuery(q, viewPager.currentItem)
                    }, 250)
                    // The navigation buttons only appear for two or more words; the first word
                    // hides previous and the last word hides next.
                    if (it.size > 1) {
                        val btnPrevious = findViewById<AppCompatButton>(R.id.btn_previous)
                        val btnNext = findViewById<AppCompatButton>(R.id.btn_next)
                        btnPrevious.setOnClickListener(this)
                        btnNext.setOnClickListener(this)
                        btnPrevious.isEnabled = true
                        btnNext.isEnabled = true
                        if (position == 0) {
                            btnPrevious.visibility = View.GONE
                            btnNext.visibility = View.VISIBLE
                        } else if (position == it.size - 1) {
                            btnPrevious.visibility = View.VISIBLE
                            btnNext.visibility = View.GONE
                        } else {
                            btnPrevious.visibility = View.VISIBLE
                            btnNext.visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<AppCompatButton>(R.id.btn_previous).visibility = View.GONE
                        findViewById<AppCompatButton>(R.id.btn_next).visibility = View.GONE
                        findViewById<AppCompatButton>(R.id.btn_previous).isEnabled = false
                        findViewById<AppCompatButton>(R.id.btn_next).isEnabled = false
                    }
                }
            }
        }
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab ?: return
        // Repeats the current query on the newly selected tab; nothing runs until some query has
        // been stored.
        viewModel.mQuery?.let {
            onQuery(it, tab.position)
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * A null or blank query only lists grammars with the saved filters, and only on tab 3; it
     * neither counts toward ads nor replaces mQuery.
     */
    private fun onQuery(q: String?, position: Int) {
        val query = q?.trim()
        if (query.isNullOrEmpty()) {
            if (position == 3)
                viewModel.searchGrammars(
                    "",
                    preferencesHelper.filterLevel,
                    preferencesHelper.filterCategory,
                    preferencesHelper.all
                )
            return
        }
        // The counter lives in the view model, so it adds up across all tabs and word steps;
        // counts 3, 6 and 9 show an ad, while 1, 2, 4 and 5 do not.
        viewModel.index += 1
        if (viewModel.index % 3 == 0) {
            adInterval?.showIntervalAds()
        }

        viewModel.mQuery = query
        // Tab indexes outside 0..5 start no search, but they have still been counted and stored
        // above.
        when (position) {
            0 -> viewModel.searchWords(query, null,  null)
            1 -> viewModel.searchKanjis(query)
            2 -> viewModel.searchSentences(query)
            3 -> viewModel.searchGrammars(query, preferencesHelper.filterLevel, preferencesHelper.filterCategory, preferencesHelper.all)
            4 -> viewModel.searchJaJas(query)
            5 -> viewModel.searchVideos(query)
        }
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            // Moves one word forward only while another word follows; for three words, going from
            // 1 to 2 hides next and shows previous.
            R.id.btn_next -> {
                words?.let { words ->
                    if (position < words.size - 1) {
                        position += 1
                        if (position == words.size - 1) {
                            findViewById<AppCompatButton>(R.id.btn_next).visibility = View.GONE
                        }
                        if (position > 0) {
                            if (findViewById<AppCompatButton>(R.id.btn_previous).visibility != View.VISIBLE) {
                                findViewById<AppCompatButton>(R.id.btn_previous).visibility = View.VISIBLE
                            }
                        }
                        val q = words[position]
                        onQuery(q, viewPager.currentItem)
                    }

                }
            }
            // Mirror of the next branch; reaching index 0 hides previous and shows next again.
            R.id.btn_previous -> {
                words?.let { words ->
                    if (position > 0) {
                        position -= 1
                        if (position == 0) {
                            findViewById<AppCompatButton>(R.id.btn_previous).visibility = View.GONE
                        }
                        if (position < words.size - 1) {
                            if (findViewById<AppCompatButton>(R.id.btn_next).visibility != View.VISIBLE) {
                                findViewById<AppCompatButton>(R.id.btn_next).visibility = View.VISIBLE
                            }
                        }
                        val q = words[position]
                        onQuery(q, viewPager.currentItem)
                    }

                }
            }
            R.id.btn_close -> finish()
        }
    }

    /**
     * The default back action, closing the screen, runs only when onBack handled nothing.
     */
    override fun onBackPressed() {
        if (!onBack()) super.onBackPressed()
    }

    /**
     * The stack's top is the query on screen, so it is popped first; with [A, B], back pops B and
     * re-runs A. onQuery never pushes, so this cannot grow the stack. Once the stack is empty,
     * back returns to firstTab before reporting that nothing was handled.
     */
    private fun onBack(): Boolean {
        if (viewModel.stackQuery.isNotEmpty()) {
            viewModel.stackQuery.pop()
            if (viewModel.stackQuery.isNotEmpty()) {
                val query = viewModel.stackQuery.peek()
                onQuery(query, viewPager.currentItem)
                return true
            }
        }
        if (viewPager.currentItem != firstTab) {
            viewPager.currentItem = firstTab
            return true
        }
        return false
    }

    /**
     * The first nested search also pushes the query already on screen, so back can return to it;
     * for example, from "A", a search for "B" leaves the stack [A, B].
     */
    override fun onSearch(query: String, page: Int) {
        if (query.trim().isNotEmpty()) {
            if (viewModel.stackQuery.isEmpty()) viewModel.stackQuery.push(viewModel.mQuery)
            viewModel.stackQuery.push(query)
            // A page in 0..5 switches tabs first and queries 250 ms later on whichever tab is
            // current then; other values query the current tab at once.
            if (page !in 0..5) {
                onQuery(query, viewPager.currentItem)
            } else {
                viewPager.currentItem = page
                Handler().postDelayed({
                    if (!isFinishing)
                        onQuery(query, viewPager.currentItem)
                }, 250)
            }
        }
    }

    override fun onDestroy() {
        // One more interval ad is requested on exit before the reference is dropped.
        adInterval?.showIntervalAds()
        adInterval = null
        super.onDestroy()
    }

}
