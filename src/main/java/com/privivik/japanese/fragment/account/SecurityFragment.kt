/*
 * Runs the account screen's password-change form and its log-out link, working through the
 * ProfileViewModel it shares with the host activity. When the view is created, the log-out text
 * becomes a whole-string clickable link and the three password fields get listeners. Every edit
 * reruns validate, which sets or clears each field's error and enables the save button. Save, or
 * Done on the confirm field, calls changePassword, which sends the request through the view model.
 * An observer on the response clears the form when the server reports status 200.
 */
package com.privivik.japanese.fragment.account

import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.privivik.japanese.R
import com.privivik.japanese.activity.account.ProfileActivity
import com.privivik.japanese.activity.account.ProfileViewModel
import com.privivik.japanese.fragment.BaseFragment
import com.privivik.japanese.model.DataResource
import kotlinx.android.synthetic.main.fragment_security.view.*

class SecurityFragment : BaseFragment(), TextWatcher, TextView.OnEditorActionListener,
    View.OnClickListener {

    // Scoped to the activity, so email and mResponseChangePassword are shared with the host
    // activity and its other fragments.
    private val viewModel: ProfileViewModel by activityViewModels()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_security, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val spannableDocumentation = SpannableString(getString(R.string.logout_all))
        val clickableSpanDocumentation = object : ClickableSpan() {
            override fun onClick(view: View) {
                // The link logs out only when the host is a ProfileActivity; under any other
                // activity a click does nothing.
                when (val activity = activity) {
                    is ProfileActivity -> {
                        activity.logout()
                    }
                }
            }

            // Turns off the underline that ClickableSpan draws by default; the underline that
            // shows comes from the UnderlineSpan added below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        spannableDocumentation.setSpan(
            clickableSpanDocumentation,
            0,
            spannableDocumentation.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableDocumentation.setSpan(
            UnderlineSpan(),
            0,
            spannableDocumentation.length,
            0
        )
        requireView().textLogout.text = spannableDocumentation
        // Without LinkMovementMethod the TextView does not send touches to the ClickableSpan, so
        // the link would never fire.
        requireView().textLogout.movementMethod = LinkMovementMethod.getInstance()
        requireView().inputPassword.addTextChangedListener(this)
        requireView().inputNewPassword.addTextChangedListener(this)
        requireView().inputConfirmPassword.addTextChangedListener(this)
        // Only the confirm field handles the keyboard action, since it is the last of the three
        // inputs.
        requireView().inputConfirmPassword.setOnEditorActionListener(this)
        requireView().btnSave.setOnClickListener(this)
        getResponseChangePassword()
    }

    private fun getResponseChangePassword() {
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        // Non-SUCCESS states, a null body, and statuses other than 200 all leave the form as it
        // is.
        viewModel.mResponseChangePassword.observe(viewLifecycleOwner, Observer { resource ->
            when (resource.status) {
                DataResource.Status.SUCCESS -> {
                    resource.data?.let {
                        it.status?.let { status ->
                            if (status == 200) {
                                // Each setText("") fires afterTextChanged; once all three are
                                // empty, validate returns false early, which disables btnSave.
                                // Marks set during the earlier partial clears are removed here.
                                requireView().inputPassword.setText("")
                                requireView().inputNewPassword.setText("")
                                requireView().inputConfirmPassword.setText("")
                                requireView().inputPassword.error = null
                                requireView().inputNewPassword.error = null
                                requireView().inputConfirmPassword.error = null
                                // Clearing focus after the reset leaves no field active.
                                requireView().inputPassword.clearFocus()
                                requireView().inputNewPassword.clearFocus()
                                requireView().inputConfirmPassword.clearFocus()
                            }
                        }
                    }
                }
                else -> {}
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnSave -> changePassword()
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                // Passing isAutoFocus moves focus to the first invalid field, so a failed Done
                // lands the cursor where the user must fix input.
                val isValidate = validate(
                    requireView().inputPassword.text.toString(),
                    requireView().inputNewPassword.text.toString(),
                    requireView().inputConfirmPassword.text.toString(), isAutoFocus = true
                )
                if (isValidate) {
                    changePassword()
                    requireView().inputConfirmPassword?.clearFocus()
                }
            }
        }
        // Returning false lets the TextView also run its default handling of the action.
        return false
    }

    // Does not validate again; the button path relies on btnSave being enabled only after validate
    // passed in afterTextChanged.
    private fun changePassword() {
        val oldPassword = requireView().inputPassword.text.toString()
        val newPassword = requireView().inputNewPassword.text.toString()

        // With no email in the view model, the user sees a toast and no request is sent.
        if (viewModel.email.isEmpty()) {
            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }

        viewModel.changePassword(oldPassword, newPassword)
    }

    // Any edit to any of the three fields validates all of them. For example, typing one character
    // into the current-password field also shows errors on the empty new and confirm fields.
    override fun afterTextChanged(p0: Editable?) {
        requireView().btnSave.isEnabled = validate(
            requireView().inputPassword.text.toString(),
            requireView().inputNewPassword.text.toString(),
            requireView().inputConfirmPassword.text.toString()
        )
    }

    override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
    }

    // Rules: current password 4 to 20 characters, new and confirm 6 to 20, and confirm equal to
    // new. For example, "abcd", "secret1", "secret2" passes both length checks, then fails the
    // match, so confirm shows error_repass_not_match and the result is false.
    private fun validate(
        password: String,
        newPassword: String,
        confirmPassword: String,
        isAutoFocus: Boolean = false
    ): Boolean {
        var validate = true
        // If all three fields are blank, including whitespace only, it returns before any error is
        // set or cleared.
        if (password.isBlank() && newPassword.isBlank() && confirmPassword.isBlank()) {
            return false
        }
        if (password.length < 4 || password.length > 20) {
            validate = false
            requireView().inputPassword.error = getString(R.string.validate_password)
            if (isAutoFocus) {
                requireView().inputPassword?.requestFocusFromTouch()
            }
        } else {
            requireView().inputPassword.error = null
        }
        // Focus only the first invalid field
        if (newPassword.length < 6 || newPassword.length > 20) {
            requireView().inputNewPassword.error = getString(R.string.validate_password)
            // While validate is still true, no earlier field failed, so this field is the first
            // invalid one.
            if (validate && isAutoFocus) {
                requireView().inputNewPassword?.requestFocusFromTouch()
            }
            validate = false
        } else {
            requireView().inputNewPassword.error = null
        }
        if (confirmPassword.length < 6 || confirmPassword.length > 20) {
            requireView().inputConfirmPassword.error = getString(R.string.validate_password)
            if (validate && isAutoFocus) {
                requireView().inputConfirmPassword?.requestFocusFromTouch()
            }
            validate = false
        } else if (newPassword != confirmPassword) {
            requireView().inputConfirmPassword.error = getString(R.string.error_repass_not_match)
            if (validate && isAutoFocus) {
                requireView().inputConfirmPassword?.requestFocusFromTouch()
            }
            validate = false
        } else {
            requireView().inputConfirmPassword.error = null
        }
        return validate
    }
}
