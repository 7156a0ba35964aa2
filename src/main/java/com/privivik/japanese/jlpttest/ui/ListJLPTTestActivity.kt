/*
 * Shows JLPT tests as tabs: a ViewPager fed by JLPTTestVPAdapter and linked to a TabLayout, under
 * a toolbar with an up arrow, with an ad banner below. When the banner reports its height, the
 * pager's bottom padding is enlarged. The up arrow acts as back.
 */
package com.privivik.japanese.jlpttest.ui

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.JLPTTestVPAdapter
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback

import kotlinx.android.synthetic.main.activity_list_jlpt_test.*

class ListJLPTTestActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.privivik.japanese.R.layout.activity_list_jlpt_test)
        val myToolbar = findViewById<Toolbar>(com.privivik.japanese.R.id.toolbar)
        setSupportActionBar(myToolbar)
        // The non-null assertion depends on setSupportActionBar having run just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        viewPager.adapter = JLPTTestVPAdapter(supportFragmentManager)
        // The adapter must be set first so the tabs are built from its pages.
        tabLayout.setupWithViewPager(viewPager)

        AdBanner(this,preferencesHelper).banner(adView,object : AdsCallback {
            override fun updateLayoutWithBanner(hBanner: Int) {
                // The callback can arrive after the activity starts finishing; the views are left
                // untouched then.
                if (isFinishing) return
                // Bottom padding becomes banner height plus top padding, e.g. a banner of 150 and
                // a top padding of 8 give 158.
                viewPager.setPadding(viewPager.paddingLeft, viewPager.paddingTop, viewPager.paddingRight, hBanner + viewPager.paddingTop)
            }
        })

        trackScreen("jlpttest","ListJLPTTestActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
