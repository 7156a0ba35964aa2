/*
 * Supplies the two pages of a ViewPager: position 1 is a RankFragment and any other position, in
 * practice 0, is a ContributeNewFragment. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
 * page on screen is moved to the resumed state.
 */
package com.privivik.japanese.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.fragment.contribute.ContributeNewFragment
import com.privivik.japanese.fragment.contribute.RankFragment

class ContributeVPAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            1 -> RankFragment()
            else -> ContributeNewFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
