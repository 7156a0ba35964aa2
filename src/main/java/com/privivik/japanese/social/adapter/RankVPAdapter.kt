/*
 * Supplies a three-page pager of ItemRankFragment pages for week, month and year. Each page is
 * built from a period key string and titled from the matching string resource. getItem and
 * getPageTitle use the same position order, and getCount limits the pager to those three
 * positions.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.R
import com.privivik.japanese.social.fragment.ItemRankFragment

class RankVPAdapter(private val context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(
    fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * With getCount at 3, only positions 0 to 2 are requested. The else branch returns an
     * ItemRankFragment built with no period argument.
     */
    override fun getItem(position: Int): Fragment {

        return when (position) {
            0 -> {
                ItemRankFragment.newInstance("week")
            }
            1 -> {
                ItemRankFragment.newInstance("month")
            }
            2 -> {
                ItemRankFragment.newInstance("year")
            }
            else -> ItemRankFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                context.resources.getString(R.string.week)
            }
            1 -> {
                context.resources.getString(R.string.month)
            }
            2 -> {
                context.resources.getString(R.string.year)
            }
            else ->  super.getPageTitle(position)
        }
    }

    override fun getCount(): Int = 3
}
