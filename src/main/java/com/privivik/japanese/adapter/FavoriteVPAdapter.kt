/*
 * Supplies a three-page favorites pager whose pages 0, 1 and 2 are ItemFavoriteFragment instances
 * built with the same index, titled from string resources. Because of
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page being shown is moved to the resumed state.
 */
package com.privivik.japanese.adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.privivik.japanese.R
import com.privivik.japanese.fragment.favorite.ItemFavoriteFragment

class FavoriteVPAdapter(
    val context: Context,
    fm : FragmentManager
) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var wordFragment : ItemFavoriteFragment? = null
    private var kanjiFragment : ItemFavoriteFragment? = null
    private var grammarFragment : ItemFavoriteFragment? = null

    /**
     * Each page's fragment is stored in its field the first time it is created, so later calls for
     * the same position return that instance; positions outside 0..2 get a blank Fragment.
     */
    override fun getItem(position: Int): Fragment {
        when (position){
            0 -> return  wordFragment ?: ItemFavoriteFragment.newInstance(0).also { wordFragment = it }
            1 -> return kanjiFragment ?: ItemFavoriteFragment.newInstance(1).also { kanjiFragment = it}
            2 -> return grammarFragment ?: ItemFavoriteFragment.newInstance(2).also { grammarFragment = it }
        }
        return Fragment()
    }

    override fun getPageTitle(position: Int)
    = when (position) {
        0 -> context.resources.getString(R.string.title_vocabulary)
        1 -> context.resources.getString(R.string.title_kanji)
        2 -> context.resources.getString(R.string.title_grammar)
        else -> super.getPageTitle(position)
    }

    /**
     * Must match the positions handled in getItem and getPageTitle.
     */
    override fun getCount(): Int {
        return 3
    }
}
