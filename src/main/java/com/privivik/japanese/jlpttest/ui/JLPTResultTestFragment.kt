/*
 * Fills in the result screen for a finished test and saves the outcome. When the activity-shared
 * view model's test content arrives with status SUCCESS and a meta, it sets the date lines, level,
 * user name and per-part scores, then stores the score and pass flag in the word database on a
 * background thread. The test id and pass flag come from the arguments written by newInstance, and
 * the per-part scores come from the view model's mapScore. setupTvScore must run before the save
 * task starts, because the task reads the total that setupTvScore stores.
 */
package com.privivik.japanese.jlpttest.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.privivik.japanese.R
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.jlpttest.model.Meta
import com.privivik.japanese.jlpttest.model.TestObj
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.removeAccent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class JLPTResultTestFragment : BaseFragment() {

    companion object {

        /**
         * Puts the two values under the keys "id" and "isPassed"; onCreate reads them back with
         * the same keys, defaulting to "" and false.
         */
        fun newInstance(isPassed: Boolean, id: String): JLPTResultTestFragment {
            val fragment = JLPTResultTestFragment()
            val bundle = Bundle()
            bundle.putString("id", id)
            bundle.putBoolean("isPassed", isPassed)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val viewModel: JLPTTestViewModel by activityViewModels()

    private var tvDateJp: TextView? = null
    private var tvDateEn: TextView? = null
    private var tvScoreW: TextView? = null
    private var tvScoreL: TextView? = null
    private var tvScoreR: TextView? = null
    private var tvTitleScoreR: TextView? = null
    private var tvScoreTotal: TextView? = null
    private var tvPassed: TextView? = null
    private var tvLv: TextView? = null
    private var tvName: TextView? = null
    private var tvKosei: TextView? = null
    private var sharedPreferences: SharedPreferences? = null
    private var rlCertificate: RelativeLayout? = null
    /**
     * Sum of the per-part scores, written by setupTvScore and read by the background save task.
     */
    private var total = 0
    private var id: String = ""
    private var isPassed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            id = it.getString("id", "")
            isPassed = it.getBoolean("isPassed", false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_jlpt_result_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rlCertificate = view.findViewById(R.id.layout_certificate)
        // Each SUCCESS emission that carries a meta fills the views again and starts another save,
        // so repeated emissions write the same result more than once.
        viewModel.contentTest.observe(viewLifecycleOwner, Observer { dataResource ->
            if (dataResource.status == DataResource.Status.SUCCESS) {
                if (dataResource.data?.meta != null) {
                    setupTvTop(view, dataResource.data!!.meta!!)
                    setupTvScore(view, dataResource.data!!.meta!!)
                    // Started only after setupTvScore, so the task sees the freshly computed
                    // total; the thread pool executor keeps the database write off the main
                    // thread.
                    savePointAndPassed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        })
        // The link text is set up at once and does not wait for the test content.
        setupTvKosei(view)
    }

    @SuppressLint("SetTextI18n")
    private fun setupTvTop(view: View, meta: Meta) {
        // The preferences are first assigned here, so setUserName only persists a name after this
        // method has run.
        sharedPreferences =
            requireContext().getSharedPreferences("JLPT_TEST", Context.MODE_PRIVATE)
        tvDateJp = view.findViewById(R.id.tv4)
        tvDateEn = view.findViewById(R.id.tv5)
        tvLv = view.findViewById(R.id.tvLevel)
        tvName = view.findViewById(R.id.tvUserName)
        val calendar: Calendar = Calendar.getInstance()
        // Both date lines format the same Calendar instant: this one uses a pattern from resources
        // and the default locale, and the second one uses Locale.ENGLISH.
        val dft = SimpleDateFormat(getString(R.string.result_tv4), Locale.getDefault())
        var tv4 = dft.format(calendar.time)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); each case appends a space and three
        // characters in parentheses, and only the first character differs between days.
        when (calendar[Calendar.DAY_OF_WEEK]) {
            1 -> tv4 = tv4 + " (" + 0x65e5.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            2 -> tv4 =
                tv4 + " (" + 0x6708.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            3 -> tv4 =
                tv4 + " (" + 0x706b.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            4 -> tv4 =
                tv4 + " (" + 0x6c34.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            5 -> tv4 =
                tv4 + " (" + 0x6728.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            6 -> tv4 =
                tv4 + " (" + 0x91d1.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
            7 -> tv4 =
                tv4 + " (" + 0x571f.toChar() + "" + 0x66dc.toChar() + "" + 0x65e5.toChar() + ")"
        }
        tvDateJp!!.text = tv4
        val dfEn = SimpleDateFormat(getString(R.string.result_tv5), Locale.ENGLISH)
        val tv5 = dfEn.format(calendar.time)
        tvDateEn!!.text = "Test Date $tv5"
        tvLv!!.text = meta.level!!.toUpperCase()
        val userName =
            sharedPreferences?.getString("USER_NAME", "")
        // userName is null only when the preferences are missing; in that case neither the dialog
        // nor the name is shown.
        if (userName != null) {
            // An empty stored name means none has been saved, so the user is asked for one;
            // otherwise the stored name is shown without saving it again.
            if (userName.isEmpty()) {
                editUserName()
            } else {
                setUserName(userName, false)
            }
        }
    }

    private fun editUserName() {
        val input = EditText(context)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.apply {
            layoutParams = lp
            setSingleLine()
        }
        // No negative button is set, so the name is only applied when OK is pressed.
        AlertDialog.Builder(requireContext())
            .setView(input)
            .setTitle(getString(R.string.title_edit_user_name))
            .setPositiveButton(android.R.string.ok) { dialogInterface, i ->
                setUserName(
                    if (input.text.toString().isNotEmpty()) {
                        // Typed names lose their accents and are upper-cased. Empty input is
                        // replaced by the default name and still saved with isSet true, so the
                        // dialog does not come back on the next result screen.
                        input.text.toString().removeAccent().toUpperCase(Locale.getDefault())
                    } else {
                        "EXAMPLE APP"
                    }, true
                )
            }
            .show()
    }

    /**
     * Requires tvName to be found first, which setupTvTop does, or the !! throws. A null or empty
     * name shows the default text and is never saved; isSet controls whether a non-empty name is
     * written to preferences.
     */
    fun setUserName(name: String?, isSet: Boolean) {
        if(name?.isNotEmpty() == true) {
            tvName!!.text = name
            if(isSet) {
                sharedPreferences?.edit()?.putString("USER_NAME", name)?.apply()
            }
        } else {
            tvName!!.text = "EXAMPLE APP"
        }

    }

    /**
     * Needs rlCertificate from onViewCreated and a laid-out view. The bitmap is created from the
     * drawing cache while it is enabled, and the cache is switched off again afterwards.
     */
    fun getBitmapLayout(): Bitmap {
        rlCertificate!!.isDrawingCacheEnabled = true
        val bitmap = Bitmap.createBitmap(rlCertificate!!.drawingCache)
        rlCertificate!!.isDrawingCacheEnabled = false
        return bitmap
    }

    @SuppressLint("SetTextI18n")
    private fun setupTvScore(view: View, meta: Meta) {
        tvScoreW = view.findViewById(R.id.tvScoreW)
        tvScoreL = view.findViewById(R.id.tvScoreL)
        tvScoreR = view.findViewById(R.id.tvScoreR)
        tvTitleScoreR = view.findViewById(R.id.tvTitleScoreR)
        tvScoreTotal = view.findViewById(R.id.tvScoreTotal)
        tvPassed = view.findViewById(R.id.tvPassed)
        tvScoreW!!.text = "${viewModel.mapScore[0]}/${meta.parts!![0].max_score}"
        // With two parts, the second score goes in the L field and the R row is hidden. Otherwise
        // mapScore[1] goes in R and mapScore[2] in L, so meta.parts needs at least three entries.
        if (meta.parts!!.size == 2) {
            tvScoreL!!.text = "${viewModel.mapScore[1]}/${meta.parts!![1].max_score}"
            tvScoreR!!.visibility = View.GONE
            tvTitleScoreR!!.visibility = View.GONE
        } else {
            tvScoreR!!.text = "${viewModel.mapScore[1]}/${meta.parts!![1].max_score}"
            tvScoreL!!.text = "${viewModel.mapScore[2]}/${meta.parts!![2].max_score}"
        }
        var total = 0
        // Every key from 0 to mapScore.size - 1 must be present, or the !! throws. For example,
        // scores 30 and 40 with part maxima 60 and 60 give "70/120".
        for (i in 0 until viewModel.mapScore.size) {
            total += viewModel.mapScore[i]!!
        }
        this.total = total
        var totalAll = 0
        for (i in 0 until meta.parts!!.size) {
            totalAll += meta.parts!![i].max_score
        }
        tvScoreTotal!!.text = "$total/$totalAll"
        // The pass label comes only from the isPassed argument, not from the computed scores.
        if (isPassed) {
            tvPassed!!.text = getString(R.string.result_tb_pass)
        } else {
            tvPassed!!.text = getString(R.string.result_tb_notpass)
        }
    }

    private fun setupTvKosei(view: View) {
        val sb = SpannableString(getString(R.string.edit_by_kosei))
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                val urlIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("http://partner.example/"))
                startActivity(urlIntent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // The clickable span starts at the first "KOSEI" (case-sensitive), or else at the first
        // ":", or else at 0. It always runs to the end of the string, so "Edited by KOSEI" makes
        // characters 10 to 15 clickable.
        val indexStart: Int = when {
            sb.contains("KOSEI") -> {
                (sb as CharSequence).indexOf("KOSEI", 0, false)
            }
            sb.contains(":") -> {
                (sb as CharSequence).indexOf(":", 0, false)
            }
            else -> {
                0
            }
        }
        sb.setSpan(clickableSpan, indexStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvKosei = view.findViewById<View>(R.id.tv_kosei) as TextView
        tvKosei!!.text = sb
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        tvKosei!!.movementMethod = LinkMovementMethod.getInstance()
        tvKosei!!.setHighlightColor(Color.BLUE)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class savePointAndPassed : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            val db = MyWordDatabase.getInstance(requireContext())
            db.savePointAndPassed(id, isPassed, total)
            return null
        }
    }
}
