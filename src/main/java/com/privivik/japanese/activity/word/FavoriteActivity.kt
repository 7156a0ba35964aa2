/*
 * Shows favorites in tabs backed by a ViewPager with swiping disabled and a FavoriteVPAdapter,
 * with data loaded through FavoriteViewModel. Words load once at startup, while kanji and grammar
 * load the first time their tab is selected. Remove callbacks from the pages go straight to the
 * view model. A banner ad reports its height once it is laid out, and that height is turned into
 * bottom padding on the pager so the pages are not covered.
 */
package com.privivik.japanese.activity.word

import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.FavoriteVPAdapter
import com.privivik.japanese.fragment.favorite.FavoriteViewModel
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.listener.RemoveFavoriteCallback
import com.privivik.japanese.view.ViewPagerDisableSwipe

class FavoriteActivity : BaseActivity(), TabLayout.OnTabSelectedListener,
    RemoveFavoriteCallback {

    private lateinit var adapter: FavoriteVPAdapter
    /**
     * Guards that keep kanji and grammar to one load each per activity instance; they are plain
     * fields, so a recreated activity loads again when those tabs are selected.
     */
    private var isLoadedKanji = false
    private var isLoadedGrammar = false

    /**
     * Scoped to this activity by viewModels(), so it outlives configuration changes while the
     * Boolean guards above do not.
     */
    private val viewModel by viewModels<FavoriteViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initView()
        AdBanner(this, preferencesHelper).banner(findViewById<FrameLayout>(R.id.adView),
            object : AdsCallback {
                override fun updateLayoutWithBanner(heightBanner: Int) {
                    // The banner callback can arrive after the activity has begun finishing, so
                    // the padding change is skipped then.
                    if (!isFinishing) {
                        // Bottom padding is set to the current top padding plus the banner height;
                        // for example, top 0 and a 50 px banner give a bottom of 50.
                        findViewById<ViewPagerDisableSwipe>(R.id.viewPager)
                            .setPadding(
                                findViewById<ViewPagerDisableSwipe>(R.id.viewPager).paddingLeft,
                                findViewById<ViewPagerDisableSwipe>(R.id.viewPager).paddingTop,
                                findViewById<ViewPagerDisableSwipe>(R.id.viewPager).paddingRight,
                                findViewById<ViewPagerDisableSwipe>(R.id.viewPager).paddingTop + heightBanner
                            )
                    }
                }

            })
        trackScreen("favorite", "FavoriteActivity")
    }

    private fun initView() {
        findViewById<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(findViewById(R.id.viewPager))
        adapter = FavoriteVPAdapter(this, supportFragmentManager)
        findViewById<ViewPagerDisableSwipe>(R.id.viewPager).adapter = adapter
        // Keeps the tab strip's selected tab in step with page changes made on the pager.
        findViewById<ViewPagerDisableSwipe>(R.id.viewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                findViewById(R.id.tabLayout)
            )
        )
        findViewById<TabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(this)
        // Starts on the first page; its words are loaded on the next line because onTabSelected
        // has no branch for position 0.
        findViewById<ViewPagerDisableSwipe>(R.id.viewPager).currentItem = 0
        viewModel.loadWord(myDatabase)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab or position 0 matches no branch, so nothing is loaded here for them.
        when (tab?.position) {
            1 -> {
                if (!isLoadedKanji) {
                    viewModel.loadKanji(myDatabase)
                    isLoadedKanji = true
                }
            }
            2 -> {
                if (!isLoadedGrammar) {
                    viewModel.loadGrammar(myDatabase)
                    isLoadedGrammar = true
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onRemoveAll(table: String) {
        viewModel.removeAllFavorite(myDatabase, table)
    }

    override fun onRemove(id: Int, word: String, table: String, position: Int) {
        // A favorite value of 0 clears the flag for that id in the given table; the toast formats
        // the removed word into the deleted_from_favorite string.
        viewModel.setFavorite(myDatabase, id, table, 0)
        Toast.makeText(this, getString(R.string.deleted_from_favorite, word), Toast.LENGTH_SHORT)
            .show()
    }

    override fun onDestroy() {
        // Drops the view model's Rx subscriptions when the activity is destroyed, including during
        // configuration changes when the view model itself survives.
        viewModel.clearDisposable()
        super.onDestroy()
    }
}
