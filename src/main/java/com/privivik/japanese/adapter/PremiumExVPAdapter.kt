/*
 * Pages through seven fixed premium fragments, creating a new instance of the matching fragment
 * class for each position from 0 to 6.
 */
package com.privivik.japanese.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.fragment.premium.PremiumEx1Fragment
import com.privivik.japanese.fragment.premium.PremiumEx2Fragment
import com.privivik.japanese.fragment.premium.PremiumEx3Fragment
import com.privivik.japanese.fragment.premium.PremiumEx4Fragment
import com.privivik.japanese.fragment.premium.PremiumEx5Fragment
import com.privivik.japanese.fragment.premium.PremiumEx6Fragment
import com.privivik.japanese.fragment.premium.PremiumEx7Fragment

class PremiumExVPAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> PremiumEx1Fragment()
            1 -> PremiumEx2Fragment()
            2 -> PremiumEx3Fragment()
            3 -> PremiumEx4Fragment()
            4 -> PremiumEx5Fragment()
            5 -> PremiumEx6Fragment()
            6 -> PremiumEx7Fragment()
            else -> Fragment()
        }
    }

    override fun getCount(): Int {
        return 7
    }
}
