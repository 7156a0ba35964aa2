/*
 * Shows a three-page ViewPager of news lists kept in step with a bottom navigation bar, plus
 * toolbar actions for audio and a furigana setting. Tapping a navigation item moves the pager to a
 * fixed page, and each page change checks the matching menu item. A banner ad reports its height
 * once shown, and the layout is then shifted to make room for it. The audio manager opens only for
 * premium users, while others get a dialog offering an upgrade.
 */
package com.privivik.japanese.activity.news

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.adapter.NewsVPAdapter
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.fragment.news.AudioManagerBSDF
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.listener.AdsCallback
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.activity_list_news.*

class ListNewActivity : BaseActivity(), ViewPager.OnPageChangeListener,
    BottomNavigationView.OnNavigationItemSelectedListener {
    // The navigation item checked last, so the next page change can uncheck it; null until the
    // first page change.
    private var prevMenuItem: MenuItem? = null
    private lateinit var adapter: NewsVPAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_news)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        adapter = NewsVPAdapter(
            this,
            supportFragmentManager
        )
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)
        navigationView.setOnNavigationItemSelectedListener(this)
        // The callback below receives the banner height in pixels and moves the pager content and
        // the navigation bar above the banner.
        val adBanner =
            AdBanner(
                this,
                preferencesHelper
            )
        adBanner.banner(adView, object : AdsCallback {
            override fun updateLayoutWithBanner(height: Int) {
                // The callback can arrive after the activity has begun finishing, and the views
                // are then left alone.
                if (!isFinishing) {
                    // Bottom padding becomes top padding plus banner height, so a top padding of 0
                    // and a 150 px banner give a bottom padding of 150.
                    viewPager
                        .setPadding(
                            viewPager.paddingLeft,
                            viewPager.paddingTop,
                            viewPager.paddingRight,
                            viewPager.paddingTop + height
                        )
                    val layoutParams = navigationView.layoutParams as CoordinatorLayout.LayoutParams
                    layoutParams.setMargins(0, 0, 0, height)
                    navigationView.layoutParams = layoutParams
                }
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_news, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_audio -> {
                showAudioManager()
                true
            }
            R.id.action_settings -> {
                showDialogSetting()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Each item maps to a page index: easy is 0, difficult is 1 and favorite is 2. The pager then
    // calls onPageSelected, which checks the item. Unknown items return false and are left
    // unselected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_favorite -> {
                viewPager.setCurrentItem(2, true)
                true
            }
            R.id.action_difficult -> {
                viewPager.setCurrentItem(1, true)
                true
            }
            R.id.action_easy -> {
                viewPager.setCurrentItem(0, true)
                true
            }
            else -> false
        }
    }


    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    // The page position is used directly as the menu index, so menu item k must be the one whose
    // tap selects page k.
    override fun onPageSelected(position: Int) {
        if (prevMenuItem != null) {
            prevMenuItem!!.isChecked = false
        } else {
            navigationView.menu.getItem(0).isChecked = false
        }
        navigationView.menu.getItem(position).isChecked = true
        prevMenuItem = navigationView.menu.getItem(position)
    }

    private fun showDialogSetting() {
        val dialogNews = BottomSheetDialog(this)
        dialogNews.setContentView(R.layout.dialog_setting_news)
        // The dialog layout must contain cb_news, otherwise the non-null assertion throws.
        dialogNews.findViewById<AppCompatCheckBox>(R.id.cb_news)!!.apply {
            isChecked = preferencesHelper.isShowFurigana()
            // Each toggle saves the preference and posts a furigana event on EventBus, so
            // subscribers can redraw their text.
            setOnCheckedChangeListener { buttonView, isChecked ->
                preferencesHelper.setShowFurigana(isChecked)
                EventBus.getDefault()
                    .post(EventSettingHelper(EventSettingHelper.StateChange.FURIGANA))
            }
        }
        dialogNews.show()
    }

    private fun showAudioManager() {
        if (preferencesHelper.isPremium()) {
            val audioManagerBSDF =
                AudioManagerBSDF()
            // The sheet cannot be dismissed by back or by tapping outside, so it must close
            // itself.
            audioManagerBSDF.isCancelable = false
            audioManagerBSDF.show(supportFragmentManager, audioManagerBSDF.tag)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.oops)
                .setIcon(R.drawable.ic_alert)
                .setMessage(R.string.premium_only)
                .setPositiveButton(R.string.upgrade_now) { _, _ ->
                    val upgrade =
                        UpgradeBSDFragment()
                    upgrade.show(supportFragmentManager, upgrade.tag)
                }
                .setNegativeButton(R.string.action_later) { _, _ -> }
            // The dialog can only be closed with one of its two buttons.
            builder.setCancelable(false)
            builder.show()
        }
    }
}
