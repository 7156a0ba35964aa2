/*
 * Shows a JLPT test as up to three swipeable part pages in a ViewPager with tabs. When the
 * activity-scoped view model delivers a successful TestObj, the fragment builds the pager adapter
 * from the test meta and records the last part that has audio. Each page is created with the
 * continue flag from the arguments and that audio info. Selecting a page pauses and resumes the
 * part fragments by hand, and getScores, getCurrentState and getAnswer pass each request on to
 * whichever parts exist.
 */
package com.privivik.japanese.jlpttest.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.jlpttest.model.Meta
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.jlpttest.model.TestObj

class JLPTMainTestFragment : BaseFragment(), ViewPager.OnPageChangeListener {
    companion object {
        /**
         * The flag travels in the arguments so it is kept when the fragment is recreated; onCreate
         * reads it back, defaulting to false.
         */
        fun newInstance(isContinue: Boolean): JLPTMainTestFragment {
            val bundle = Bundle()
            bundle.putBoolean("isContinue", isContinue)
            val fragment = JLPTMainTestFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private var isContinue: Boolean = false
    private val viewModel: JLPTTestViewModel by activityViewModels()
    /**
     * Cached pages for positions 0, 1 and 2, null until created; getItem and instantiateItem keep
     * them in step with the pager.
     */
    private var part1: PagePartTestFragment? = null
    private var part2: PagePartTestFragment? = null
    private var part3: PagePartTestFragment? = null
    /**
     * Index and URL of the last part with audio, set by the contentTest observer and handed to
     * each page when it is created.
     */
    private var posAudio: Int = 0
    private var urlAudio: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isContinue = it.getBoolean("isContinue", false)
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_jlpt_main_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A limit of 3 keeps every page within three of the current one alive, so all three parts
        // stay created while swiping.
        requireView().findViewById<ViewPager>(R.id.viewPager)!!.offscreenPageLimit = 3
        requireView().findViewById<ViewPager>(R.id.viewPager)!!.addOnPageChangeListener(this)
        // Tab titles come from the adapter's getPageTitle.
        requireView().findViewById<TabLayout>(R.id.tabLayout)!!.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        getContent()
    }

    private fun getContent() {
        // Tied to the view lifecycle, so the observer is dropped with the view; a result that is
        // not SUCCESS, or one with null data, leaves the pager unchanged.
        viewModel.contentTest.observe(viewLifecycleOwner, Observer<DataResource<TestObj>> {
            if (it.status == DataResource.Status.SUCCESS && it.data != null) {
                requireView().findViewById<ViewPager>(R.id.viewPager)!!.adapter = JLPTPartVPAdapter(
                    childFragmentManager,
                    it.data.meta!!
                )
                // The last part with audio wins; if no part has audio, the earlier values stay (0
                // and null at first). For example, with audio only in the part at index 1,
                // posAudio becomes 1.
                for (i in 0 until it.data.parts!!.size) {
                    if (it.data.parts!![i].audioUrl != null) {
                        posAudio = i
                        urlAudio = it.data.parts!![i].audioUrl
                    }
                }
                trackScreen("atest-id-${it.data._id}", "JLPTMainTestFragment")
            }
        })
    }

    /**
     * Page count and titles read meta.parts, which must not be null; getItem reuses a cached page
     * and creates one only when its slot is null.
     */
    private inner class JLPTPartVPAdapter(fm: FragmentManager, internal var meta: Meta) :
        FragmentStatePagerAdapter(fm) {
        override fun getPageTitle(position: Int): String? {
            return meta.parts!![position].jp_name
        }

        override fun getCount(): Int {
            return meta.parts!!.size
        }

        override fun getItem(position: Int): Fragment {
            // Position 0, and any position other than 1 or 2, maps to part1.
            return when (position) {
                1 -> {
                    if (part2 == null)
                        part2 =
                            PagePartTestFragment.newInstance(position, isContinue, posAudio, urlAudio)
                    part2!!
                }
                2 -> {
                    if (part3 == null)
                        part3 =
                            PagePartTestFragment.newInstance(position, isContinue, posAudio, urlAudio)
                    part3!!
                }
                else -> {
                    if (part1 == null)
                        part1 =
                            PagePartTestFragment.newInstance(position, isContinue, posAudio, urlAudio)
                    part1!!
                }
            }
        }

        /**
         * The base class can return a page it already holds, for example after a state restore,
         * without calling getItem. The result is therefore written back into the cache, and an
         * item that is not a PagePartTestFragment stores null.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = super.instantiateItem(container, position)
            val page = item as? PagePartTestFragment
            when (position) {
                1 -> part2 = page
                2 -> part3 = page
                else -> part1 = page
            }
            return item
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {

    }

    /**
     * Only the selected part gets onResume and the other two get onPause; parts not yet created
     * are skipped by the safe calls.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                part1?.onResume()
                part2?.onPause()
                part3?.onPause()
            }
            1 -> {
                part1?.onPause()
                part2?.onResume()
                part3?.onPause()
            }
            2 -> {
                part1?.onPause()
                part2?.onPause()
                part3?.onResume()
            }
        }
    }

    /**
     * Returns nothing itself: each existing part does the work, and parts that are still null are
     * skipped.
     */
    fun getScores() {
        part1?.getScoreOfPart()
        part2?.getScoreOfPart()
        part3?.getScoreOfPart()
    }

    /**
     * Same fan-out as getScores, asking each part for its current test state.
     */
    fun getCurrentState(){
        part1?.getCurrentTestState()
        part2?.getCurrentTestState()
        part3?.getCurrentTestState()
    }

    /**
     * Same fan-out again, for each part's answers.
     */
    fun getAnswer(){
        part1?.getAnswer()
        part2?.getAnswer()
        part3?.getAnswer()
    }

}
