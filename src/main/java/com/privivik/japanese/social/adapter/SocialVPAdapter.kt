/*
 * Supplies the six top-level social pages and keeps a position-to-fragment map of the pages the
 * pager currently holds. Callers can reach a live page through getRegisteredFragment. Pages enter
 * the map in instantiateItem and leave it in destroyItem, keeping it in step with the fragments
 * the pager creates, restores or drops.
 */
package com.privivik.japanese.social.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.social.fragment.HomeFragment
import com.privivik.japanese.social.fragment.ListPostFragment
import com.privivik.japanese.social.fragment.PersonalFragment
import com.privivik.japanese.social.fragment.RankingFragment

class SocialVPAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
    fm,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    var registeredFragments = SparseArray<Fragment>()
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                HomeFragment()
            }
            1 -> {
                PersonalFragment()
            }
            2 -> {
                ListPostFragment.newInstance(2)
            }
            3 -> {
                ListPostFragment.newInstance(3)
            }
            4 -> {
                ListPostFragment.newInstance(4)
            }
            5 -> {
                RankingFragment()
            }
            else -> Fragment()
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Registering here rather than in getItem also catches fragments that the base class
        // returns from its own list without calling getItem, such as ones restored from saved
        // state.
        val fragment = super.instantiateItem(container, position)
        if (fragment is Fragment) {
            registeredFragments.put(position, fragment)
        }
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    /**
     * Returns null for any position whose page is not currently instantiated.
     */
    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }

    override fun getCount(): Int = 6
}
