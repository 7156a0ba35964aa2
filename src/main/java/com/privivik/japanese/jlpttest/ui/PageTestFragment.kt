/*
 * Shows one JLPT level's list of tests in a RecyclerView, loaded over the network with an Rx call
 * and refreshed by swipe, with a message text taking the list's place on empty or failed results.
 * The level comes from the "JLPT_LEVEL" argument written by newInstance and is sent as "n" plus
 * the number, so level 3 requests "n3". Rows are handed to a HandlerThreadJLPTTest whose callback
 * fills in the score, the pass image and the continue label, and records tests with saved progress
 * in mapSaveState. The click listener reads that map to add resume extras and set the shared
 * stateSave, which onDestroy clears.
 */
package com.privivik.japanese.jlpttest.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.privivik.japanese.R
import com.privivik.japanese.adapter.JLPTTestLevelAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.jlpttest.model.DataTest
import com.privivik.japanese.jlpttest.model.TestsJSONObject
import com.privivik.japanese.jlpttest.utils.GetJLPTTestHelper
import com.privivik.japanese.listener.IntegerCallback
import com.privivik.japanese.utils.handlerthread.HandlerThreadJLPTTest
import com.privivik.japanese.utils.isNetWork

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class PageTestFragment : BaseFragment() {
    /**
     * Keyed by test id and changed only by the row callback in setupHandlerThread, so a test is
     * treated as resumable only after its row has been processed.
     */
    private val mapSaveState = HashMap<String, DataTest>()
    private var level = 0
    private var adapterTest: JLPTTestLevelAdapter? = null
    private var mHandlerThreadJLPTTest: HandlerThreadJLPTTest<JLPTTestLevelAdapter.ViewHolder>? = null
    private val mDisposable = CompositeDisposable()
    /**
     * Lazy, so one listener instance is created and the same one is passed to the adapter.
     */
    private val itemClickListener: IntegerCallback by lazy {
        object : IntegerCallback {
            override fun execute(position: Int) {
                if (adapterTest == null) return
                // A position outside the current items is not opened as a test: the "require"
                // event is tracked with the level tag and a toast is shown instead.
                if (position < 0 || position >= adapterTest!!.items.size) {
                    trackEvent("require", "jlpttest", "n$level")
                    Toast.makeText(context, requireContext().getString(R.string.message_request_more_test_success), Toast.LENGTH_SHORT).show()
                    return
                }
                val mIntent = Intent(context, JLPTTestActivity::class.java)
                mIntent.putExtra("Title", (adapterTest!!.items[position] as DataTest).level)
                mIntent.putExtra("IdTest", (adapterTest!!.items[position] as DataTest).id)
                // The saved progress itself goes into the companion stateSave rather than the
                // intent; only the flag and the time travel as extras.
                if (mapSaveState.containsKey((adapterTest!!.items[position] as DataTest).id)) {
                    stateSave = mapSaveState[(adapterTest!!.items[position] as DataTest).id]!!.save_state
                    mIntent.putExtra("isSaveState", true)
                    mIntent.putExtra("Time", mapSaveState[(adapterTest!!.items[position] as DataTest).id]!!.time)
                }
                startActivity(mIntent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the argument, level stays 0 and the request tag becomes "n0".
        if (arguments != null && arguments!!.containsKey("JLPT_LEVEL")) {
            level = arguments!!.getInt("JLPT_LEVEL")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_jlpt_test_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { loadListTest() }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setColorSchemeResources(R.color.holo_blue, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light)
    }

    override fun onResume() {
        super.onResume()
        // The first resume loads the list; later resumes reuse the kept adapter and redraw every
        // row.
        if (adapterTest == null) {
            loadListTest()
        } else {
            val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
            // A recreated view brings a new RecyclerView with no adapter, so the kept adapter is
            // attached again.
            if (recyclerView.adapter !== adapterTest) recyclerView.adapter = adapterTest
            adapterTest?.notifyDataSetChanged()
        }
    }

    private fun loadListTest() {
        // Without a connection nothing is requested, and the message replaces the list and stops
        // the refresh spinner.
        if (!isNetWork(context)) {
            showMessage(getString(R.string.error_no_internet_connect_continue))
            return
        }
        // The request runs on the io scheduler and both callbacks run on the main thread, so they
        // can touch views; the subscription is kept in mDisposable so onDestroy can drop it.
        mDisposable.add(GetJLPTTestHelper.api.getListTestByLevel("n$level").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ testsJSONObject ->
            if (view == null) return@subscribe
            // The preceding view check covers a response that arrives after the view is gone. The
            // handler thread is created on the first load, and later loads only clear its queue.
            setupHandlerThread()
            if (testsJSONObject.data.isNullOrEmpty()) {
                showMessage(getString(R.string.message_empty_pull_douwn_refresh))
            } else {
                // The adapter is built once and afterwards only given new items, so it keeps the
                // same handler thread and listener.
                if (adapterTest == null) {
                    adapterTest = JLPTTestLevelAdapter(testsJSONObject.data!!, mHandlerThreadJLPTTest!!, itemClickListener)
                    requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapterTest
                } else {
                    adapterTest!!.setItems(testsJSONObject.data!!)
                    adapterTest!!.notifyDataSetChanged()
                }
                hideMessage()
            }
        }) { throwable: Throwable ->
            if (view == null) return@subscribe
            // With a connection the error's own message is shown, or a generic string when it has
            // none; without one, the no-connection text is shown.
            if (isNetWork(context)) {
                showMessage(throwable.message
                        ?: getString(R.string.something_went_wrong))
            } else {
                showMessage(getString(R.string.error_no_internet_connect_continue))
            }
        })
    }

    /**
     * Shows the list and hides the spinner, progress bar and message; the opposite of showMessage.
     */
    private fun hideMessage() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.text_message).visibility = View.GONE
    }

    private fun showMessage(message: String) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.text_message).text = message
        requireView().findViewById<TextView>(R.id.text_message).visibility = View.VISIBLE
    }

    /**
     * Called on every successful load, before the adapter is created or updated.
     */
    private fun setupHandlerThread() {
        if (mHandlerThreadJLPTTest == null) {
            mHandlerThreadJLPTTest = HandlerThreadJLPTTest(Handler(), requireContext())
            mHandlerThreadJLPTTest!!.setThumbnailListener(object : HandlerThreadJLPTTest.ThumbnailListener<JLPTTestLevelAdapter.ViewHolder> {
                override fun onThumbnailed(target: JLPTTestLevelAdapter.ViewHolder, dataTest: DataTest) {
                    try {
                        // A point of -1 means no score is recorded, so the score text and pass
                        // image are hidden.
                        if (dataTest.point != -1) {
                            val str = String.format(getString(R.string.last_score), dataTest.point)
                            val wordtoSpan: Spannable = SpannableString(str)
                            // Colour only the part after the colon, or the whole text if there is none
                            val index = if (str.contains(":")) str.indexOf(":") + 1 else 0
                            // If the formatted text were "Score: 80", the colon sits at 5, index
                            // is 6, and only " 80" turns red.
                            wordtoSpan.setSpan(ForegroundColorSpan(Color.RED), index, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            target.textPoint!!.setText(wordtoSpan, TextView.BufferType.SPANNABLE)
                            target.textPoint!!.visibility = View.VISIBLE
                            // An isPassed of -1 selects the fail image; any other value selects
                            // the pass image.
                            if (dataTest.isPassed != -1) {
                                target.imagePassed!!.setImageResource(R.drawable.img_dat)
                            } else {
                                target.imagePassed!!.setImageResource(R.drawable.img_test_fail)
                            }
                            target.imagePassed!!.visibility = View.VISIBLE
                        } else {
                            target.textPoint!!.visibility = View.GONE
                            target.imagePassed!!.visibility = View.GONE
                        }
                        // A non-empty save_state marks the test as resumable; a null or empty one
                        // removes the id, so the map follows the latest data for each row.
                        if (dataTest.save_state != null && dataTest.save_state!!.length > 0) {
                            target.textContinue!!.visibility = View.VISIBLE
                            mapSaveState[dataTest.id!!] = dataTest
                        } else {
                            mapSaveState.remove(dataTest.id)
                            target.textContinue!!.visibility = View.GONE
                        }
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            })
            // Started only after the listener is set.
            mHandlerThreadJLPTTest!!.start()
        } else {
            // Pending row requests from the previous list are dropped before the new items are
            // bound.
            mHandlerThreadJLPTTest!!.clearQueue()
        }
    }

    override fun onDestroy() {
        // The queue is cleared before the thread quits, and stateSave is cleared so a later
        // instance does not see this page's progress.
        if (mHandlerThreadJLPTTest != null) {
            mHandlerThreadJLPTTest!!.clearQueue()
            mHandlerThreadJLPTTest!!.quit()
        }
        stateSave = null
        mDisposable.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Shared by all instances; set by a click on a resumable test just before the activity
         * starts.
         */
        var stateSave: String? = null
        fun newInstance(level: Int): PageTestFragment {
            val args = Bundle()
            args.putInt("JLPT_LEVEL", level)
            val fragment = PageTestFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
