/*
 * Screen with tabs over a view pager of favorite news pages. After inflation, onViewCreated gives
 * the pager an adapter built on childFragmentManager, links the tab strip to the pager and
 * forwards page changes to the tabs.
 */
package com.privivik.japanese.fragment.news

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.adapter.NewsFavoriteVPAdapter
import com.privivik.japanese.fragment.BaseFragment

class NewsFavoriteFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_news_favorite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Using childFragmentManager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter =
            NewsFavoriteVPAdapter(requireContext(), childFragmentManager)
        // This runs after the adapter is set, so the tabs are built from that adapter's pages.
        requireView().findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(
            requireView().findViewById<ViewPager>(R.id.view_pager)
        )
        requireView().findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                requireView().findViewById<TabLayout>(
                    R.id.tab_layout
                )
            )
        )
    }

}
