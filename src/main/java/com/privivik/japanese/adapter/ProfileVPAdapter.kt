/*
 * Feeds a three-tab profile pager: getItem creates an info, activities or security fragment per
 * position, and getPageTitle gives the matching string resource.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible tab resumed.
 * FragmentStatePagerAdapter may destroy and recreate fragments, so getItem returns a new instance
 * on each call.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.account.ActivitiesFragment
import com.privivik.japanese.fragment.account.InfoFragment
import com.privivik.japanese.fragment.account.SecurityFragment

class ProfileVPAdapter(private val context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                InfoFragment()
            }
            1 -> {
                return ActivitiesFragment()
            }
            2 -> {
                return SecurityFragment()
            }
            else -> {
                return Fragment()
            }
        }
    }

    override fun getCount(): Int {
        // Must stay in step with the cases in getItem and getPageTitle.
        return 3
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.resources.getString(R.string.information)
            1 -> context.resources.getString(R.string.activity)
            2 -> context.resources.getString(R.string.security)
            else -> super.getPageTitle(position)
        }
    }
}
