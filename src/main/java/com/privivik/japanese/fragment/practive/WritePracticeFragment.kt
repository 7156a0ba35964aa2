/*
 * Runs a typed-answer quiz over the entries in an activity-scoped PracticeViewModel. When the
 * entries LiveData emits a non-empty list, showQuestion clears the input and either shows the view
 * model's next entry or, when next() returns true, opens the result dialog. The user types an
 * answer and taps check: onClick normalizes the text, checkAnswer compares it with the expected
 * answer, the view model records the outcome, and after 1.5 seconds the next question appears. The
 * answer and isChecking fields are the per-question state, and showQuestion resets both.
 */
package com.privivik.japanese.fragment.practive

import android.app.Dialog
import android.os.Handler
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.privivik.japanese.R
import com.privivik.japanese.activity.practice.PracticeViewModel
import com.privivik.japanese.adapter.PracticeResultAdapter
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.PRACTICE_TYPE
import java.util.regex.Pattern
import kotlin.random.Random

class WritePracticeFragment : BaseFragment(), View.OnClickListener {

    private val viewModel: PracticeViewModel by activityViewModels()
    /**
     * Expected text for the current question. showQuestion sets it from the entry, and checkAnswer
     * then normalizes it in place.
     */
    private var answer = "unknown"
    /**
     * Blocks repeated check taps while the delayed move to the next question is pending.
     * showQuestion clears it.
     */
    private var isChecking = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_write_practice, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The answer panel starts hidden. Only the unknown or check actions reveal it.
        requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility = View.GONE
        listQuestion()
        requireView().findViewById<TextView>(R.id.unknownTv).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btnCheck).setOnClickListener(this)
    }

    private fun listQuestion() {
        // The observer is tied to the view's lifecycle. Each non-empty emission calls
        // showQuestion, which itself calls next(), so every emission advances one question.
        viewModel.mEntries.observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                showQuestion()
            }
        })
    }

    /**
     * Restores the check button's idle look, hides the answer panel and clears the input and
     * per-question state before loading the next entry. The answer panel's visibility is later
     * used by onClick to decide whether a correct answer counts.
     */
    private fun showQuestion() {
        requireView().findViewById<AppCompatButton>(R.id.btnCheck).background =
            ContextCompat.getDrawable(requireContext(), R.drawable.bg_border_button)
        requireView().findViewById<AppCompatButton>(R.id.btnCheck).setTextColor(
            ContextCompat.getColor(
                requireContext(), R.color.secondaryText
            )
        )
        if (requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility != View.GONE) {
            requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility = View.GONE
        }
        requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt).setHintTextColor(
            ContextCompat.getColor(
                requireContext(), R.color.base
            )
        )
        requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt).setText("")
        answer = "unknown"
        isChecking = false
        // ENTRY mode always shows the word and expects its meaning. Every other type picks the
        // direction at random for each question.
        when (viewModel.type) {
            PRACTICE_TYPE.ENTRY -> {
                // A true result from next() is treated as the end of the session, so the result
                // dialog opens instead of a question.
                if (viewModel.next()) {
                    showDialogResult()
                } else {
                    if (viewModel.entry != null) {
                        requireView().findViewById<TextView>(R.id.wordTv).text =
                            viewModel.entry!!.word
                        // The !! on mean throws if the entry has no meaning, so entries used here
                        // must carry one.
                        answer = viewModel.entry!!.mean!!
                        requireView().findViewById<TextView>(R.id.answerTv).text = answer
                        requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt)
                            .setHint(R.string.enter_mean_of_word_above)
                        requireView().findViewById<TextView>(R.id.questionTv).text =
                            getString(R.string.enter_mean_of_word_below)
                        // Progress is the current question number over the list size, for example
                        // "3/10".
                        requireView().findViewById<TextView>(R.id.textProgress).text =
                            "${viewModel.currentQuestion}/${viewModel.mEntries.value!!.size}"
                        requireView().findViewById<TextView>(R.id.textNumCorrect).text =
                            "${viewModel.numCorrect}"
                        // The wrong count is derived rather than stored: questions before the
                        // current one minus correct ones. On question 5 with 3 correct, this shows
                        // 5 - 1 - 3 = 1.
                        requireView().findViewById<TextView>(R.id.textNumWrong).text =
                            "${viewModel.currentQuestion - 1 - viewModel.numCorrect}"
                    }

                }
            }
            else -> {
                if (viewModel.next()) {
                    showDialogResult()
                } else {
                    if (viewModel.entry != null) {
                        // Randomly ask either for the meaning of a word or for the word of a meaning
                        if (Random.nextBoolean()) {
                            requireView().findViewById<TextView>(R.id.wordTv).text =
                                viewModel.entry!!.word
                            answer = viewModel.entry!!.mean!!
                            requireView().findViewById<TextView>(R.id.answerTv).text = answer
                            requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt)
                                .setHint(R.string.enter_mean_of_word_above)
                            requireView().findViewById<TextView>(R.id.questionTv).text =
                                getString(R.string.enter_mean_of_word_below)
                        } else {
                            requireView().findViewById<TextView>(R.id.wordTv).text =
                                viewModel.entry!!.mean
                            answer = viewModel.entry!!.word!!
                            requireView().findViewById<TextView>(R.id.answerTv).text = answer
                            requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt)
                                .setHint(R.string.enter_word_of_mean_above)
                            requireView().findViewById<TextView>(R.id.questionTv).text =
                                getString(R.string.enter_word_of_mean_below)
                        }
                        requireView().findViewById<TextView>(R.id.textProgress).text =
                            "${viewModel.currentQuestion}/${viewModel.mEntries.value!!.size}"
                        requireView().findViewById<TextView>(R.id.textNumCorrect).text =
                            "${viewModel.numCorrect}"
                        requireView().findViewById<TextView>(R.id.textNumWrong).text =
                            "${viewModel.currentQuestion - 1 - viewModel.numCorrect}"
                    }

                }
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and lists every entry through PracticeResultAdapter.
     * Its two buttons give the only ways to leave it: OK goes back, and Retry resets the view
     * model and starts over.
     */
    private fun showDialogResult() {
        val dialog = Dialog(requireContext())
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_practice_finish)
        val btnOk = dialog.findViewById<AppCompatButton>(R.id.btnOk)
        val btnRetry = dialog.findViewById<AppCompatButton>(R.id.btnRetry)
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.resultRv)
        recyclerView.adapter =
            PracticeResultAdapter(viewModel.mEntries.value!!, viewModel.typePickWord)
        btnOk.setOnClickListener {
            dialog.dismiss()
            activity?.onBackPressed()
        }
        btnRetry.setOnClickListener {
            dialog.dismiss()
            // The reset must happen before showQuestion, because showQuestion advances with next()
            // from whatever position the view model holds.
            viewModel.reset()
            showQuestion()
        }
        // The dialog is shown only while the fragment is attached.
        if (!isDetached) dialog.show()
    }

    override fun onClick(view: View) {
        when {
            // Reveals the answer panel with the correct-answer background and prompts the user to
            // copy the answer into the input. Because the panel is then visible, a later correct
            // check records 0 instead of counting.
            view.id == R.id.unknownTv -> {
                requireView().findViewById<LinearLayout>(R.id.layoutAnswer).background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_answer_correct)
                requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt).setText("")
                if (requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility != View.VISIBLE) {
                    requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility =
                        View.VISIBLE
                }
                requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt)
                    .setHint(R.string.message_copy_correct_answer)
                requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt)
                    .setHintTextColor(
                        ContextCompat.getColor(
                            requireContext(), R.color.material_deep_orange_300
                        )
                    )
            }
            view.id == R.id.btnCheck -> {
                val textAnswer =
                    requireView().findViewById<AppCompatEditText>(R.id.enterAnswerEdt).text?.toString()
                // Blank input returns before isChecking is set, so the user can still type and
                // check again.
                if (textAnswer.isNullOrBlank()) return
                if (isChecking) return
                isChecking = true
                var input = textAnswer
                // Newlines become ", " so multi-line input matches the comma-separated form. For
                // example, "dog\nhound" becomes "dog, hound".
                input = input.replace("\n", ", ")
                // The trim drops every character at or below a space, including control
                // characters. toLowerCase uses the default locale, the same as for the answer in
                // checkAnswer.
                input = input.trim { it <= ' ' }.toLowerCase()
                requireView().findViewById<AppCompatButton>(R.id.btnCheck)
                    .setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                val isCorrect = checkAnswer(input)
                // The answer counts only when it is correct and the panel was still hidden,
                // meaning the user did not press unknown first. Every other case records 0.
                if (isCorrect &&
                    requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility != View.VISIBLE
                ) {
                    viewModel.numCorrect += 1
                    viewModel.setRemember(
                        requireContext(), 1
                    )
                } else {
                    viewModel.setRemember(
                        requireContext(), 0
                    )
                }
                // The colours depend only on isCorrect, so an answer copied after pressing unknown
                // still shows the correct background even though it scored 0.
                requireView().findViewById<AppCompatButton>(R.id.btnCheck).background =
                    ContextCompat.getDrawable(
                        requireContext(), if (isCorrect) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                requireView().findViewById<LinearLayout>(R.id.layoutAnswer).background =
                    ContextCompat.getDrawable(
                        requireContext(), if (isCorrect) {
                            R.drawable.bg_answer_correct
                        } else {
                            R.drawable.bg_answer_incorrect
                        }
                    )
                if (requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility != View.VISIBLE) {
                    requireView().findViewById<LinearLayout>(R.id.layoutAnswer).visibility =
                        View.VISIBLE
                }
                // This Handler is bound to the current thread's looper. After 1500 ms it shows the
                // next question, but only if the activity is still attached and not finishing.
                Handler().postDelayed({
                    if (activity != null && !requireActivity().isFinishing) showQuestion()
                }, 1500)
            }
        }
    }

    /**
     * Tries matches from strictest to loosest and returns true on the first hit: an exact match,
     * then the input as one comma-separated item, then the input followed by at most one extra
     * character. Only when the answer contains "$" does it make a final comparison after stripping
     * parts of the answer.
     */
    private fun checkAnswer(input: String): Boolean {
        // The answer is normalized exactly like the input in onClick, so the exact comparison is
        // fair. The normalized value is stored back into the field, while answerTv keeps the
        // original text.
        answer = answer.replace("\n", ", ")
        answer = answer.trim { it <= ' ' }.toLowerCase()
        if (input == answer) return true
        // Pattern.quote makes the typed text literal, so characters like "(" or "." do not act as
        // regex. This matches when the input starts the answer or follows a comma, and is followed
        // by optional spaces and a comma, e.g. "dog" against "dog, hound".
        if (Pattern.compile(
                String.format(
                    "%s%s%s%s", "(?:^|,\\s*)", Pattern.quote(input), "\\s*?", ","
                )
            ).matcher(answer).find()
        ) return true
        // matches() needs the whole answer to be the input, then optional spaces, then at most one
        // character. So "dog" matches "dog." or "dogs" but not "dog house".
        if (Pattern.compile(
                String.format(
                    "%s%s%s", Pattern.quote(input), "\\s*?", ".?"
                )
            ).matcher(answer).matches()
        ) return true
        // Only answers containing "$" are stripped. Each parenthesized group is removed lazily,
        // and square brackets are dropped while their contents are kept. For example, "x$ [y] (z)"
        // becomes "x$ y ".
        if (answer.contains("$")) {
            answer = answer.replace("\\(.*?\\)".toRegex(), "")
            answer = answer.replace("[", "")
            answer = answer.replace("]", "")
        }
        // Without "$" this repeats the first exact comparison, so it returns false.
        return input == answer
    }
}
