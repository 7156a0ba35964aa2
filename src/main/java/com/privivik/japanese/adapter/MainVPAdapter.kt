/*
 * Supplies the five main tabs of a ViewPager, pairing each position with a new fragment from
 * getItem and a title from getPageTitle, so both methods must use the same order. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the resumed state, and
 * the other pages stop at STARTED.
 */
package com.privivik.japanese.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.R
import com.privivik.japanese.fragment.MainMoreFragment
import com.privivik.japanese.fragment.jlpt.JLPTFragment
import com.privivik.japanese.fragment.search.SearchFragment
import com.privivik.japanese.fragment.translate.TranslateFragment
import com.privivik.japanese.social.fragment.SocialFragment

class MainVPAdapter(
    private val context: Context,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 5
    }

    /**
     * Returns a new instance on every call. The state-saving base class can drop off-screen pages
     * and call this again to recreate them.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> SearchFragment()
            1 -> TranslateFragment()
            2 -> JLPTFragment()
            3 -> SocialFragment()
            4 -> MainMoreFragment()
            else -> Fragment()
        }
    }

    /**
     * Positions beyond 4 fall back to the base class title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> context.resources.getString(R.string.title_lookup)
            1 -> context.resources.getString(R.string.translate)
            2 -> context.resources.getString(R.string.title_jlpt)
            3 -> context.resources.getString(R.string.question_answer)
            4 -> context.resources.getString(R.string.more)
            else -> super.getPageTitle(position)
        }
    }

}
