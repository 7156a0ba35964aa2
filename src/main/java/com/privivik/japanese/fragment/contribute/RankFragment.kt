/*
 * Hosts the tabbed pager for the ranking pages. RankVPAdapter supplies the pages, and the
 * TabLayout is linked both ways with the ViewPager, so tapping a tab or swiping a page keeps the
 * two in step.
 */
package com.privivik.japanese.fragment.contribute

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.adapter.RankVPAdapter
import com.privivik.japanese.fragment.BaseFragment

class RankFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.item_tab_vp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
    }

    private fun initUi() {
        // childFragmentManager makes the pages children of this fragment, so their lifecycle
        // follows it.
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter =
            RankVPAdapter(requireContext(), childFragmentManager)
        // setupWithViewPager builds the tabs from the adapter's page titles and switches pages
        // when a tab is selected.
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(view!!.findViewById(R.id.viewPager))
        // Also moves the tab indicator as the pager scrolls between pages.
        view!!.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                view!!.findViewById<TabLayout>(R.id.tabLayout)
            )
        )
    }
}
