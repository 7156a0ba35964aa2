/*
 * Supplies three pager pages: two ListNewsFragment instances created with 0 and 1, titled by the
 * easy and diff strings, and a NewsFavoriteFragment titled favorite. Only the current page is
 * resumed, and pages may be destroyed and recreated from saved state. Any other position gets a
 * blank Fragment and the default title.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.news.ListNewsFragment
import com.privivik.japanese.fragment.news.NewsFavoriteFragment

class NewsVPAdapter(private val context: Context, fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> ListNewsFragment.newInstance(0)
            1 -> ListNewsFragment.newInstance(1)
            2 -> NewsFavoriteFragment()
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        // This count has to match the cases handled in getItem and getPageTitle.
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.resources.getString(R.string.easy)
            1 -> context.resources.getString(R.string.diff)
            2 -> context.resources.getString(R.string.favorite)
            else -> super.getPageTitle(position)
        }
    }
}
