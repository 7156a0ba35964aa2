/*
 * Supplies three fragment pages, vocabulary, kanji and grammar, each an ItemJLPTFragment created
 * with its page position as the argument.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.jlpt.ItemJLPTFragment

class JLPTVPAdapter(val context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 3
    }

    override fun getItem(position: Int): Fragment {
        return ItemJLPTFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles follow the same 0 to 2 order as getItem, and any other position falls back to the
        // vocabulary title.
        return when(position) {
            0 -> context.resources.getString(R.string.title_vocabulary)
            1 -> context.resources.getString(R.string.title_kanji)
            2 -> context.resources.getString(R.string.title_grammar)
            else -> context.resources.getString(R.string.title_vocabulary)
        }
    }
}
