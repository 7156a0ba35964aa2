/*
 * Supplies the six tabs of the search pager, mapping positions 0 to 5 to JaViFragment,
 * KanjiFragment, SentenceFragment, GrammarFragment, JaJaFragment and VideosFragment, with titles
 * in the same order. getItem creates a new fragment on each call, and only the selected tab is
 * resumed. getCount, getItem and getPageTitle must agree on the same positions whenever a tab is
 * added, moved or removed.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.search.GrammarFragment
import com.privivik.japanese.fragment.search.JaJaFragment
import com.privivik.japanese.fragment.search.JaViFragment
import com.privivik.japanese.fragment.search.KanjiFragment
import com.privivik.japanese.fragment.search.SentenceFragment
import com.privivik.japanese.fragment.search.VideosFragment

/**
 * context is a public mutable property that is read on every title request, so replacing it
 * changes where the titles are resolved.
 */
class SearchVPAdapter(var context: Context, fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                JaViFragment()
            }
            1 -> {
                return KanjiFragment()
            }
            2 -> {
                return SentenceFragment()
            }
            3 -> {
                return GrammarFragment()
            }
            4 -> {
                return JaJaFragment()
            }
            5 -> {
                return VideosFragment()
            }
            else -> {
                return Fragment()
            }
        }
    }

    override fun getCount(): Int {
        return 6
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Positions outside 0 to 5 get an empty title instead of the superclass default.
        return when (position) {
            0 -> context.resources.getString(R.string.title_vocabulary)
            1 -> context.resources.getString(R.string.title_kanji)
            2 -> context.resources.getString(R.string.title_sentence)
            3 -> context.resources.getString(R.string.title_grammar)
            4 -> context.getString(R.string.tab_ja_ja)
            // This title is a fixed literal, not a string resource.
            5 -> "Videos"
            else -> ""
        }
    }
}
