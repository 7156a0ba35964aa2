/*
 * Takes text that is typed, spoken, photographed or handwritten, sends it through the
 * activity-scoped TranslateViewModel, and shows the source and the result as HTML in two WebViews.
 * initUI wires the click listeners and the LiveData observers once per view. onClick hands each
 * button to a helper that starts an activity or a bottom sheet, and the answers come back through
 * onActivityResult or the callback objects, which fill etSrc and sometimes call translate. The
 * fields mean and romaji hold the last translation: the translation observer fills them, showInput
 * and translate clear them, and copy, share, speak and swap read them. When a language position
 * equals 41, the analytics observers redraw a WebView with annotated HTML plus the css script, so
 * tapping a word opens SearchWordActivity.
 */
package com.privivik.japanese.fragment.translate

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.webkit.JavascriptInterface
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.activity.LanguageActivity
import com.privivik.japanese.activity.search.SearchWordActivity
import com.privivik.japanese.adapter.HistoryTranslateAdapter
import com.privivik.japanese.camera.CaptureActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.fragment.search.HandwrittenBSDF
import com.privivik.japanese.fragment.search.HandwrittenOfflineBSDF
import com.privivik.japanese.fragment.search.HistoryBSDFragment
import com.privivik.japanese.listener.AdsEventCallback
import com.privivik.japanese.listener.HandWriteEventCallback
import com.privivik.japanese.listener.HistoryCallback
import com.privivik.japanese.listener.StringCallback
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.model.json.GrammarAnalytics
import com.privivik.japanese.utils.LanguageHelper
import com.privivik.japanese.utils.RatePrivivik
import com.privivik.japanese.utils.hideSoftKeyboard
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.showSoftKeyboard
import com.privivik.japanese.utils.search.DialogHelper

import kotlinx.android.synthetic.main.fragment_translate.*

class TranslateFragment : BaseFragment(), View.OnClickListener, View.OnFocusChangeListener {

    // Holds the last translated text with each "\n" turned into "<br/>", and is empty while there
    // is no result; copy, share and speak turn the tags back into newlines before using it.
    private var mean = ""
    // Holds the transliteration from the last translation; the sourceAnalytics observer writes it,
    // escaped, under the annotated source when isShowRomaji is on.
    private var romaji = ""
    // Both positions are overwritten from preferences by setUpLanguage at the end of initUI; the
    // value 41 is compared against throughout to decide analytics calls and grammar buttons.
    private var positionFrom = 41
    private var positionTo = LanguageHelper.getDefaultPositionLanguage()
    // activityViewModels hands out the instance owned by the host activity, so translation,
    // history and analytics state outlives this fragment's view, while the observers are bound to
    // viewLifecycleOwner.
    private val viewModel: TranslateViewModel by activityViewModels()

    // Forwards taps on dictionary words to JSInterface and hides furigana when copying.
    private val css = "<script type=\"text/javascript\">\n" +
        "    var dictWins = document.getElementsByClassName(\"dicWin\");\n" +
        "                for (var i = 0; i < dictWins.length; i++) {\n" +
        "                    dictWins[i].addEventListener(\"click\", function (e) {\n" +
        "                     var contentHtml = e.currentTarget.innerHTML;\n" +
        "                     var content = \'\';\n" +
        "\n" +
        "                     content = contentHtml.replace(/<rt.*?<\\/rt>/g, \"\");\n" +
        "                     content = content.replace(/<.*?>/g, \"\");\n" +
        "\n" +
        "                     content = content.trim();\n" + "                     if (content != \'\') {\n" +
        "                             if (window.JSInterface) {\n" +
        "                                window.JSInterface.onClickText(content);\n" +
        "                             }\n" +
        "                     }\n" + "                     });\n" + "                }\n" +
        "\n" + " document.addEventListener(\'copy\', function(e) {\n" + "                e.preventDefault();\n" +
        "\n" + "                document.getElementById(\"ruby-copy\").innerHTML = \"rt { display: none; }\";\n" +
        "\n" + "                window.event.clipboardData.setData(\'text\', window.getSelection().toString());\n" +
        "\n" + "                document.getElementById(\"ruby-copy\").innerHTML = \"\";\n" +
        "            });\n" + "</script>"

    // attachToRoot is false because the fragment manager attaches the returned view itself.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_translate, container, false)

    // initUI must run here and not earlier, because the synthetic view accessors it uses need the
    // inflated view.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    // History loads only when the shared list is null or empty, so a list the view model already
    // holds is not fetched again on each resume.
    override fun onResume() {
        super.onResume()
        if (viewModel.histories.value.isNullOrEmpty()) {
            viewModel.loadHistory()
        }
    }

    // Reads both positions back from preferences and writes the language names onto the two
    // selectors and the two speak buttons; swap, the language picker result and showInput call it
    // so the labels follow the stored values.
    private fun setUpLanguage() {
        positionFrom = preferencesHelper.getPositionTranslateFrom()
        positionTo = preferencesHelper.getPositionTranslateTo()
        val from = LanguageHelper.getLanguageName(positionFrom)
        tvSrc.text = from
        btn_speak.text = from
        val to = LanguageHelper.getLanguageName(positionTo)
        tvDes.text = to
        btn_speak_output.text = to
    }

    // setUpLanguage runs last, but the observers registered above still see the stored positions,
    // because LiveData delivers values only once the view lifecycle reaches STARTED, after
    // onViewCreated returns.
    private fun initUI() {
        // Transparent backgrounds let the card behind the WebViews show through.
        webView.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        webViewResult.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent))
        webView.settings.also {
            it.javaScriptEnabled = true
        }
        // The script in css calls window.JSInterface.onClickText, so both WebViews need JavaScript
        // enabled and an interface registered under exactly the name "JSInterface".
        webView.addJavascriptInterface(JavaScriptInterface(onClickTextCallback), "JSInterface")
        webViewResult.settings.also {
            it.javaScriptEnabled = true
        }
        webViewResult.addJavascriptInterface(JavaScriptInterface(onClickTextCallback), "JSInterface")
        btnSwap.setOnClickListener(this)
        tvSrc.setOnClickListener(this)
        tvDes.setOnClickListener(this)
        btn_speak.setOnClickListener(this)
        btn_speak_output.setOnClickListener(this)
        btn_share.setOnClickListener(this)
        btn_close.setOnClickListener(this)
        btn_camera.setOnClickListener(this)
        btn_voice.setOnClickListener(this)
        btn_handwrite.setOnClickListener(this)
        btn_copy.setOnClickListener(this)
        btn_history.setOnClickListener(this)
        btn_grammar_analytics.setOnClickListener(this)
        btn_grammar_analytics_output.setOnClickListener(this)
        btn_translate.setOnClickListener(this)
        etSrc.onFocusChangeListener = this
        // Once the input turns non-blank it shows the speak and close buttons, and once it turns
        // blank it hides them and the grammar button; the early returns skip the visibility writes
        // when the buttons are already in that state, which is the case on most keystrokes.
        etSrc.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                if (p0.isNullOrBlank()) {
                    if (btn_speak.visibility == View.GONE) return
                    btn_speak.visibility = View.GONE
                    btn_close.visibility = View.GONE
                    btn_grammar_analytics.visibility = View.GONE
                } else {
                    if (btn_speak.visibility == View.VISIBLE) return
                    btn_speak.visibility = View.VISIBLE
                    btn_close.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        // LOADING disables the translate button; SUCCESS with at least one sentence draws both
        // panes; any other case, SUCCESS with no sentences included, shows the error text in the
        // result pane.
        viewModel.translation.observe(viewLifecycleOwner, {
            when {
                it.status == DataResource.Status.LOADING -> {
                    progressBar.visibility = View.VISIBLE
                    btn_translate.isEnabled = false
                }
                it.status == DataResource.Status.SUCCESS && !it.data?.sentences.isNullOrEmpty() -> {
                    // The trans, orig and srcTranslit parts of each sentence are joined in order
                    // and empty parts are skipped; for example, trans values "Hello. " and "World"
                    // give "Hello. World".
                    val trains = StringBuffer()
                    val orig = StringBuffer()
                    val romaji = StringBuffer()
                    it.data?.sentences?.apply {
                        forEach { sen ->
                            if (!sen.trans.isNullOrEmpty()) {
                                trains.append(sen.trans)
                            }
                            if (!sen.orig.isNullOrEmpty()) {
                                orig.append(sen.orig)
                            }
                            if (!sen.srcTranslit.isNullOrBlank()) {
                                romaji.append(sen.srcTranslit)
                            }
                        }
                    }
                    // The response's original text is preferred, and the edit text is the fallback
                    // when no sentence carried any.
                    val inPut = if (orig.isNotBlank()) {
                        orig.toString()
                    } else {
                        etSrc.text.toString()
                    }
                    val mean = trains.toString()
                    val romajiTranslate = romaji.toString()
                    webViewResult.loadDataWithBaseURL(
                        null,
                        setupTextHtml(mean),
                        "text/html",
                        "utf-8",
                        null
                    )
                    // setupHtml is used here with manual escaping of each part, so the "<br/>" and
                    // "<small>" tags stay markup while the user's text and the romaji are escaped.
                    if (preferencesHelper.isShowRomaji() && romajiTranslate.isNotBlank()) {
                        webView.loadDataWithBaseURL(
                            null,
                            setupHtml(
                                TextUtils.htmlEncode(inPut) + "<br/><br/><small>" +
                                    TextUtils.htmlEncode(romajiTranslate) + "</small>"
                            ),
                            "text/html",
                            "utf-8",
                            null
                        )
                    } else {
                        webView.loadDataWithBaseURL(
                            null,
                            setupTextHtml(inPut),
                            "text/html",
                            "utf-8",
                            null
                        )
                    }

                    // The analytics requests are sent only for position 41; their observers later
                    // replace the plain HTML just loaded.
                    if (positionFrom == 41) {
                        viewModel.analyticsSource(
                            inPut,
                            preferencesHelper.isShowFurigana(),
                            isDarkMode()
                        )
                    }
                    if (positionTo == 41) {
                        viewModel.analyticsDestination(
                            mean,
                            preferencesHelper.isShowFurigana(),
                            isDarkMode()
                        )
                    }
                    // The local val mean shadows the field, hence "this."; the field must be set
                    // before showResult, which reads it to decide the output grammar button.
                    this.mean = mean.replace("\n", "<br/>")
                    this.romaji = romajiTranslate
                    // Passing false hides the history list and shows the output layout.
                    showResult(false)
                    progressBar.visibility = View.GONE
                    btn_translate.isEnabled = true
                }
                else -> {
                    // setupHtml does not escape, so the error string resource is inserted as HTML.
                    webViewResult.loadDataWithBaseURL(
                        null,
                        setupHtml(getString(R.string.error_auto_translate)),
                        "text/html",
                        "utf-8",
                        null
                    )
                    showResult(false)
                    progressBar.visibility = View.GONE
                    btn_translate.isEnabled = true
                }
            }
        })
        // Runs only while the source WebView is visible, that is, while a translated source is on
        // screen. The value from the view model is inserted unescaped and the romaji is escaped;
        // css is appended after the paragraph so the script finds the "dicWin" elements when it
        // runs.
        viewModel.sourceAnalytics.observe(viewLifecycleOwner, {
            if (webView.visibility == View.VISIBLE) {
                if (preferencesHelper.isShowRomaji() && !romaji.isBlank()) {
                    webView.loadDataWithBaseURL(
                        null,
                        setupHtml("$it<br/><br/><small>${TextUtils.htmlEncode(romaji)}</small>") + css,
                        "text/html",
                        "utf-8",
                        null
                    )
                } else {
                    webView.loadDataWithBaseURL(
                        null,
                        setupHtml(it) + css,
                        "text/html",
                        "utf-8",
                        null
                    )
                }
                // The annotated source stands in for the input, so the speak and close buttons are
                // shown and the edit text stays hidden.
                if (btn_speak.visibility != View.VISIBLE) {
                    btn_speak.visibility = View.VISIBLE
                    btn_close.visibility = View.VISIBLE
                }
                if (etSrc.visibility != View.GONE) {
                    etSrc.visibility = View.GONE
                }
            }
        })
        // Skipped while the input is blank, so an answer arriving after showInput has emptied
        // etSrc does not draw over the cleared result pane.
        viewModel.destinationAnalytics.observe(viewLifecycleOwner, {
            if (etSrc.text.isNotBlank()) {
                webViewResult.loadDataWithBaseURL(
                    null,
                    setupHtml(it) + css,
                    "text/html",
                    "utf-8",
                    null
                )
            }
        })
        // Null or empty lists are ignored. An existing adapter is refilled in place; a new adapter
        // is created only while the input is blank, and only then is the history list put on
        // screen.
        viewModel.histories.observe(viewLifecycleOwner, {
            if (it.isNullOrEmpty()) return@observe
            if (recyclerView.adapter is HistoryTranslateAdapter) {
                (recyclerView.adapter as HistoryTranslateAdapter).setItems(it)
                recyclerView.adapter?.notifyDataSetChanged()
            } else if (etSrc.text.isNullOrBlank()) {
                recyclerView.adapter = HistoryTranslateAdapter(it, itemHistoryCallback)
                showResult()
            }
        })
        setUpLanguage()
    }

    // The focused hint names the current source language; the unfocused hint is a generic prompt.
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when {
            hasFocus -> {
                etSrc.hint =
                    getString(R.string.hint_translate_from_, LanguageHelper.getLanguageName(positionFrom))
            }
            else -> {
                etSrc.hint = getString(R.string.tab_to_enter_text)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tvSrc -> {
                selectLanguage(true)
            }
            R.id.tvDes -> {
                selectLanguage(false)
            }
            // showInput clears the screen first, and the source language code goes in as both
            // language and preference. The result returns under request code 1 and is appended to
            // etSrc; without a recognizer the catch shows a toast, and the click is tracked in
            // both cases.
            R.id.btn_voice -> {
                showInput()
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH
                )
                val languageCode = LanguageHelper.getLanguageCode(positionFrom)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
                    languageCode
                )
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
                try {
                    startActivityForResult(intent, 1)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    Toast.makeText(context, R.string.not_support_features, Toast.LENGTH_SHORT)
                        .show()
                }
                trackEvent("click", "voice_search", "true")
            }
            R.id.btnSwap -> {
                swap()
            }
            // Without a network only a toast is shown, but the click is still tracked.
            R.id.btn_translate -> {
                if (isNetWork(context)) translate() else Toast.makeText(
                    context,
                    R.string.error_no_internet_connect_continue,
                    Toast.LENGTH_SHORT
                ).show()
                trackEvent("click", "translate", "text")
            }
            // Nothing happens while there is no result; otherwise the "<br/>" tags in mean are
            // turned back into newlines for the clip.
            R.id.btn_copy -> {
                if (mean.isNotEmpty()) {
                    val cpy = getString(R.string.copy)
                    val clipboard =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText(cpy, mean.replace("<br/>", "\n"))
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(context, getString(R.string.copy_done), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // The chooser lets the user pick the receiving app for the plain-text result.
            R.id.btn_share -> {
                if (mean.isNotEmpty()) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_TEXT, mean.replace("<br/>", "\n"))
                    intent.type = "text/plain"
                    val send = Intent.createChooser(intent, getString(R.string.share_translation))
                    startActivity(send)
                }
            }
            // Blank input is ignored; the return leaves onClick itself. The boolean passed is
            // whether the source position equals 41.
            R.id.btn_speak -> {
                etSrc.text?.toString()?.let {
                    if (it.trim().isEmpty()) return
                    viewModel.onSpeak(it, positionFrom == 41, LanguageHelper.getLanguageCode(positionFrom))
                }
            }
            // Speaks the stored result with newlines restored, using the target position's flag
            // and language code.
            R.id.btn_speak_output -> {
                if (mean.isBlank()) return
                viewModel.onSpeak(mean.replace("<br/>", "\n"), positionTo == 41, LanguageHelper.getLanguageCode(positionTo))
            }
            R.id.btn_camera -> {
                checkCamPermission()
            }
            R.id.btn_handwrite -> {
                showBottomSheetHandwritten()
            }
            R.id.btn_history -> {
                showBottomSheetHistory()
            }
            R.id.btn_grammar_analytics -> {
                // Quotes are removed and newlines become spaces before the text is sent. The
                // observer is attached on each tap and removes itself once the answer is handled.
                viewModel.analyticsGrammar(etSrc.text.toString().replace("\"", "").replace("\n", " "))
                viewModel.grammarAnalytics.observe(viewLifecycleOwner, observerGrammarAnalytics)
            }
            // Same cleaning as the source button, with the "<br/>" tags in mean also turned into
            // spaces.
            R.id.btn_grammar_analytics_output -> {
                viewModel.analyticsGrammar(mean.replace("\"", "").replace("<br/>", " ").replace("\n", " "))
                viewModel.grammarAnalytics.observe(viewLifecycleOwner, observerGrammarAnalytics)
            }
            // Resets to an empty input and opens the keyboard on etSrc.
            R.id.btn_close -> {
                showInput()
                etSrc.requestFocusFromTouch()
                showSoftKeyboard(context, etSrc?.findFocus())
            }
        }
    }

    // Voice, camera, handwriting, history and close all call this first, so each new input starts
    // from an empty screen. clearDisposable drops pending view-model work, both WebViews are
    // blanked, and etSrc, mean and romaji are emptied; the watcher then hides the speak and close
    // buttons. The history list is shown only when an adapter already exists, and history is
    // reloaded each time.
    private fun showInput() {
        if (webView.visibility != View.GONE) {
            webView.visibility = View.GONE
        }
        if (progressBar.visibility != View.GONE) {
            progressBar.visibility = View.GONE
        }
        viewModel.clearDisposable()
        setUpLanguage()
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        webViewResult.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        etSrc.setText("")
        mean = ""
        romaji = ""
        if (etSrc.visibility != View.VISIBLE) {
            etSrc.visibility = View.VISIBLE
        }
        if (recyclerView.adapter != null) {
            showResult()
        }
        viewModel.loadHistory()
    }

    // true shows the history list and hides the output layout; false does the reverse and also
    // sets the output grammar button. cv_output becomes visible in both cases.
    private fun showResult(history: Boolean = true) {
        if (history) {
            if (recyclerView.visibility != View.VISIBLE) {
                recyclerView.visibility = View.VISIBLE
            }
            if (layoutOutput.visibility != View.GONE) {
                layoutOutput.visibility = View.GONE
            }
        } else {
            if (recyclerView.visibility != View.GONE) {
                recyclerView.visibility = View.GONE
            }
            if (layoutOutput.visibility != View.VISIBLE) {
                layoutOutput.visibility = View.VISIBLE
            }
            // The button needs all three: target position 41, text accepted by isJapanese, and at
            // least 8 characters; for example, a 7-character mean hides it.
            if (positionTo != 41 || !LanguageHelper.isJapanese(mean) || mean.length < 8) {
                btn_grammar_analytics_output.visibility = View.GONE
            } else {
                btn_grammar_analytics_output.visibility = View.VISIBLE
            }
        }
        if (cv_output.visibility != View.VISIBLE) {
            cv_output.visibility = View.VISIBLE
        }
    }

    // The sheet opens 250 ms after the keyboard is told to hide, choosing the online or offline
    // sheet by network state at that moment. show can throw IllegalStateException when fragment
    // state has been saved before the delayed runnable runs, and that case is caught.
    private fun showBottomSheetHandwritten() {
        showInput()
        hideSoftKeyboard(activity)
        Handler().postDelayed({
            try {
                if (isNetWork(context)) {
                    val bottomSheetDialog = HandwrittenBSDF()
                    bottomSheetDialog.setEventListener(handWriteEventCallback)
                    bottomSheetDialog.show(this.childFragmentManager, bottomSheetDialog.tag)
                } else {
                    val bottomSheetDialog = HandwrittenOfflineBSDF()
                    bottomSheetDialog.setEventListener(handWriteEventCallback)
                    bottomSheetDialog.show(this.childFragmentManager, bottomSheetDialog.tag)
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
        trackEvent("click", "handwrite", "true")
    }

    // TYPE is 1 for the source and 2 for the target, and the current position is passed in. On an
    // OK result under 2511, onActivityResult reads the positions back from preferences, not from
    // the returned intent.
    private fun selectLanguage(isFrom: Boolean) {
        val intent = Intent(context, LanguageActivity::class.java)
        intent.putExtra("TITLE", getString(if (isFrom) R.string.translate_from else R.string.translate_to))
        intent.putExtra(
            "POSITION_LANGUAGE",
            if (isFrom) positionFrom else positionTo
        )
        intent.putExtra("TYPE", if (isFrom) 1 else 2)
        startActivityForResult(intent, 2511)
    }

    // Clears the last result and, for non-blank input, shows the escaped source, hides the editor,
    // sets the source grammar button and starts the request; the host shows a full-screen ad only
    // if it implements AdsEventCallback. The keyboard hide and the following call run even for
    // blank input.
    private fun translate() {
        mean = ""
        romaji = ""
        val str = etSrc.text.toString()
        if (str.isNotBlank()) {
            webView.loadDataWithBaseURL(null, setupTextHtml(str), "text/html", "utf-8", null)
            if (webView.visibility != View.VISIBLE) {
                webView.visibility = View.VISIBLE
            }
            // The same three conditions as the output button apply to the source: position 41,
            // isJapanese, and at least 8 characters.
            if (positionFrom != 41 || !LanguageHelper.isJapanese(str) || str.length < 8) {
                btn_grammar_analytics.visibility = View.GONE
            } else {
                btn_grammar_analytics.visibility = View.VISIBLE
            }
            if (etSrc.visibility != View.GONE) {
                etSrc.visibility = View.GONE
            }
            viewModel.translate(
                LanguageHelper.getLanguageCode(positionFrom), LanguageHelper.getLanguageCode(
                    positionTo
                ), str, MyDatabase.getLanguageApp()
            )
            (context as? AdsEventCallback)?.onShowFullAds()
        }
        hideSoftKeyboard(activity)
        RatePrivivik.showDialogFeedbackIfNeeded(context)
    }

    // A query picked in this sheet goes into etSrc through historyCallback without starting a
    // translation.
    private fun showBottomSheetHistory() {
        showInput()
        hideSoftKeyboard(activity)
        Handler().postDelayed({
            try {
                val historyBottomSheetDialogFragment = HistoryBSDFragment()
                historyBottomSheetDialogFragment.setHistoryCallback(historyCallback)
                historyBottomSheetDialogFragment.show(
                    this.childFragmentManager,
                    historyBottomSheetDialogFragment.tag
                )
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }, 250)
    }

    // The positions are swapped and saved before changeText, because changeText decides analytics
    // and buttons by the new positions; setUpLanguage then reads the saved values back for the
    // labels.
    private fun swap() {
        rotateSwap()
        fadeLeft()
        fadeRight()
        val temp = positionFrom
        positionFrom = positionTo
        positionTo = temp
        preferencesHelper.setPositionTranslateFrom(positionFrom)
        preferencesHelper.setPositionTranslateTo(positionTo)
        changeText()
        setUpLanguage()
    }

    // Rotates 0 to 180 degrees about the button's centre; fillAfter keeps the end pose, and each
    // swap starts again from 0, so the angle never builds up.
    private fun rotateSwap() {
        val rotateAnimation =
            RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation.duration = 300
        rotateAnimation.fillAfter = true
        btnSwap.startAnimation(rotateAnimation)
    }

    // Slides tvSrc out, and the listener starts the slide-in only when the slide-out ends, so the
    // two never overlap; fadeLeft does the same for tvDes.
    private fun fadeRight() {
        val out = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_right)
        val add = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_left)
        out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                tvSrc.startAnimation(add)
            }
        })
        tvSrc.startAnimation(out)
    }

    private fun fadeLeft() {
        val out = AnimationUtils.loadAnimation(context, R.anim.fab_slide_out_to_left)
        val add = AnimationUtils.loadAnimation(context, R.anim.fab_slide_in_from_right)
        out.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                tvDes.startAnimation(add)
            }
        })
        tvDes.startAnimation(out)
    }

    // Acts only when there is both input and a result. The result, with newlines restored, becomes
    // the input, and the old input becomes mean and the result pane; the grammar buttons, the
    // analytics and the source pane are then redone for the swapped positions.
    private fun changeText() {
        // The elvis binds tighter than ">", so a null text counts as length 0.
        if (etSrc.text?.length ?: 0 > 0 && mean.isNotBlank()) {
            val temp = etSrc.text.toString()
            etSrc.setText(mean.replace("<br/>", "\n"), TextView.BufferType.EDITABLE)
            webViewResult.loadDataWithBaseURL(null, setupTextHtml(temp), "text/html", "utf-8", null)
            mean = temp
            if (positionTo == 41) {
                viewModel.analyticsDestination(mean, preferencesHelper.isShowFurigana(), isDarkMode())
            }
            if (positionTo != 41 || !LanguageHelper.isJapanese(mean) || mean.length < 8) {
                btn_grammar_analytics_output.visibility = View.GONE
            } else {
                btn_grammar_analytics_output.visibility = View.VISIBLE
            }
            // The source pane is redrawn only while it is showing, that is, after a translation;
            // otherwise etSrc stays as the visible editor.
            if (webView.visibility != View.GONE) {
                val text = etSrc.text.toString()
                webView.loadDataWithBaseURL(null, setupTextHtml(text), "text/html", "utf-8", null)
                if (etSrc.visibility != View.GONE) etSrc.visibility = View.GONE
                if (positionFrom != 41 || !LanguageHelper.isJapanese(text) || text.length < 8) {
                    btn_grammar_analytics.visibility = View.GONE
                } else {
                    btn_grammar_analytics.visibility = View.VISIBLE
                }
                if (positionFrom == 41) {
                    viewModel.analyticsSource(text, preferencesHelper.isShowFurigana(), isDarkMode())
                }
            }
        }
    }

    // Without a context nothing happens. Without permission, setStartActivity(true) is called on a
    // BaseActivity host and then request 68 is made; with permission, capture starts with
    // IS_FOR_RESULT set and returns under 111.
    private fun checkCamPermission() {
        if (context == null) return
        showInput()
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (activity is BaseActivity) {
                (activity as BaseActivity?)?.setStartActivity(true)
            }
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 68)
        } else {
            val intent = Intent(context, CaptureActivity::class.java)
            val bundle = Bundle()
            bundle.putBoolean("IS_FOR_RESULT", true)
            intent.putExtras(bundle)
            startActivityForResult(intent, 111)
        }
        trackEvent("click", "camera", "true")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first grant result is checked, since the only permission requested under 68
            // is the camera.
            68 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(context, CaptureActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean("IS_FOR_RESULT", true)
                intent.putExtras(bundle)
                startActivityForResult(intent, 111)
            } else {
                Toast.makeText(context, getString(R.string.error_camera_permission_deny), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    // Code 1 appends the first recognition result to the current text; code 111 replaces the text
    // with the "text_OCR" extra; code 2511 reloads the labels and translates. After a text change
    // the caret moves to the end, and an IndexOutOfBoundsException there is caught.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (!result.isNullOrEmpty()) {
                    etSrc.setText(etSrc.text.toString() + result[0])
                    try {
                        etSrc.setSelection(etSrc.text.length)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
            111 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val s = data.getStringExtra("text_OCR")
                if (!s.isNullOrEmpty()) {
                    etSrc?.setText(s)
                    try {
                        etSrc.setSelection(etSrc.text.length)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
            2511 -> if(resultCode == Activity.RESULT_OK) {
                setUpLanguage()
                translate()
            }
        }
    }

    // The colour depends on night mode and "\n" becomes "<br/>"; nothing is escaped here, so
    // callers pass text that is already escaped or that is meant as markup.
    private fun setupHtml(text: String): String = if (isDarkMode()) {
        "<p  style=\"color: #ffffff\">" + text.replace("\n", "<br/>") + "</p>"
    } else {
        "<p  style=\"color: #525252\">" + text.replace("\n", "<br/>") + "</p>"
    }

    // For example, "a<b\nc" becomes "a&lt;b<br/>c" inside the coloured paragraph.
    private fun setupTextHtml(text: String): String = setupHtml(TextUtils.htmlEncode(text))

    // Masks uiMode down to its night bits and checks whether the night flag is set.
    private fun isDarkMode(): Boolean = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    // A query of only whitespace or control characters is ignored; otherwise the query fills etSrc
    // with the caret at the end, and no translation starts.
    private val historyCallback: HistoryCallback by lazy {
        object : HistoryCallback {
            override fun onSearch(query: String, type: String) {
                if (query.trim { it <= ' ' }.isNotEmpty()) {
                    etSrc.setText(query)
                    try {
                        etSrc.setSelection(etSrc.text.length)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    // Tapping a history row fills etSrc and translates at once, unlike a pick from the history
    // sheet.
    private val itemHistoryCallback: StringCallback by lazy {
        object : StringCallback {
            override fun execute(str: String) {
                if (str.isNotBlank()) {
                    etSrc.setText(str)
                    translate()
                }
            }
        }
    }

    // lazy keeps a single instance, so the removeObserver call inside it detaches exactly the
    // observer that onClick attached. SUCCESS with items opens the grammar list; SUCCESS with none
    // shows a toast; any other non-LOADING state picks its message by network state.
    private val observerGrammarAnalytics: Observer<DataResource<List<GrammarAnalytics.Grammar>>> by lazy {
        Observer<DataResource<List<GrammarAnalytics.Grammar>>> {
            when (it.status) {
                DataResource.Status.LOADING -> {
                    progressBar.visibility = View.VISIBLE
                }
                DataResource.Status.SUCCESS -> {
                    if (!it.data.isNullOrEmpty()) {
                        DialogHelper.showListGrammar(requireContext(), it.data, object : VoidCallback {
                            override fun execute() {
                                context?.let { ctx ->
                                    if (ctx is BaseActivity) {
                                        ctx.setStartActivity(true)
                                    }
                                }
                            }
                        })
                    } else {
                        Toast.makeText(context, R.string.no_grammar_found, Toast.LENGTH_SHORT).show()
                    }
                    progressBar.visibility = View.GONE
                }
                else -> {
                    progressBar.visibility = View.GONE
                    Toast.makeText(
                        context,
                        if (isNetWork(context)) R.string.something_went_wrong else R.string.error_no_internet_connect_continue,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Runs once the answer (success or error) is handled; LOADING keeps the observer.
            if (it.status != DataResource.Status.LOADING) viewModel.grammarAnalytics.removeObserver(observerGrammarAnalytics)
        }
    }

    // Only methods marked @JavascriptInterface are callable from page script; the clicked word is
    // passed straight to the callback.
    class JavaScriptInterface(private val onClickTextCallback: StringCallback) {

        @JavascriptInterface
        fun onClickText(text: String) {
            onClickTextCallback.execute(text)
        }
    }

    // Opens SearchWordActivity for the clicked word, with the fixed extras "javi" and "WORD".
    private val onClickTextCallback: StringCallback by lazy {
        object : StringCallback {
            override fun execute(str: String) {
                val intent = Intent(context, SearchWordActivity::class.java)
                intent.putExtra("TYPE_WORD", "javi")
                intent.putExtra("Type", "WORD")
                intent.putExtra("WORD", str)
                startActivity(intent)
            }
        }
    }

    // Keeps etSrc in step with the handwriting sheet: characters are appended, backspace drops the
    // last char, and onSearch ignores its query and translates what etSrc already holds. The caret
    // is moved to the end after each change, with the same IndexOutOfBoundsException guard.
    private val handWriteEventCallback: HandWriteEventCallback by lazy {
        object : HandWriteEventCallback {
            override fun onShowKeyboard() {
                etSrc.requestFocusFromTouch()
                showSoftKeyboard(context, etSrc?.findFocus())
            }

            override fun onBackspace() {
                if (etSrc.text.toString().isNotEmpty()) {
                    etSrc.setText(etSrc.text.toString().substring(0, etSrc.text.toString().length - 1))
                    try {
                        etSrc.setSelection(etSrc.text.length)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onSearch(query: String) {
                translate()
            }

            override fun onSelectWord(word: String) {
                etSrc.setText(etSrc.text.toString() + word)
                try {
                    etSrc.setSelection(etSrc.text.length)
                } catch (e: IndexOutOfBoundsException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
