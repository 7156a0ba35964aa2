/*
 * Shows a two-page ViewPager whose pages stay in step with a bottom navigation bar, with a banner
 * ad below. Tapping a navigation item scrolls the pager to the matching page, and swiping the
 * pager moves the checked mark in the navigation menu through onPageSelected. When the banner
 * reports its height, the pager's padding and the navigation bar's bottom margin are adjusted so
 * the banner does not cover them.
 */
package com.privivik.japanese.activity

import android.os.Bundle
import android.view.MenuItem

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.privivik.japanese.R
import com.privivik.japanese.adapter.ContributeVPAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import kotlinx.android.synthetic.main.activity_contribute.*

class ContributeActivity : BaseActivity(), BottomNavigationView.OnNavigationItemSelectedListener,
    ViewPager.OnPageChangeListener {

    private lateinit var adapter: ContributeVPAdapter

    // Menu item checked last by onPageSelected, so it can be unchecked on the next page change;
    // null until the first page change.
    private var prevMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contribute)
        initUi()
    }

    private fun initUi() {
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        adapter = ContributeVPAdapter(supportFragmentManager)
        view_pager.adapter = adapter
        view_pager.addOnPageChangeListener(this)
        navigation.setOnNavigationItemSelectedListener(this)
        AdBanner(
            this,
            preferencesHelper
        ).banner(adView, object : AdsCallback {
            // Skipped once the activity is finishing, since the views may be going away.
            override fun updateLayoutWithBanner(height: Int) {
                if (!isFinishing) {
                    view_pager.setPadding(
                        view_pager.paddingLeft, view_pager.paddingTop,
                        view_pager.paddingRight, view_pager.paddingTop + height
                    )
                    navigation.layoutParams =
                        (navigation.layoutParams as CoordinatorLayout.LayoutParams).apply {
                            setMargins(0, 0, 0, height)
                        }
                }
            }

        })
        trackScreen("community", "ContributeActivity")
    }


    // Maps menu ids to page indices 0 and 1 with a smooth scroll; any other id returns false,
    // leaving the selection unchanged.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_dashboard -> {
                view_pager.setCurrentItem(0, true)
                return true
            }
            R.id.nav_face -> {
                view_pager.setCurrentItem(1, true)
                return true
            }
        }
        return false
    }


    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    // Page index must equal menu item order. On the first call nothing is remembered, so item 0
    // (the default) is unchecked. Example: swiping to page 1 unchecks item 0, checks item 1 and
    // remembers item 1.
    override fun onPageSelected(position: Int) {
        if (prevMenuItem != null) {
            prevMenuItem?.isChecked = false
        } else {
            navigation.menu.getItem(0).isChecked = false
        }
        navigation.menu.getItem(position).isChecked = true
        prevMenuItem = navigation.menu.getItem(position)
    }

    // The toolbar's up arrow behaves like the back button.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
