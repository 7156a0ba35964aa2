package com.privivik.japanese.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.privivik.japanese.R

/**
 * The main screen's "More" page (pager position 4). It holds the diamond panel: a rewarded video
 * watched on this page adds diamonds (MainActivity.onRewarded), which buy premium days.
 */
class MainMoreFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added into a container, the dialog fragment shows its view inline instead of as a sheet.
        // After a recreation the child fragment manager restores it by itself.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.container_reward, RewardBSDF())
                .commit()
        }
    }
}
