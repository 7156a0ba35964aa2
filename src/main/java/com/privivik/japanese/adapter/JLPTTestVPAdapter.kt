/*
 * Shows one test page per JLPT level in a pager, ordered from N5 down to N1.
 */
package com.privivik.japanese.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.jlpttest.ui.PageTestFragment

class JLPTTestVPAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 5
    }

    override fun getItem(position: Int): Fragment {
        // 4 - position + 1 maps position 0 to level 5 and position 4 to level 1, which matches the
        // titles.
        return PageTestFragment.newInstance(4 - position + 1)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return "N" + (4 - position + 1)
    }
}
