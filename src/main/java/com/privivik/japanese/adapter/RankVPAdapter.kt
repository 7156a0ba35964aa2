/*
 * Supplies a three-tab ranking pager whose pages are ListRankFragment instances built with index
 * 0, 1 or 2 and titled week, month and year. getItem creates a new fragment on each call, since
 * FragmentStatePagerAdapter may discard and recreate pages. Only the current tab is resumed.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.contribute.ListRankFragment

class RankVPAdapter(private val context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                // The argument equals the tab position, so tab order and fragment index agree; for
                // example, the month tab passes 1.
                ListRankFragment.newInstance(0)
            }
            1 -> {
                return ListRankFragment.newInstance(1)
            }
            2 -> {
                return ListRankFragment.newInstance(2)
            }
            else -> {
                return Fragment()
            }
        }
    }

    override fun getCount(): Int {
        // Must match the three cases in getItem and getPageTitle.
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.resources.getString(R.string.week)
            1 -> context.resources.getString(R.string.month)
            2 -> context.resources.getString(R.string.year)
            else -> super.getPageTitle(position)
        }
    }
}
