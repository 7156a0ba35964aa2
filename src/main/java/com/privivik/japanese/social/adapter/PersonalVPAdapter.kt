/*
 * Supplies a two-page pager whose pages depend on userId. The first page is a ListPostFragment
 * built with userId, and the second is either another ListPostFragment or an AnswerFragment.
 * getItem and getPageTitle branch on the same userId == -1 test, which keeps each page's fragment
 * and title paired.
 */
package com.privivik.japanese.social.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.privivik.japanese.R
import com.privivik.japanese.social.fragment.AnswerFragment
import com.privivik.japanese.social.fragment.ListPostFragment

class PersonalVPAdapter(
    private val context: Context,
    fm: FragmentManager,
    private val userId: Int
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                ListPostFragment.newInstance(1, 0, userId)
            }
            1 -> {
                // When userId is -1, the second page is a post list built with -1 and titled
                // R.string.interacted. Any other id gives an AnswerFragment for that user, titled
                // R.string.answer. Keep this test identical to the one in getPageTitle.
                if (userId == -1) {
                    ListPostFragment.newInstance(1, 1, -1)
                } else {
                    AnswerFragment.newInstance(userId)
                }
            }
            else -> Fragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> {
                context.resources.getString(R.string.question)
            }
            1 -> {
                if (userId == -1) {
                    context.resources.getString(R.string.interacted)
                } else {
                    context.resources.getString(R.string.answer)
                }
            }
            else -> super.getPageTitle(position)
        }
    }

    /**
     * Must match the positions handled above, since any position past 1 falls through to a blank
     * Fragment.
     */
    override fun getCount(): Int = 2
}
