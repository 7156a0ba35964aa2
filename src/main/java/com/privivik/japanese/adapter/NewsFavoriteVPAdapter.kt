package com.privivik.japanese.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.R
import com.privivik.japanese.fragment.news.ListNewsFragment

/**
 * Provides the two-tab pager of news lists, easy and difficult, each shown by a ListNewsFragment
 * built with index 0 or 1. With the state pager adapter and this behavior flag, only the current
 * page's fragment is resumed, and off-screen fragments can be destroyed with their state saved.
 */
class NewsFavoriteVPAdapter(private val context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ListNewsFragment.newInstance(0, true)
            1 -> ListNewsFragment.newInstance(1, true)
            else -> Fragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.resources.getString(R.string.easy)
            1 -> context.resources.getString(R.string.diff)
            else -> super.getPageTitle(position)
        }
    }
}
