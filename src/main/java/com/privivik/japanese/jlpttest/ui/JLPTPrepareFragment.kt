/*
 * Shows a pre-test screen with a test name, pass score and time limit taken from fragment
 * arguments, and passes the start button tap to the host. newInstance packs the four values into a
 * Bundle, and onViewCreated reads them back with defaults, fills the views and relabels the button
 * when resuming. The host gets the tap only if it implements PrepareCallback, which is captured in
 * onAttach.
 */
package com.privivik.japanese.jlpttest.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.privivik.japanese.R
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.jlpttest.listener.PrepareCallback

class JLPTPrepareFragment : BaseFragment() {

    private var prepareCallback: PrepareCallback? = null
    private var isContinue = false
    private var time = 0L
    private var name = ""
    private var score = 0

    companion object {
        @JvmStatic
        fun newInstance(isContinue: Boolean, time:Long, name:String, score: Int) =
            JLPTPrepareFragment()
                .apply {
                    arguments = Bundle().apply {
                        putBoolean("isContinue", isContinue)
                        putLong("time", time)
                        putString("name", name)
                        putInt("score", score)
                    }
                }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement PrepareCallback, prepareCallback stays null and tapping
        // start does nothing.
        if (context is PrepareCallback) {
            prepareCallback = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_jlpt_prepare, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments, the fields keep their initial values: not continuing, zero time, an
        // empty name and zero score.
        arguments?.let {
            isContinue = it.getBoolean("isContinue", false)
            time = it.getLong("time", 0L)
            name = it.getString("name", "Test")
            score = it.getInt("score", 0)
        }
        requireView().findViewById<TextView>(R.id.tvName).text = name
        requireView().findViewById<TextView>(R.id.tvPoint).text =
            String.format(getString(R.string.pass_score), score)
        // time is in milliseconds; shown in minutes
        val min = (time / 60000).toInt()
        // Integer division truncates, so 90000 ms shows as 1 minute and anything under 60000 ms
        // shows as 0.
        requireView().findViewById<TextView>(R.id.tvTime).text = String.format(getString(R.string.time_test),min)
        if(isContinue) {
            requireView().findViewById<AppCompatButton>(R.id.btnStart).text = getString(R.string.continue_test)
        }
        requireView().findViewById<AppCompatButton>(R.id.btnStart).setOnClickListener {
            // Passing isContinue lets the host tell resuming a test apart from starting a new one.
            prepareCallback?.onStart(isContinue)
        }
    }

}
