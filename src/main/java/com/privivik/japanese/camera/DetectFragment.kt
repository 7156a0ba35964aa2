/*
 * Shows a captured photo, finds text in it and lets the user mark words on the image. The marked
 * text is then either translated and looked up in the local dictionary, or handed back to the
 * host. newInstance packs the image path, the offline OCR data path and the mode into arguments,
 * which onViewCreated reads before initUi scales the image and scan picks network or offline
 * recognition. Recognised text goes to MarkWordImageView, whose mark callbacks feed getTrans and
 * translateWithToken. Every Rx subscription is collected in one CompositeDisposable, and
 * positionFrom/positionTo are kept in step with the stored preferences.
 */
package com.privivik.japanese.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.privivik.japanese.R
import com.privivik.japanese.activity.LanguageActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.camera.view.MarkWordImageView
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.PictureTakenCallback
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.WanaKanaJava
import com.privivik.japanese.utils.convertDpToPixel
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.search.GetTranslateHelper
import com.privivik.japanese.utils.search.GetWordByImageHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Back and result actions reach the host only if its context implements PictureTakenCallback or
 * ResultCallback; otherwise the safe calls listener?.onBack and resultCallback?.onResult do
 * nothing.
 */
class DetectFragment : BaseFragment(), MarkWordImageView.MarkListener, View.OnClickListener {

    /**
     * Language list indexes passed to LanguageHelper; once arguments exist, setUpLanguage replaces
     * both starting values with the pair stored in preferences.
     */
    internal var positionFrom = 41
    internal var positionTo = LanguageHelper.getDefaultPositionLanguage()
    /**
     * Data path for offline OCR, used only when scan finds no network; it stays empty if the
     * argument is missing.
     */
    private var ocrPath = ""
    /**
     * True means marked text is returned to the host; false means it is translated and can be
     * searched in the dictionary.
     */
    private var isForResult = false
    private var listener: PictureTakenCallback? = null
    private var resultCallback: ResultCallback? = null
    private var progressBar: ProgressBar? = null

    /**
     * Recreated in onViewCreated and cleared in onDestroy, so every recognition and translation
     * request started here can be cancelled together.
     */
    private lateinit var compositeDisposable: CompositeDisposable

    private var path: String? = null
    /**
     * Real display size; heightMarkIv is the height minus 140dp for the 40dp header and 100dp
     * bottom bar, e.g. 2400px at density 3 gives 2400 - 420 = 1980px.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var heightMarkIv: Int = 0
    private var tempBitmap: Bitmap? = null
    private var animation: Animation? = null

    internal var meanTv: TextView? = null
    private var wordTv: TextView? = null
    private var markWordImageView: MarkWordImageView? = null
    private var tvSrc: TextView? = null
    private var tvDes: TextView? = null
    private var viewScan: View? = null
    private var headerRl: RelativeLayout? = null
    private var bottomLl: LinearLayout? = null
    private var btnSwap: ImageButton? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each interface is checked on its own, so a host may implement either, both or neither.
        if (context is PictureTakenCallback) {
            listener = context
        }
        if (context is ResultCallback) {
            resultCallback = context
        }
    }

    override fun onDetach() {
        // Both references are cleared before super so no callback reaches a host the fragment has
        // left.
        listener = null
        resultCallback = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_detect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view can be rebuilt while the fragment instance lives on, so the old composite is
        // disposed to cancel work still bound to the previous views.
        if (::compositeDisposable.isInitialized) {
            compositeDisposable.dispose()
        }
        compositeDisposable = CompositeDisposable()
        headerRl = view.findViewById<View>(R.id.header_rl) as RelativeLayout
        bottomLl = view.findViewById(R.id.bottom_ll)
        viewScan = view.findViewById(R.id.view_scan)
        meanTv = view.findViewById<View>(R.id.text_mean) as TextView
        wordTv = view.findViewById<View>(R.id.text_word) as TextView
        markWordImageView = view.findViewById<View>(R.id.mark_view) as MarkWordImageView
        progressBar = view.findViewById<View>(R.id.progress) as ProgressBar
        btnSwap = view.findViewById<View>(R.id.btn_swap) as ImageButton
        tvSrc = view.findViewById<View>(R.id.tv_lang_from) as TextView
        tvDes = view.findViewById<View>(R.id.tv_lang_to) as TextView
        tvSrc!!.setOnClickListener(this)
        tvDes!!.setOnClickListener(this)
        view.findViewById<View>(R.id.back_ib).setOnClickListener(this)
        view.findViewById<View>(R.id.select_all_ib).setOnClickListener(this)
        view.findViewById<View>(R.id.chat_action_btn).setOnClickListener(this)
        btnSwap!!.setOnClickListener(this)
        // Loaded once and reused by both recognition paths for the scanning indicator.
        animation = AnimationUtils.loadAnimation(context, R.anim.scan)

        val arguments = arguments
        // Without arguments the method returns before initUi, so no image is shown, nothing is
        // scanned and the language labels keep their layout text.
        if (arguments != null) {
            path = arguments.getString(PATH)
            ocrPath = arguments.getString(OCR_PATH, "")
            isForResult = arguments.getBoolean(IS_FOR_RESULT, false)
            setUpLanguage()
            // In result mode the meaning panel is hidden and the action button gets the translate
            // icon, because actionSearch then returns the text instead of searching.
            if (isForResult) {
                view.findViewById<View>(R.id.mean_sv).visibility = View.GONE
                view.findViewById<FloatingActionButton>(R.id.chat_action_btn).setImageResource(R.drawable.ic_translate)
            } else {
                view.findViewById<View>(R.id.mean_sv).visibility = View.VISIBLE
                view.findViewById<FloatingActionButton>(R.id.chat_action_btn).setImageResource(R.drawable.ic_chathead_privivik)
            }
        } else {
            return
        }
        initUi()
    }

    private fun initUi() {
        // The whole file is decoded; a missing or undecodable file, or a lost context, ends with a
        // toast and no scan.
        val bm = BitmapFactory.decodeFile(path)
        if (context == null || bm == null) {
            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }

        val size = Point()
        if (activity == null) {
            return
        }
        val display = activity!!.windowManager
        // getRealSize includes the system bar areas, so the scaled image covers the full physical
        // height minus the two bars.
        display.defaultDisplay.getRealSize(size)
        width = size.x
        height = size.y
        heightMarkIv = height - context!!.convertDpToPixel(140f).toInt()

        viewScan!!.layoutParams.height = heightMarkIv
        headerRl!!.layoutParams.height = context!!.convertDpToPixel(40f).toInt()
        bottomLl!!.layoutParams.height = context!!.convertDpToPixel(100f).toInt()

        // Scaled to exactly width by heightMarkIv without keeping the aspect ratio, and this same
        // bitmap is both displayed and scanned, so recognised positions line up with the view's
        // pixels.
        tempBitmap = Bitmap.createScaledBitmap(bm, width, heightMarkIv, false)
        markWordImageView!!.setImageBitmap(tempBitmap)
        markWordImageView!!.layoutParams.height = heightMarkIv
        markWordImageView!!.setOnMarkChangeListener(this)
        scan(tempBitmap)
    }

    private fun scan(bitmap: Bitmap?) {
        // Connectivity is checked on every call, so a retry from the snackbar may use the other
        // path.
        if (isNetWork(context)) {
            getBaseString(bitmap)
        } else {
            getOcrResult(bitmap, ocrPath)
        }
    }

    /**
     * The "jpn" language and engine mode 0 defaults are passed straight to the helper; the work
     * runs on the io scheduler and results arrive on the main thread.
     */
    private fun getOcrResult(bitmap: Bitmap?, dataPath: String, language: String = "jpn", ocrEngineMode: Int = 0) {
        viewScan!!.visibility = View.VISIBLE
        viewScan!!.startAnimation(animation)
        compositeDisposable.add(
                GetWordByImageHelper.getTextByBitmapImg(bitmap!!, dataPath, language, ocrEngineMode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ result ->
                            viewScan!!.visibility = View.GONE
                            viewScan!!.clearAnimation()
                            // Non-empty text updates the view, a null result shows a generic
                            // error, and empty or null text shows no_result; the last two offer a
                            // retry.
                            if (result != null && result.text != null && result.text.isNotEmpty()) {
                                // The detect counter drops by one only after a non-empty result
                                // and only when neither premium flag is set.
                                if (!preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                                    preferencesHelper.numDetectImage = preferencesHelper.numDetectImage - 1
                                }
                                markWordImageView!!.setOcrData(result.characterBoundingBoxes, result.characters, result.text)
                            } else if (result == null) {
                                showSnackbarError(bitmap, getString(R.string.something_went_wrong))
                            } else if (result.text == null || result.text.isEmpty()) {
                                showSnackbarError(bitmap, getString(R.string.no_result))
                            }
                        }, { e ->
                            if (activity != null && !activity!!.isFinishing && !isDetached) {
                                showSnackbarError(bitmap, getString(R.string.something_went_wrong))
                                viewScan!!.visibility = View.GONE
                                viewScan!!.clearAnimation()
                            }
                            e.printStackTrace()
                        })
        )
    }

    private fun showSnackbarError(bitmap: Bitmap?, mes: String) {
        // Nothing is shown if the view is gone or no bitmap is given; the action reruns scan on
        // the same already-scaled bitmap.
        if (view != null && bitmap != null) {
            val snackbar = Snackbar.make(view!!.findViewById(R.id.header_rl), mes, Snackbar.LENGTH_LONG)
                    .setAction(R.string.scan_image_again) { _ -> scan(bitmap) }
            snackbar.show()
        }
    }

    /**
     * The positions are swapped and stored before setUpLanguage, which reads them back from
     * preferences, so reversing the order would restore the old pair. For example from=3, to=7
     * becomes from=7, to=3, and the current word is translated again if it is not blank.
     */
    private fun swap() {
        rotateSwap()
        fadeLeft()
        fadeRight()
        val temp = positionFrom
        positionFrom = positionTo
        positionTo = temp
        preferencesHelper.positionTranslateFrom = positionFrom
        preferencesHelper.positionTranslateTo = positionTo
        setUpLanguage()
        val query = wordTv!!.text.toString()
        if (query.trim().isNotEmpty()) {
            getTrans(query)
        }
    }

    private fun rotateSwap() {
        // Rotates 180 degrees about the button's centre; fillAfter keeps the end state, and each
        // swap starts again from 0.
        val rotate = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        rotate.duration = 300
        rotate.fillAfter = true
        btnSwap!!.startAnimation(rotate)
    }

    private fun fadeRight() {
        // tvSrc slides out to the right, and its slide-in from the left starts only when the first
        // animation ends.
        val animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_right)
        val animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_left)
        animationFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                tvSrc!!.startAnimation(animationFadeIn)
            }
        })
        tvSrc!!.startAnimation(animationFadeOut)
    }

    private fun fadeLeft() {
        // The mirror image of fadeRight, applied to tvDes: out to the left, then in from the
        // right.
        val animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)
        val animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
        animationFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                tvDes!!.startAnimation(animationFadeIn)
            }
        })
        tvDes!!.startAnimation(animationFadeOut)
    }

    /**
     * The network recognition path; a non-null, non-empty result lowers the counter under the same
     * premium rule and is drawn with the full screen height, and anything else shows no_result.
     */
    private fun getBaseString(bitmap: Bitmap?) {
        viewScan!!.visibility = View.VISIBLE
        viewScan!!.startAnimation(animation)
        compositeDisposable.add(GetWordByImageHelper.getData(bitmap!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ visionText ->
                    if (markWordImageView != null && visionText != null && visionText.isNotEmpty()) {
                        if (!preferencesHelper.isPremium && !preferencesHelper.isPremiumDay) {
                            preferencesHelper.numDetectImage = preferencesHelper.numDetectImage - 1
                        }
                        markWordImageView!!.reDraw(visionText, height)
                    } else {
                        showSnackbarError(bitmap, getString(R.string.no_result))
                    }
                    // The scanning indicator is hidden after either outcome, success or error.
                    viewScan!!.visibility = View.GONE
                    viewScan!!.clearAnimation()
                }, { t ->
                    t.printStackTrace()
                    viewScan!!.visibility = View.GONE
                    viewScan!!.clearAnimation()
                    showSnackbarError(bitmap, getString(R.string.something_went_wrong))
                }))
    }

    override fun onClick(view: View) {
        // The view id picks the action; ids without a case are ignored.
        when (view.id) {
            R.id.chat_action_btn -> actionSearch()
            R.id.back_ib -> listener?.onBack()
            R.id.tv_lang_from -> selectLanguage(true)
            R.id.tv_lang_to -> selectLanguage(false)
            R.id.select_all_ib -> markWordImageView?.getFullText()
            R.id.btn_swap -> swap()
        }
    }

    private fun actionSearch() {
        // Empty text shows a hint. In result mode the raw, untrimmed text goes to the host;
        // otherwise the trimmed text is checked against the dictionary.
        val text = wordTv!!.text.toString()
        if (text.isEmpty()) {
            if (context != null) {
                Toast.makeText(context, R.string.select_word_to_search, Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (!isForResult) {
            val query = text.trim()
            val search = query.replace("\\s+", "")
            if (search != "") {
                // THREAD_POOL_EXECUTOR lets this lookup run in parallel rather than queue behind
                // other AsyncTasks on the serial default executor.
                checkExistsWord().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query)
            } else {
                Toast.makeText(context, R.string.select_word_to_search, Toast.LENGTH_SHORT).show()
            }
        } else {
            resultCallback?.onResult(text)
        }
    }

    @Suppress("DEPRECATION")
    private inner class checkExistsWord : AsyncTask<String, Void, String>() {
        var pos = 0

        override fun onPreExecute() {
            super.onPreExecute()
            progressBar!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): String? {
            // requireContext throws when detached, so the context is checked first. The lookup
            // receives both the query and its convertQuery form.
            if (context != null) {
                val database = MyDatabase.getInstance(requireContext())
                pos = database.isExistsWord(requireContext(), params[0], convertQuery(params[0]))
                if (pos >= 0) {
                    return params[0]
                }
            }
            return null
        }

        override fun onPostExecute(word: String?) {
            super.onPostExecute(word)
            // The progress bar and navigation are handled only while the fragment still has a
            // context.
            if (!isDetached && context != null) {
                progressBar!!.visibility = View.GONE
                if (word != null && word.isNotEmpty()) {
                    val intent = Intent(context, SearchWordActivity::class.java)
                    intent.putExtra("TYPE_WORD", if (pos == 1) "kanji" else "javi")
                    intent.putExtra("TYPE", "WORD")
                    intent.putExtra("WORD", word)
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.message_not_in_privivik_dict, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun selectLanguage(isFrom: Boolean) {
        // TYPE 1 marks the source picker and 2 the target; request code 2511 is matched in
        // onActivityResult.
        val intent = Intent(context, LanguageActivity::class.java)
        intent.putExtra("TITLE", if (isFrom) getString(R.string.translate_from) else getString(R.string.translate_to))
        intent.putExtra("POSITION_LANGUAGE", if (isFrom) positionFrom else positionTo)
        intent.putExtra("TYPE", if (isFrom) 1 else 2)
        startActivityForResult(intent, 2511)
    }

    private fun setUpLanguage() {
        // Preferences hold the selected pair, and the fields and labels are refreshed together
        // from them.
        positionFrom = preferencesHelper.positionTranslateFrom
        positionTo = preferencesHelper.positionTranslateTo
        tvSrc!!.text = LanguageHelper.getLanguageName(positionFrom)
        tvDes!!.text = LanguageHelper.getLanguageName(positionTo)
    }

    override fun onMarkChange(s: String?) {
        // Null is ignored. In result mode the text is only shown, with no translation; otherwise
        // blank text is ignored and the old meaning is cleared before the request so it is not
        // shown while waiting.
        if (s == null) return
        if (isForResult) {
            wordTv?.text = s
        } else {
            val query = s.trim()
            if (query.isEmpty()) {
                return
            }
            meanTv?.text = ""
            getTrans(s)
            wordTv?.text = s
        }
    }

    override fun onGetFullTextSuccess(s: String) {
        // Always translates, even in result mode, and passes the untrimmed text while checking
        // emptiness on the trimmed copy.
        val query = s.trim()
        if (query.isEmpty()) {
            return
        }
        meanTv?.text = ""
        getTrans(s)
        wordTv?.text = s
    }

    // When the returned source differs from the query it is translated once more; failures fall back to the token API
    private fun getTrans(query: String) {
        // Language codes are read when the call is made, so a swap during a request does not
        // affect it. The second pass translates src, but its failure falls back with the original
        // query; e.g. query "abc" with src "abd" translates "abd" and shows mean2.
        compositeDisposable.add(GetTranslateHelper.translate(LanguageHelper.getLanguageCode(positionFrom), LanguageHelper.getLanguageCode(positionTo), query, { src, mean, _ ->
            if (src != query) {
                compositeDisposable.add(GetTranslateHelper.translate(LanguageHelper.getLanguageCode(positionFrom), LanguageHelper.getLanguageCode(positionTo), src, { _, mean2, _ ->
                    if (mean2.isBlank()) {
                        meanTv!!.setText(R.string.something_went_wrong)
                    } else {
                        meanTv!!.text = mean2
                    }
                    trackEvent("click", "translate", "camera")
                }, {
                    translateWithToken(query)
                }))
            } else {
                if (mean.isBlank()) {
                    meanTv!!.setText(R.string.something_went_wrong)
                } else {
                    meanTv!!.text = mean
                }
            }
        }, {
            translateWithToken(query)
        }))
    }

    internal fun translateWithToken(query: String) {
        // Joins the trans of every sentence whose orig is non-empty, with no separator; e.g. (orig
        // "a", trans "X"), (orig "", trans "Y"), (orig "b", trans "Z") gives "XZ".
        compositeDisposable.add(GetTranslateHelper.translateWithToken(LanguageHelper.getLanguageCode(positionFrom), LanguageHelper.getLanguageCode(positionTo), query, MyDatabase.getLanguageApp(), {
            val response = it
            if (response.sentences.isNullOrEmpty()) {
                meanTv!!.setText(R.string.something_went_wrong)
            } else {
                val sbResult = StringBuffer()
                for (value in response.sentences!!) {
                    if (!value.orig.isNullOrEmpty()) {
                        sbResult.append(value.trans)
                    }
                }
                meanTv!!.text = sbResult.toString()
            }
            trackEvent("click", "translate", "camera")
        }, {
            // On failure, connectivity is checked again to choose between a generic error and the
            // no-internet message.
            if (isNetWork(context)) {
                meanTv!!.setText(R.string.something_went_wrong)
            } else {
                meanTv!!.setText(R.string.error_no_internet_connect_continue)
            }
        }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // On RESULT_OK the pair is reloaded from preferences rather than from the returned
            // intent, and the current word is translated again.
            2511 -> if (resultCode == Activity.RESULT_OK) {
                setUpLanguage()
                val query = wordTv!!.text.toString()
                if (query.trim().isNotEmpty()) {
                    getTrans(query)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear cancels every pending request, and dispose then makes any later add dispose its
        // item at once.
        compositeDisposable.clear()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }

    private fun convertQuery(query: String): String {
        val chk = WanaKanaJava(false)
        // Text equal to its upper-case form goes through toKatakana and anything else through
        // toHiragana, e.g. "NEKO" to toKatakana and "neko" to toHiragana. Text with no letters
        // also equals its upper-case form, so it takes the toKatakana branch.
        return if (query == query.toUpperCase()) {
            chk.toKatakana(query)
        } else {
            chk.toHiragana(query)
        }
    }

    companion object {

        private const val PATH = "PATH"
        private const val OCR_PATH = "OCR_PATH"
        private const val IS_FOR_RESULT = "IS_FOR_RESULT"

        /**
         * The only place the argument keys are written, which is why they can stay private.
         */
        fun newInstance(path: String, ocrPath: String, isForResult: Boolean): DetectFragment {
            val bundle = Bundle()
            bundle.putString(PATH, path)
            bundle.putString(OCR_PATH, ocrPath)
            bundle.putBoolean(IS_FOR_RESULT, isForResult)
            val fragment = DetectFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    interface ResultCallback {
        /**
         * In result mode this receives the marked text exactly as shown, without trimming.
         */
        fun onResult(text: String)
    }
}
