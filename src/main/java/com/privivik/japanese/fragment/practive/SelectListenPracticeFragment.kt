/*
 * Runs a four-choice quiz in which each question shows a prompt word, or plays it aloud in
 * "listen" mode, and the user taps one of four answers. Once the activity-scoped view model's
 * entry list is non-empty, showQuestion advances the view model and picks the column to quiz.
 * loadAnswer then sets the correct answer and an optional extra choice taken from the list, and
 * starts GetRandomAnswers to fetch the other choices in the background. Its callback passes them
 * to hidePopup, which redraws the question and counters after a minimum delay. onClick grades a
 * tap, records it and calls showQuestion again, with correctAns and lastSelectedId carrying state
 * between these steps.
 */
package com.privivik.japanese.fragment.practive

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.privivik.japanese.R
import com.privivik.japanese.activity.practice.PracticeViewModel
import com.privivik.japanese.adapter.PracticeResultAdapter
import com.privivik.japanese.database.JLPTDatabase
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.listener.ListStringCallback
import com.privivik.japanese.model.PRACTICE_TYPE
import com.privivik.japanese.utils.LanguageHelper

import kotlinx.android.synthetic.main.fragment_select_listen_practice.*

import kotlin.random.Random

class SelectListenPracticeFragment : BaseFragment(), View.OnClickListener {

    /**
     * Shared with the host activity, so the entry list, current entry, counters and mode flags
     * outlive this fragment's view.
     */
    private val viewModel: PracticeViewModel by activityViewModels()

    /**
     * Popup that shows the correct answer after a wrong tap; it is built once in initPopupAnswer
     * and dismissed in hidePopup or when the quiz is closed.
     */
    private lateinit var answerPopupTv: TextView
    private lateinit var mPopupWindow: PopupWindow
    /**
     * View id of the last tapped answer, kept so hidePopup can restore that button's look; -1
     * until the first tap and matches no branch there.
     */
    private var lastSelectedId = -1
    /**
     * Correct answer for the current question, written by loadAnswer and compared in onClick with
     * the trimmed text of the tapped button.
     */
    private var correctAns: String = ""

    /**
     * Fetches `limit` random answer strings off the main thread and hands them to the callback on
     * the main thread in onPostExecute; a null result is dropped, so the callback is not called
     * for it.
     */
    class GetRandomAnswers(
        private val context: Context,
        private val limit: Int,
        private val onPos: ListStringCallback
    ) : AsyncTask<String, Void, MutableList<String>?>() {
        // params: entry type, question text, level, column
        override fun doInBackground(vararg params: String?): MutableList<String>? {
            // params[0] is the entry type and picks both the database and the query; any other
            // type uses only the question text and limit. params[1] to params[3] are
            // force-unwrapped, so a null there throws on the background thread.
            return when (params[0]) {
                "grammar", "grammarDetail", "grammar_detail" -> {
                    val instance = MyDatabase.getInstance(context)
                    instance.getRandomColumnGrammars(params[1]!!, params[2]!!, params[3]!!, limit).toMutableList()
                }

                "kanji" -> {
                    val instance = MyDatabase.getInstance(context)
                    instance.getRandomColumnKanjis(params[1]!!, params[2]!!, params[3]!!, limit).toMutableList()
                }

                "jlpt" -> {
                    val instance = JLPTDatabase.getInstance(context)
                    instance.getRandomMeans(params[1]!!, params[2]!!, params[3]!!, limit)
                }

                else -> {
                    val instance = MyDatabase.getInstance(context)
                    instance.getMeansRandom(params[1]!!, limit)
                }
            }
        }

        override fun onPostExecute(result: MutableList<String>?) {
            super.onPostExecute(result)
            // When the result is null the answers are never shown, and the buttons stay disabled,
            // because only hidePopup enables them.
            result?.let {
                onPos.execute(it)
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_listen_practice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In "listen" mode the prompt is heard rather than read, so the speaker button replaces
        // the word text.
        if (viewModel.typePickWord == "listen") {
            speakBtn.visibility = View.VISIBLE
            speakBtn.setOnClickListener(this)
            wordTv.visibility = View.GONE
        } else {
            speakBtn.visibility = View.GONE
            wordTv.visibility = View.VISIBLE
        }
        // Buttons stay disabled until hidePopup fills in the first set of answers.
        answerATv.isEnabled = false
        answerBTv.isEnabled = false
        answerCTv.isEnabled = false
        answerDTv.isEnabled = false
        answerATv.setOnClickListener(this)
        answerBTv.setOnClickListener(this)
        answerCTv.setOnClickListener(this)
        answerDTv.setOnClickListener(this)
        // LiveData delivers to observers only once the view lifecycle is started, after this
        // method returns, so initPopupAnswer has already set mPopupWindow before any question
        // runs.
        getListQuestion()
        initPopupAnswer()
    }

    private fun getListQuestion() {
        // Every non-empty emission of the list calls showQuestion, which advances to the next
        // question.
        viewModel.mEntries.observe(viewLifecycleOwner, Observer { entries ->
                if (!entries.isNullOrEmpty()) {
                    showQuestion()
                }
            })
    }

    /**
     * Each handled branch calls viewModel.next() first and shows the results dialog when it
     * returns true. Type and mode pairs with no branch, such as GRAMMAR outside "select", do
     * nothing.
     */
    private fun showQuestion() {
        when (viewModel.type) {
            PRACTICE_TYPE.KANJI -> {
                questionTv.setText(R.string.question_kanji)
                if (viewModel.next()) {
                    showDialogFinish()
                } else {

                    // Modes other than "mean" are passed straight through as the column, so
                    // loadAnswer picks a matching branch such as "kun" or "on", or falls to its
                    // default.
                    if (viewModel.typePickWord != "mean") {
                        loadAnswer(viewModel.typePickWord)
                    } else {
                        if (Random.nextBoolean()) {
                            // "detail" and "mean" both reach the default branch of loadAnswer and
                            // give the same correct answer; the database name changes only the
                            // column used for the random choices.
                            loadAnswer(
                                if (MyDatabase.getDatabaseName() != "javn3")
                                    "detail"
                                else "mean"
                            )
                        } else {
                            // "kanji" reverses the question: the meaning is shown and the word is
                            // the answer.
                            loadAnswer("kanji")
                        }
                    }
                }
            }

            PRACTICE_TYPE.ENTRY -> {
                if (viewModel.typePickWord == "listen" || viewModel.typePickWord == "select") {
                    if (viewModel.next()) {
                        showDialogFinish()
                    } else {
                        if (viewModel.typePickWord == "listen") {
                            questionTv.setText(R.string.question_listen_word)
                        } else {
                            questionTv.setText(R.string.question_select_word)
                        }
                        // An empty column sends loadAnswer to its default branch: the word is
                        // shown and its meaning is the answer.
                        loadAnswer("")
                    }
                }
            }

            PRACTICE_TYPE.JLPT_WORD -> {
                if (viewModel.typePickWord == "listen" || viewModel.typePickWord == "select") {
                    if (viewModel.next()) {
                        showDialogFinish()
                    } else {
                        if (viewModel.typePickWord == "listen") {
                            questionTv.setText(R.string.question_listen_word)
                            // Listening always asks for the meaning; reading picks at random
                            // between the meaning and the reversed "word" question.
                            loadAnswer("mean")
                        } else {
                            questionTv.setText(R.string.question_select_word)
                            loadAnswer(if (Random.nextBoolean()) "mean" else "word")
                        }
                    }
                }
            }

            PRACTICE_TYPE.GRAMMAR -> {
                if (viewModel.typePickWord == "select") {
                    if (viewModel.next()) {
                        showDialogFinish()
                    } else {
                        if (viewModel.entry == null || context == null) {
                            return
                        }
                        questionTv.setText(R.string.question_grammar)
                        // "struct" reverses the question to show the meaning; "struct_vi" takes
                        // the default branch and shows the word.
                        loadAnswer(
                            if (Random.nextBoolean()) "struct_vi" else "struct",
                        )
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * Shows a results dialog that cannot be cancelled, with an adapter over the whole entry list,
     * which must be non-null here. OK closes the popup and leaves the screen; Retry resets the
     * view model and starts the quiz again through showQuestion.
     */
    private fun showDialogFinish() {
        val context = requireContext()
        val dialog = Dialog(context)
        dialog.apply {
            setCancelable(false)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_practice_finish)
            val btnOk: AppCompatButton = findViewById(R.id.btnOk)
            val btnRetry: AppCompatButton = findViewById(R.id.btnRetry)
            val rcvAnswers: RecyclerView = findViewById(R.id.resultRv)
            rcvAnswers.adapter = PracticeResultAdapter(viewModel.mEntries.value!!, viewModel.typePickWord)
            btnOk.setOnClickListener {
                if (mPopupWindow.isShowing) {
                    mPopupWindow.dismiss()
                }
                dismiss()
                activity?.onBackPressed()
            }
            btnRetry.setOnClickListener {
                dismiss()
                viewModel.reset()
                showQuestion()
            }
        }
        // The dialog is not shown once the fragment is detached from its activity.
        if (!isDetached) dialog.show()
    }

    @SuppressLint("SetTextI18n")
    private fun loadAnswer(column: String) {
        viewModel.entry?.let { entry ->
            context ?: return
            var wordTmp = entry.word!!
            correctAns = entry.mean!!.trim()
            var anotherTmp: String? = null
            // number of random answers to fetch; one less when a fake answer from the list is used
            var num = 3
            // random() throws on an empty list; showQuestion is only reached after the observer
            // has seen a non-empty list.
            val fakeWord = viewModel.mEntries.value!!.random()
            when (column) {
                "struct", "word", "kanji" -> {
                    wordTmp = entry.mean!!
                    correctAns = entry.word!!.trim()
                    // The comparison is against the meaning because wordTmp now holds entry.mean,
                    // so the extra choice is skipped when the random entry has the same meaning.
                    if (fakeWord.mean != wordTmp) {
                        anotherTmp = fakeWord.word
                        num = 2
                    }
                }

                "kun" -> {
                    correctAns = entry.kun!!.trim()
                    if (fakeWord.word != wordTmp) {
                        anotherTmp = fakeWord.kun
                        num = 2
                    }
                }

                "on" -> {
                    correctAns = entry.on!!.trim()
                    if (fakeWord.word != wordTmp) {
                        anotherTmp = fakeWord.on
                        num = 2
                    }
                }

                else -> {
                    if (viewModel.type == PRACTICE_TYPE.ENTRY && !LanguageHelper.isAllJapanese(wordTmp)) {
                        if (fakeWord.mean != wordTmp) {
                            anotherTmp = fakeWord.word
                            num = 2
                        }
                    } else {
                        if (fakeWord.word != wordTmp) {
                            anotherTmp = fakeWord.mean
                            correctAns = entry.mean!!.trim()
                            num = 2
                        }
                    }
                }
            }
            // Taken before the fetch, so the callback can keep at least 1.5 s between this request
            // and showing the new answers. During that time the coloured button and the popup from
            // the last tap stay on screen.
            val startTime = System.currentTimeMillis()
            val execute = GetRandomAnswers(
                requireContext(),
                num,
                object :
                    ListStringCallback {

                    override fun execute(strings: MutableList<String>) {
                        // The fragment may have left its activity while the query ran, so the
                        // result is dropped.
                        if (activity == null || requireActivity().isFinishing) {
                            return
                        }
                        // correctAns is read at callback time, which is after the when-block above
                        // has set it for this question.
                        strings.add(correctAns)
                        anotherTmp?.let { strings.add(it) }
                        val endTime = System.currentTimeMillis()
                        val timeDelta = endTime - startTime
                        val waiting = 1500L
                        // For example, a 400 ms fetch waits a further 1100 ms, while a 2000 ms
                        // fetch shows the answers at once.
                        if (timeDelta > waiting) {
                            hidePopup(wordTmp, strings, 0)
                        } else {
                            hidePopup(wordTmp, strings, waiting - timeDelta)
                        }
                    }

                    override fun onError(message: String) {

                    }

                })
            // The thread pool lets this fetch run in parallel, rather than queue behind other
            // AsyncTasks on the default serial executor. The argument order must match
            // doInBackground: type, prompt, level, column.
            execute.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                viewModel.entry!!.type, wordTmp, viewModel.level, column
            )
        }
    }

    /**
     * Builds the popup once, with its width wrapping the content and its height fixed at 300 px.
     * The elevation is only set on Lollipop or later, where that property exists, and the touch
     * listener returns false so touches on the content are not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Suppress("DEPRECATION")
    private fun initPopupAnswer() {
        val context = requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customView = inflater.inflate(R.layout.popup_answer, null)
        mPopupWindow = PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, 300)
        answerPopupTv = customView.findViewById(R.id.text_popup_show_answer)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.elevation = 5.0f
        }
        customView.setOnTouchListener { _, _ ->
            false
        }
        mPopupWindow.animationStyle = R.style.popup_window_animation
    }

    /**
     * The speaker button replays the current word. An answer tap first disables all four buttons
     * so a second tap cannot be graded, then colours the tapped one by whether its trimmed text
     * equals correctAns.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.speakBtn) {
            viewModel.entry?.let {
                if (viewModel.typePickWord == "listen") {
                    viewModel.onSpeak(
                        it.word!!, LanguageHelper.isJapanese(it.word), null
                    )
                }
            }
        } else {
            answerATv.isEnabled = false
            answerBTv.isEnabled = false
            answerCTv.isEnabled = false
            answerDTv.isEnabled = false
            lastSelectedId = v.id
            val isTrue = when (lastSelectedId) {
                R.id.answerATv -> {
                    answerATv.setBackgroundResource(
                        if (correctAns == answerATv.text.toString().trim()) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                    answerATv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    correctAns == answerATv.text.toString().trim()
                }

                R.id.answerBTv -> {
                    answerBTv.setBackgroundResource(
                        if (correctAns == answerBTv.text.toString().trim()) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                    answerBTv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    correctAns == answerBTv.text.toString().trim()
                }

                R.id.answerCTv -> {
                    answerCTv.setBackgroundResource(
                        if (correctAns == answerCTv.text.toString().trim()) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                    answerCTv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    correctAns == answerCTv.text.toString().trim()
                }

                R.id.answerDTv -> {
                    answerDTv.setBackgroundResource(
                        if (correctAns == answerDTv.text.toString().trim()) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                    answerDTv.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    correctAns == answerDTv.text.toString().trim()
                }

                else -> false
            }

            if (!isTrue) {
                // The popup text is set from correctAns before showQuestion runs, because
                // loadAnswer overwrites correctAns with the next question's answer.
                mPopupWindow.showAtLocation(mRootLayout, Gravity.LEFT, 0, 0)
                answerPopupTv.text = correctAns
                // A wrong answer is recorded as 0 and a right one as 1; only right answers raise
                // numCorrect.
                viewModel.setRemember(requireContext(), 0)
            } else {
                viewModel.numCorrect++
                viewModel.setRemember(requireContext(), 1)
            }
            // The next question starts loading at once, and its answers replace these ones only
            // after the delay in hidePopup.
            showQuestion()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun hidePopup(wordTmp: String?, strings: MutableList<String>, timeDelay: Long) {
        Handler().postDelayed({
            if (activity == null || requireActivity().isFinishing) {
                return@postDelayed
            }
            viewModel.entry?.let {
                if (viewModel.typePickWord == "listen") {
                    viewModel.onSpeak(
                        it.word!!, LanguageHelper.isJapanese(it.word), null
                    )
                }
            }
            if (mPopupWindow.isShowing) {
                mPopupWindow.dismiss()
            }
            when (lastSelectedId) {
                R.id.answerATv -> {
                    answerATv.setBackgroundResource(R.drawable.bg_border_button)
                    answerATv.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryText))
                }

                R.id.answerBTv -> {
                    answerBTv.setBackgroundResource(R.drawable.bg_border_button)
                    answerBTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryText))
                }

                R.id.answerCTv -> {
                    answerCTv.setBackgroundResource(R.drawable.bg_border_button)
                    answerCTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryText))
                }

                R.id.answerDTv -> {
                    answerDTv.setBackgroundResource(R.drawable.bg_border_button)
                    answerDTv.setTextColor(ContextCompat.getColor(requireContext(), R.color.primaryText))
                }
            }

            // Shows progress as the current question number over the total number of entries.
            textProgress.text = "${viewModel.currentQuestion}/${viewModel.mEntries.value!!.size}"
            textNumCorrect.text = viewModel.numCorrect.toString()
            // Counts answered questions as currentQuestion - 1; for example, question 5 with 3
            // correct shows 1 wrong.
            textNumWrong.text = (viewModel.currentQuestion - 1 - viewModel.numCorrect).toString()
            wordTv.text = wordTmp
            try {
                // Shuffling puts the correct answer at a random position. With fewer than four
                // strings the exception is caught and logged, and the remaining buttons keep their
                // previous text.
                strings.shuffle()
                answerATv.text = strings[0]
                answerBTv.text = strings[1]
                answerCTv.text = strings[2]
                answerDTv.text = strings[3]
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }

            // Buttons become tappable again only once new answers are in place, ending the lock
            // set in onClick.
            answerATv.isEnabled = true
            answerBTv.isEnabled = true
            answerCTv.isEnabled = true
            answerDTv.isEnabled = true
        }, timeDelay)
    }
}
