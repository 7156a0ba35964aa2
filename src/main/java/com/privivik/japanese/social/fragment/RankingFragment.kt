/*
 * Shows a ranking screen with tabs. It inflates a tab-and-pager layout, sets the visible title to
 * the ranking string, and fills the pager from RankVPAdapter. Setup waits for onViewCreated
 * because requireView throws until the view exists.
 */
package com.privivik.japanese.social.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.social.adapter.RankVPAdapter

class RankingFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_tab_vp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.textTitle).text = getString(R.string.ranking)
        requireView().findViewById<TextView>(R.id.textTitle).visibility = View.VISIBLE
        initUi()
    }

    private fun initUi() {
        // childFragmentManager ties the nested page fragments to this fragment's lifecycle.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = RankVPAdapter(requireContext(), childFragmentManager)
        // Tabs are built from the adapter's page titles.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        // Keeps the selected tab and its indicator in step while pages are swiped.
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(requireView().findViewById<TabLayout>(R.id.tabLayout))
        )
    }
}
