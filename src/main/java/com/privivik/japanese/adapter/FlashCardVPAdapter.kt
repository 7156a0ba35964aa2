/*
 * Pages FlashCardFragment instances, each built from its position and the total numPage, and only
 * the visible page is resumed.
 */
package com.privivik.japanese.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.fragment.flashcard.FlashCardFragment

class FlashCardVPAdapter(
    var numPage: Int,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return FlashCardFragment.newInstance(position, numPage)
    }

    override fun getCount(): Int {
        return numPage
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }

    /**
     * Returning POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so a
     * changed numPage reaches pages that already exist.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
