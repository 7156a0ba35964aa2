/*
 * Shows a JLPT study screen with three tabs (words, kanji, grammar), a level spinner, a page strip
 * with next and previous buttons, and actions for tests, flashcards, practice and PDF export. Data
 * lives in the activity-scoped JLPTViewModel: loadPages publishes the page count through mPage,
 * whose observer builds or updates the PageAdapter and then calls loadData for the visible tab. A
 * stack of tab indices stops the same tab's page from being requested twice; changePage and a
 * level change clear entries so the next load goes through. The level, each tab's current page and
 * the selected tab are restored from preferences in initView and written back in onStop.
 */
package com.privivik.japanese.fragment.jlpt

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.privivik.japanese.R
import com.privivik.japanese.activity.flashcard.FlashCardActivity
import com.privivik.japanese.activity.practice.PracticeActivity
import com.privivik.japanese.adapter.JLPTVPAdapter
import com.privivik.japanese.adapter.PageAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.fragment.UpgradeBSDFragment
import com.privivik.japanese.jlpttest.ui.ListJLPTTestActivity
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.BooleanCallback
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.listener.PickWordCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.utils.AlertHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.toastMessage
import kotlinx.android.synthetic.main.fragment_jlpt.*
import java.io.File
import java.util.Stack

class JLPTFragment : BaseFragment(), View.OnClickListener, TabLayout.OnTabSelectedListener,
    PickWordCallback, BooleanCallback, AdapterView.OnItemSelectedListener {

    /**
     * Pager adapter for the three tabs; tab index 0 is words, 1 kanji and 2 grammar, the order
     * that every when branch in this class assumes.
     */
    private lateinit var adapter: JLPTVPAdapter

    /**
     * Shared with the host activity through activityViewModels, so the level and page numbers
     * outlive this fragment's view.
     */
    private val viewModel: JLPTViewModel by activityViewModels()
    /**
     * Null until the first positive page count arrives in setupFooter; onResume and the paging
     * buttons use null to mean the footer has not been built yet.
     */
    private var pageAdapter: PageAdapter? = null

    /**
     * Holds the tab indices whose current page has already been requested from the view model;
     * loadData skips any index found here, so each index appears at most once.
     */
    private val stack = Stack<Int>()

    /**
     * Both values are kept from the last onItemClick so that startPickWordActivity can still run
     * after a rewarded video finishes, when onSettingsChange calls it with no arguments.
     */
    private var typePickWord: String? = null
    private var typeWord: String? = null
    /**
     * Handed to each PageAdapter; the page number it receives is used as is, so it is expected to
     * be one-based, like the values stored in the view model.
     */
    private val pageCallback = object :
        IntegerCallback {
        override fun execute(page: Int) {
            changePage(page)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jlpt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Asks for the page count again only when no PageAdapter exists yet, and rebuilds the spinner
     * only when it has no adapter.
     */
    override fun onResume() {
        super.onResume()
        if (pageAdapter == null) {
            viewModel.loadPages(requireContext(), viewPager.currentItem)
        }
        if (sp.adapter == null) {
            setSpinner()
        }
    }


    /**
     * Listeners are attached after the saved tab is restored, so setting currentItem here does not
     * reach onTabSelected or trigger an extra loadPages.
     */
    private fun initView() {
        fab.setOnClickListener(this)
        // On versions below KitKat the export button is hidden and gets no click listener, so no
        // PDF export can start there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            btnDownload.setOnClickListener(this)
        } else {
            btnDownload.visibility = View.INVISIBLE
        }
        tabLayout.setupWithViewPager(viewPager)
        adapter = JLPTVPAdapter(requireContext(), childFragmentManager)
        viewPager.adapter = adapter

        viewModel.currentPageWord = preferencesHelper.getWordJLPTPage()
        viewModel.currentPageKanji = preferencesHelper.getKanjiJLPTPage()
        viewModel.currentPageGrammar = preferencesHelper.getGrammarJLPTPage()

        val currentJLPTPager = preferencesHelper.getCurrentJLPTPager()
        viewPager.currentItem = currentJLPTPager

        viewModel.level = preferencesHelper.getJlptLevel()

        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(this)
        setSpinner()
        setupFooter()
        // next() and previous() return a zero-based position: it is scrolled to directly and
        // passed to changePage plus one as the page number. For example, a returned 4 scrolls to
        // item 4 and loads page 5.
        btn_next.setOnClickListener {
            if (pageAdapter != null) {
                val pageItem = pageAdapter!!.next()
                changePage(pageItem + 1)
                pageRv.scrollToPosition(pageItem)
            }
        }
        btn_previous.setOnClickListener {
            if (pageAdapter != null) {
                val pageItem = pageAdapter!!.previous()
                changePage(pageItem + 1)
                pageRv.scrollToPosition(pageItem)
            }
        }
        // A swipe reported as true moves to the next page and one reported as false to the
        // previous page, just as the two footer buttons do.
        viewPager.setSwipeToRightListener(object : BooleanCallback {
            override fun execute(isShow: Boolean) {
                if (isShow) {
                    if (pageAdapter != null) {
                        val pageItem = pageAdapter!!.next()
                        changePage(pageItem + 1)
                        pageRv.scrollToPosition(pageItem)
                    }
                } else {
                    if (pageAdapter != null) {
                        val pageItem = pageAdapter!!.previous()
                        changePage(pageItem + 1)
                        pageRv.scrollToPosition(pageItem)
                    }

                }
            }
        })
        // The viewer opens only while btnDownload is disabled, which onClick sets just before
        // asking for an export, so a path delivered while the button is enabled only enables it
        // again. A null or empty path during an export shows an error toast instead.
        viewModel.pathPDF.observe(viewLifecycleOwner, Observer {
            if (!btnDownload.isEnabled) {
                if (!it.isNullOrEmpty()) {
                    val file = File(it)
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The authority built here has to match the one declared for the FileProvider,
                    // or getUriForFile throws.
                    val uri: Uri = FileProvider.getUriForFile(
                        context!!,
                        context!!.packageName + ".fileprovider",
                        file
                    )
                    intent.setDataAndType(uri, "application/pdf")
                    // Assigning flags replaces any earlier ones, so the read and write grants have
                    // to be added after it.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    val chooser = Intent.createChooser(intent, "Open With: ")
                    startActivity(chooser)
                } else {
                    toastMessage(context, R.string.something_went_wrong)
                }
            }
            btnDownload.isEnabled = true
        })
    }

    /**
     * Shows the test FAB for true and hides it for false.
     */
    override fun execute(isShow: Boolean) {
        if (isShow) {
            fab.show()
        } else {
            fab.hide()
        }
    }

    /**
     * Spinner position 0 maps to N5 and position 4 to N1, so position 2 gives "N3"; setSpinner
     * uses the inverse mapping. Events that arrive before the fragment is resumed are ignored, and
     * choosing the level already set does nothing.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val selectedItem = "N${5 - position}"
            if (viewModel.level != selectedItem) {
                // A new level makes every loaded tab stale, so the stack is cleared and all three
                // tabs go back to page 1 before the count is loaded again.
                stack.clear()
                viewModel.level = selectedItem
                viewModel.currentPageWord = 1
                viewModel.currentPageKanji = 1
                viewModel.currentPageGrammar = 1
                viewModel.loadPages(
                    context!!,
                    viewPager.currentItem
                )
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    private fun setupFooter() {
        // A count of zero or less changes nothing, so a footer that is already visible stays
        // visible.
        viewModel.mPage.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it > 0) {
                    pageRv.visibility = View.VISIBLE
                    btn_next.visibility = View.VISIBLE
                    btn_previous.visibility = View.VISIBLE

                    // The first count creates the adapter with the visible tab's current page, and
                    // the scroll target is that page minus one: a stored kanji page of 3 gives
                    // position 2. Later counts only update the existing adapter.
                    if (pageAdapter == null) {

                        var pageItem = 0
                        pageRv.setHasFixedSize(true)
                        when (viewPager.currentItem) {
                            0 -> {
                                pageAdapter = PageAdapter(requireContext(), it, viewModel.currentPageWord, pageCallback)
                                pageItem = viewModel.currentPageWord - 1
                            }

                            1 -> {
                                pageAdapter = PageAdapter(
                                    requireContext(),
                                    it,
                                    viewModel.currentPageKanji,
                                    pageCallback
                                )
                                pageItem = viewModel.currentPageKanji -1
                            }

                            2 -> {
                                pageAdapter = PageAdapter(
                                    requireContext(),
                                    it,
                                    viewModel.currentPageGrammar,
                                    pageCallback
                                )
                                pageItem = viewModel.currentPageGrammar -1
                            }
                        }
                        pageRv.adapter = pageAdapter
                        pageRv.scrollToPosition(pageItem)
                    } else {
                        when (viewPager.currentItem) {
                            0 -> {
                                pageAdapter!!.setPageNumber(it, viewModel.currentPageWord -1)
                                pageRv.scrollToPosition(viewModel.currentPageWord - 1)
                            }
                            1 -> {
                                pageAdapter!!.setPageNumber(it, viewModel.currentPageKanji -1)
                                pageRv.scrollToPosition(viewModel.currentPageKanji - 1)
                            }
                            2 -> {
                                pageAdapter!!.setPageNumber(it, viewModel.currentPageGrammar -1)
                                pageRv.scrollToPosition(viewModel.currentPageGrammar - 1)
                            }
                        }
                        if (pageRv.adapter == null) {
                            pageRv.adapter = pageAdapter
                        }
                    }
                    // Runs after each positive count; if the visible tab is already in the stack
                    // no new request is made.
                    loadData(viewPager.currentItem)
                }
            }
        })
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            // Switching tabs loads that tab's page count; the mPage observer then moves the footer
            // to the tab's stored page and loads its data.
            viewModel.loadPages(requireContext(), it.position)
        }
        // If the host implements AdsEventCallback, each tab selection also asks it for a
        // full-screen ad.
        if (context is AdsEventCallback) {
            (context as AdsEventCallback).onShowFullAds()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    /**
     * Removes the visible tab from the stack first so loadData does not skip it, then stores the
     * new one-based page for that tab and loads it. A current item outside 0 to 2 changes nothing.
     */
    private fun changePage(page: Int) {
        when (viewPager.currentItem) {
            0 -> {
                if (stack.contains(0)) {
                    stack.remove(0)
                }
                viewModel.currentPageWord = page
                loadData(0)
            }
            1 -> {
                if (stack.contains(1)) {
                    stack.remove(1)
                }
                viewModel.currentPageKanji = page
                loadData(1)
            }
            2 -> {
                if (stack.contains(2)) {
                    stack.remove(2)
                }
                viewModel.currentPageGrammar = page
                loadData(2)
            }
        }

    }

    /**
     * Marks the tab as loaded only after its request is made, so later calls with the same index
     * do nothing until changePage or a level change removes it. Only the word load gets a context.
     */
    private fun loadData(position: Int) {
        if (!stack.contains(position)) {
            when (position) {
                0 -> viewModel.loadJLPTWord(requireContext(), viewModel.currentPageWord)
                1 -> viewModel.loadJLPTKanji(viewModel.currentPageKanji)
                2 -> viewModel.loadJLPTGrammar(viewModel.currentPageGrammar)
            }
            stack.push(position)
        }

    }

    /**
     * Does nothing unless both types were set by onItemClick. The page sent is the one for the
     * visible tab, and any index other than 0 or 1 uses the grammar page.
     */
    private fun startPickWordActivity() {
        if (typeWord != null && typePickWord != null){
            val page = when (viewPager.currentItem) {
                0 -> viewModel.currentPageWord
                1 -> viewModel.currentPageKanji
                else -> viewModel.currentPageGrammar
            }
            val intent = Intent(context, PracticeActivity::class.java)
            intent.putExtra("typeWord", typeWord)
            intent.putExtra("typePickWord", typePickWord)
            intent.putExtra("level", viewModel.level)
            intent.putExtra("page", page)
            startActivity(intent)
        }
    }

    /**
     * The item view gets 18sp text and the dropdown rows are centered; both casts assume
     * item_spinner's root view is a TextView.
     */
    private fun setSpinner() {
        val levels = resources.getStringArray(R.array.spinner_level)
        val adapterSP = object :
            ArrayAdapter<String>(requireContext(), R.layout.item_spinner, levels) {
            override fun getView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.textSize = 18f
                return view
            }

            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.gravity = Gravity.CENTER
                return view
            }
        }
        sp.adapter = adapterSP
        // A level outside N1 to N5 leaves the spinner at its default position, and the listener is
        // attached only after the selection is set.
        when (viewModel.level) {
            "N1" -> sp.setSelection(4)
            "N2" -> sp.setSelection(3)
            "N3" -> sp.setSelection(2)
            "N4" -> sp.setSelection(1)
            "N5" -> sp.setSelection(0)
        }
        sp.onItemSelectedListener = this
    }

    /**
     * A rewarded-video event continues the practice request that showDialogPremiumOnly
     * interrupted, using the types saved in onItemClick.
     */
    override fun onSettingsChange(onEvent: EventSettingHelper) {
        super.onSettingsChange(onEvent)
        if (onEvent.getState() === EventSettingHelper.StateChange.REWARDED_VIDEO) {
            startPickWordActivity()
        }
    }

    /**
     * The FAB opens the list of JLPT tests and, if the host implements AdsEventCallback, asks it
     * for a full-screen ad.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.fab) {
            startActivity(Intent(requireContext(), ListJLPTTestActivity::class.java))
            if (context is AdsEventCallback) {
                (context as AdsEventCallback).onShowFullAds()
            }
        } else if (v.id == R.id.btnDownload) {
            // Export starts only when the visible tab's list has been loaded; otherwise the click
            // is ignored and the button stays enabled.
            val hasData = when (viewPager.currentItem) {
                0 -> viewModel.mWords.value != null
                1 -> viewModel.mKanjis.value != null
                2 -> viewModel.mGrammars.value != null
                else -> false
            }
            if (!hasData) return
            // Disabling the button here is what lets the pathPDF observer know that a path belongs
            // to this request; the observer enables it again.
            btnDownload.isEnabled = false
            when (viewPager.currentItem) {
                0 -> {
                    if (viewModel.mWords.value != null) {
                        // Each title joins the section name, the level and the localized page
                        // label with a fixed suffix. Only the word export also passes the user's
                        // reading-display preference.
                        viewModel.downloadWORD(
                            getString(R.string.title_vocabulary) + " - " + viewModel.level + " - " + getString(
                                R.string.page_,
                                viewModel.currentPageWord
                            ) + " (Privivik)", preferencesHelper.getHienThiHanViet()
                        )
                    }
                }
                1 -> {
                    if (viewModel.mKanjis.value != null) {
                        viewModel.downloadKANJI(
                            getString(R.string.title_kanji) + " - " + viewModel.level + " - " + getString(
                                R.string.page_,
                                viewModel.currentPageKanji
                            ) + " (Privivik)"
                        )
                    }
                }
                2 -> {
                    if (viewModel.mGrammars.value != null) {
                        viewModel.downloadGRAMMAR(
                            getString(R.string.title_grammar) + " - " + viewModel.level + " - " + getString(
                                R.string.page_,
                                viewModel.currentPageGrammar
                            ) + " (Privivik)"
                        )
                    }
                }
            }
            // The toast and tracking event run once the data check passes, before any PDF path
            // comes back.
            toastMessage(context, R.string.please_wait_a_moment)
            trackEvent("click", "JLPT", "download pdf")
        }
    }

    /**
     * Flashcards open for every user; other practice types need one of the two premium states, and
     * without either a dialog offers a rewarded video or an upgrade.
     */
    override fun onItemClick(typeWord: String, typePickWord: String, position: Int) {
        this.typeWord = typeWord
        this.typePickWord = typePickWord
        if (typeWord == "flashcard") {
            this.onClickFlashcard()
        } else if (preferencesHelper.isPremium() || preferencesHelper.isPremiumDay()) {
            startPickWordActivity()
        } else {
            showDialogPremiumOnly()
        }

    }

    /**
     * Sends the level, the visible tab's page, a PRACTICE_TYPE ordinal and a title in one bundle
     * under "JLPT". For a current item outside 0 to 2, only the level is put in the bundle.
     */
    private fun onClickFlashcard() {
        val intent = Intent(requireContext(), FlashCardActivity::class.java)
        val bundle = Bundle()
        bundle.putString("LEVEL", viewModel.level)
        when (viewPager.currentItem) {
            0 -> {
                bundle.putInt("PAGE", viewModel.currentPageWord)
                bundle.putInt("TYPE", PRACTICE_TYPE.JLPT_WORD.ordinal)
                bundle.putString("TITLE", getString(R.string.title_vocabulary))
            }
            1 -> {
                bundle.putInt("PAGE", viewModel.currentPageKanji)
                bundle.putInt("TYPE", PRACTICE_TYPE.KANJI.ordinal)
                bundle.putString("TITLE", getString(R.string.title_kanji))
            }
            2 -> {
                bundle.putInt("PAGE", viewModel.currentPageGrammar)
                bundle.putInt("TYPE", PRACTICE_TYPE.GRAMMAR.ordinal)
                bundle.putString("TITLE", getString(R.string.title_grammar))
            }
        }
        intent.putExtra("JLPT", bundle)
        startActivity(intent)
    }

    /**
     * The first callback asks the host for a rewarded video, whose completion comes back through
     * onSettingsChange; the second opens the upgrade bottom sheet.
     */
    private fun showDialogPremiumOnly() {
        AlertHelper.showCustomDialog(
            requireContext(),
            getString(R.string.notification_),
            getString(R.string.premium_only),
            getString(R.string.xem_qc_de_dung_thu),
            getString(R.string.title_upgrade),
            getString(R.string.no),
            object :
                VoidCallback {
                override fun execute() {
                    if (context is AdsEventCallback) {
                        (context as AdsEventCallback).onShowRewardedVideo()
                    }
                }
            },
            object :
                VoidCallback {
                override fun execute() {
                    val upgradeBSDFragment = UpgradeBSDFragment()
                    upgradeBSDFragment.show(childFragmentManager, upgradeBSDFragment.tag)
                }
            },
            null
        )
    }


    /**
     * Writes back the same five values that initView reads, so pages, tab and level are restored
     * the next time the view is created.
     */
    override fun onStop() {
        preferencesHelper.setWordJLPTPage(viewModel.currentPageWord)
        preferencesHelper.setKanjiJLPTPage(viewModel.currentPageKanji)
        preferencesHelper.setGrammarJLPTPage(viewModel.currentPageGrammar)
        preferencesHelper.setCurrentJLPTPager(viewPager.currentItem)
        preferencesHelper.setJlptLevel(viewModel.level)
        super.onStop()
    }
}
