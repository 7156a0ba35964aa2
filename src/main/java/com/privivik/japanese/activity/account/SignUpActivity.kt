/*
 * Registers a new account by email. The user fills in an email, a password, a repeated password
 * and an optional invite email, then ticks a terms checkbox that enables the sign-up button.
 * signUp runs validate and then postSignUpEmail, which sends a JSON body through
 * AccountHelper.privivikApi. The call runs on an IO thread and reports on the main thread, where
 * the status code picks onSignUpSuccess or onSignUpFailed; both hide the shared progressDialog and
 * re-enable the button. On success the activity returns the email and password to its caller as an
 * OK result and finishes; the pending request lives in compositeDisposable until onDestroy clears
 * it.
 */
package com.privivik.japanese.activity.account

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.util.Patterns
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.utils.account.AccountHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.view.iosdialog.IOSDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_sign_up.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Listens for editor actions itself so that pressing done on the invite email field validates the
 * form.
 */
class SignUpActivity : BaseActivity(), TextView.OnEditorActionListener {
    /**
     * Holds the registration subscription so onDestroy can dispose it and no callback reaches the
     * views after the screen is gone.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Built on first access, which is the first sign-up attempt or onDestroy. It is not
     * cancelable, so it stays until a success, failure or destroy path dismisses it.
     */
    private val progressDialog by lazy {
        IOSDialog.Builder(this)
            .setSpinnerColorRes(android.R.color.white)
            .setMessageColorRes(android.R.color.white)
            .setMessage(R.string.creating_account)
            .setCancelable(false)
            .setMessageContentGravity(Gravity.END)
            .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        findViewByID()
        btn_signup.setOnClickListener {
            signUp()
        }
        // Makes only the part of the already-member text after the first question mark clickable,
        // or the whole text when there is none; tapping goes back. For a text such as "A? B" of
        // length 4, the span runs from index 2 to 4.
        val ss = SpannableString(getString(R.string.already_member))
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(textView: View) {
                onBackPressed()
            }

            // Turns off the span's own underline; the underline comes from the separate
            // UnderlineSpan laid over the same range.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        if (ss.contains("?")) {
            ss.setSpan(
                clickableSpan,
                ss.indexOf("?") + 1,
                ss.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.setSpan(
                UnderlineSpan(),
                ss.indexOf("?") + 1,
                ss.length,
                0
            )
        } else {
            ss.setSpan(clickableSpan, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ss.setSpan(
                UnderlineSpan(),
                0,
                ss.length,
                0
            )
        }
        link_login.text = ss
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        link_login.movementMethod = LinkMovementMethod.getInstance()
        // Links only the title_terms substring when present, else the whole text. Tapping opens
        // TermOfUseActivity with REQUEST_TERM so onActivityResult can tick the checkbox.
        val text = SpannableString(getString(R.string.term_of_use))
        val clickableSpanTerm = object : ClickableSpan() {
            override fun onClick(textView: View) {
                startActivityForResult(Intent(this@SignUpActivity, TermOfUseActivity::class.java), REQUEST_TERM)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        val titleTerms = getString(R.string.title_terms)
        if (text.contains(titleTerms)) {
            // Example: if title_terms is found at index 10 and is 5 characters long, the span
            // covers 10 up to 15, end exclusive.
            val start = text.indexOf(titleTerms)
            text.setSpan(clickableSpanTerm, start, titleTerms.length+start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(
                UnderlineSpan(),
                start,
                titleTerms.length+start,
                0
            )
        } else {
            text.setSpan(clickableSpanTerm, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(
                UnderlineSpan(),
                0,
                text.length,
                0
            )
        }
        checkboxAgree.text = text
        checkboxAgree.movementMethod = LinkMovementMethod.getInstance()
        // The sign-up button follows the checkbox, so ticking it, by hand or from
        // onActivityResult, is what enables registration.
        checkboxAgree.setOnCheckedChangeListener { _, isChecked ->
            btn_signup.isEnabled = isChecked
        }
        val ad = AdBanner(this, preferencesHelper)
        ad.banner(adView, null)
    }

    private fun findViewByID() {
        // Sets the toolbar as the action bar and shows the up arrow, which onOptionsItemSelected
        // maps to back.
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        inputEmailInvite.setOnEditorActionListener(this)
    }

    /**
     * On the done action the whole form is validated, not only the invite field, and the field
     * loses focus only when every check passes. Returning false leaves the action unconsumed, so
     * the editor's default handling still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (validate()) {
                inputEmailInvite.clearFocus()
            }
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads the fields only after validate passes; the invite email may be empty.
     */
    private fun signUp() {
        if (!validate()) {
            return
        }
        val introEmail = inputEmailInvite.text.toString()
        val email = inputEmail.text.toString()
        val password = inputPassword.text.toString()
        postSignUpEmail(email, password, introEmail)
    }

    /**
     * Shows a non-cancelable dialog whose OK button is the only way out. It offers a chooser for
     * an email app, then returns the entered email and password as extras under email and password
     * with RESULT_OK and finishes. A missing email app only prints the exception; the result is
     * still set.
     */
    private fun onSignUpSuccess() {
        if (progressDialog.isShowing) progressDialog.dismiss()
        btn_signup.isEnabled = true
        val dialog = Dialog(this)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_check_mail)
        val tvNotify = dialog.findViewById<TextView>(R.id.textMessage)
        tvNotify.text = getString(R.string.sign_up_success)
        val btnInviteLater = dialog.findViewById<AppCompatButton>(R.id.btnOk)
        btnInviteLater.setOnClickListener {
            dialog.dismiss()
            val emailIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(Intent.createChooser(emailIntent, "Check email active: "))
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
            val intent = Intent()
            intent.putExtra("email", inputEmail.text.toString())
            intent.putExtra("password", inputPassword.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        val window = dialog.window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Guards against showing the dialog over an activity that is already finishing.
        if (!this@SignUpActivity.isFinishing)dialog.show()
    }

    /**
     * isExist picks the already-exists message, used for status 304; every other failure,
     * including network errors, gets the generic message.
     */
    private fun onSignUpFailed(isExist: Boolean) {
        val message = if (isExist) {
            getString(R.string.error_email_already_exists)
        } else {
            getString(R.string.error_create_account)
        }
        if (progressDialog.isShowing) progressDialog.dismiss()
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
        btn_signup.isEnabled = true
    }

    /**
     * Checks email, password, repeated password and invite email in that order, setting or
     * clearing each error. Focus goes only to the first invalid field, because valid stays true
     * only until the first failure. Passwords must be 4 to 20 characters: 3 fails, 20 passes. The
     * repeat is compared with the password only once its own length is valid. An empty invite
     * email passes.
     */
    private fun validate(): Boolean {
        var valid = true
        val repass = inputRepassword.text.toString()
        val email = inputEmail.text.toString()
        val emailInvite = inputEmailInvite.text.toString()
        val password = inputPassword.text.toString()
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.error = getString(R.string.validate_email)
            valid = false
            inputEmail.requestFocusFromTouch()
        } else {
            inputEmail.error = null
        }
        if (password.isEmpty() || password.length < 4 || password.length > 20) {
            inputPassword.error = getString(R.string.validate_password)
            if (valid) {
                inputPassword.requestFocusFromTouch()
            }
            valid = false
        } else {
            inputPassword.error = null
        }

        if (repass.isEmpty() || repass.length < 4 || repass.length > 20) {
            inputRepassword.error = getString(R.string.validate_password)
            if (valid) {
                inputRepassword.requestFocusFromTouch()
            }
            valid = false
        } else {
            if (password == repass) {
                inputRepassword.error = null
            } else {
                inputRepassword.error = getString(R.string.error_repass_not_match)
                if (valid) {
                    inputRepassword.requestFocusFromTouch()
                }
                valid = false
            }
        }

        if (emailInvite.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(emailInvite).matches()) {
            inputEmailInvite.error = getString(R.string.validate_email)
            if (valid) {
                inputEmailInvite.requestFocusFromTouch()
            }
            valid = false
        } else {
            inputEmailInvite.error = null
        }
        return valid
    }

    /**
     * When the terms screen returns RESULT_OK for REQUEST_TERM, the checkbox is ticked, and its
     * listener then enables the sign-up button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_TERM && resultCode == Activity.RESULT_OK){
            checkboxAgree.isChecked = true
        }
    }

    private fun postSignUpEmail(email: String, password: String, introEmail: String) {
        // Without a connection only a toast is shown; the button and the dialog are left
        // unchanged.
        if (!isNetWork(this)) {
            Toast.makeText(this, getString(R.string.error_no_internet_connect_continue), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button and showing the dialog before the request blocks a second
        // submission while one is in flight.
        btn_signup.isEnabled = false
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        // Values are quoted and escaped so that user input cannot break the JSON body
        val json: String = if (MyDatabase.databaseName != "javn3") {
            "{\"email\":${JSONObject.quote(email)},\"password\":${JSONObject.quote(password)},\"introEmail\":${JSONObject.quote(introEmail)}, \"language\": \"en\"}"
        } else {
            "{\"email\":${JSONObject.quote(email)},\"password\":${JSONObject.quote(password)},\"introEmail\":${JSONObject.quote(introEmail)}}"
        }
        // The body carries a language field of en only when MyDatabase.databaseName is not javn3;
        // both forms are sent as UTF-8 JSON.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
        // Work runs on the IO scheduler and results are observed on the main thread, since both
        // handlers touch views.
        compositeDisposable.add(AccountHelper
            .privivikApi
            .register(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ responses ->
                responses?.let {
                    // Status 200 counts as created and 304 as an already registered email; any
                    // other status is a generic failure.
                    when (it.status) {
                        200 -> {
                            onSignUpSuccess()
                        }
                        304 -> {
                            onSignUpFailed(true)
                        }
                        else -> {
                            onSignUpFailed(false)
                        }
                    }
                }
            }, {
                // A transport or parsing error is reported the same way as an unknown status.
                onSignUpFailed(false)
                it.printStackTrace()
            }))
    }

    /**
     * Clearing disposes any in-flight request before the views go away, and dismissing the dialog
     * keeps it from outliving the window.
     */
    override fun onDestroy() {
        compositeDisposable.clear()
        if (progressDialog.isShowing) progressDialog.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * Request code that ties the terms screen's result back to onActivityResult.
         */
        private const val REQUEST_TERM = 10
    }
}
