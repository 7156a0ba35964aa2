/*
 * Shows one user's content on a two-tab ViewPager backed by PersonalVPAdapter, keeping the toolbar
 * title in step with the selected tab. onCreate reads the "ID" and "USER_NAME" extras and sets the
 * first title. When the ID extra is missing (-1), it returns before initUi, so the message view,
 * tabs and pager keep their layout visibility and no ad banner loads. Otherwise initUi shows the
 * pager, connects it to the tabs and registers the activity as tab listener, so onTabSelected
 * switches between the question and answer titles.
 */
package com.privivik.japanese.social.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.social.adapter.PersonalVPAdapter

class UsersPostActivity : BaseActivity(), TabLayout.OnTabSelectedListener {

    private lateinit var mAdapter: PersonalVPAdapter
    /**
     * getStringExtra returns null when the extra is absent, and then no title is set in onCreate
     * or onTabSelected.
     */
    private var userName: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_post)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        intent?.let { intent ->
            val userId = intent.getIntExtra("ID", -1)
            userName = intent.getStringExtra("USER_NAME")
            userName?.let {
                title = getString(R.string.title_question_of, it)
            }
            // Returning here skips both the pager setup and the ad banner.
            if(userId == -1) return
            initUi(userId)
            val mAdBanner = AdBanner(this, preferencesHelper)
            val adContainer: FrameLayout = findViewById<FrameLayout>(R.id.adView)
            mAdBanner.banner(adContainer, null)
        }
    }

    private fun initUi(userId: Int) {
        findViewById<TextView>(R.id.textMessage).visibility = View.GONE
        findViewById<TabLayout>(R.id.tabLayout).visibility = View.VISIBLE
        findViewById<ViewPager>(R.id.viewPager).visibility = View.VISIBLE
        mAdapter = PersonalVPAdapter(this, supportFragmentManager, userId)
        findViewById<ViewPager>(R.id.viewPager).adapter = mAdapter
        // setupWithViewPager makes the tabs from the adapter's pages, so the tab count follows
        // PersonalVPAdapter.
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabLayout)))
        // Registering this activity is what lets a tab change update the toolbar title.
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)
        // Page 0 matches the question title already set in onCreate, so the first title shown
        // agrees with the first tab.
        findViewById<ViewPager>(R.id.viewPager).currentItem = 0
    }

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Any position other than 0 or 1 leaves the title as it was.
        when (tab.position) {
            0 -> {
                userName?.let {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_question_of, it)
                }
            }
            1 -> {
                userName?.let {
                    findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.title_answer_of, it)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // home is the up arrow enabled in onCreate, and it is handled like the back button.
        if(item.itemId == android.R.id.home){
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
