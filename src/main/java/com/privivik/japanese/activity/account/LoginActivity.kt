/*
 * Signs a user in by email and password, Google or Facebook, then saves the returned account and
 * waits for a notebook sync before closing. Each sign-in path builds a JSON body and passes it to
 * onLogin. onLogin's response goes to onPostLogin, which branches on the status code and hands
 * status 200 to onLoginSuccess. Google and Facebook results come back through onActivityResult,
 * which routes them by request code and ends in onLoginSocialNetWork. The shared progressDialog is
 * shown before each request and dismissed by the branch that ends it, and btnLogin stays disabled
 * while a login request is in flight. Every RxJava subscription is held in compositeDisposable
 * until onDestroy.
 */
package com.privivik.japanese.activity.account

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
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
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.model.account.Account
import com.privivik.japanese.utils.account.AccountHelper
import com.privivik.japanese.utils.eventbust.EventLoginHelper
import com.privivik.japanese.utils.eventbust.EventSettingHelper
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.view.iosdialog.IOSDialog
import com.privivik.japanese.workers.SyncNoteWorker
import de.greenrobot.event.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * The activity is itself the click, text and editor-action listener, so one instance serves every
 * button and both input fields.
 */
class LoginActivity : BaseActivity(), TextWatcher, View.OnClickListener,
    TextView.OnEditorActionListener {

    companion object {
        /**
         * Request code for the sign-up screen. onActivityResult tells it apart from RC_GET_TOKEN,
         * and any other code falls through to the Facebook callback manager.
         */
        private const val REQUEST_SIGNUP = 0
        private const val RC_GET_TOKEN = 9002
    }

    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private val compositeDisposable = CompositeDisposable()
    /**
     * Created on first use, which is the registerCallback call in onCreate. The same instance must
     * receive onActivityResult, or Facebook results never reach facebookCallback.
     */
    private val callbackManager by lazy {
        CallbackManager.Factory.create()
    }
    private val facebookCallback by lazy {
        object : FacebookCallback<LoginResult> {
            /**
             * The Facebook access token goes to onLoginSocialNetWork with "facebook", which takes
             * its non-Google branch and sends it as accessToken.
             */
            override fun onSuccess(loginResult: LoginResult) {
                onLoginSocialNetWork(loginResult.accessToken.token, "facebook")
            }

            /**
             * A cancel only closes the dialog, because btnLogin is not disabled until onLogin
             * runs.
             */
            override fun onCancel() {
                if (progressDialog.isShowing) progressDialog.dismiss()
            }

            override fun onError(e: FacebookException) {
                Toast.makeText(this@LoginActivity, R.string.error_login, Toast.LENGTH_SHORT).show()
                if (progressDialog.isShowing) progressDialog.dismiss()
                e.printStackTrace()
            }

        }
    }

    /**
     * The dialog is not cancelable, so only code closes it. Callers reset its message before
     * showing it because onLoginSuccess switches the text to the syncing message.
     */
    internal val progressDialog by lazy {
        IOSDialog.Builder(this)
            .setSpinnerColorRes(android.R.color.white)
            .setMessageColorRes(android.R.color.white)
            .setMessage(R.string.verifying)
            .setCancelable(false)
            .setMessageContentGravity(Gravity.END)
            .build()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupUi()
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        validateServerClientID()
        // requestIdToken makes Google return an ID token for the server client ID; without it
        // account.idToken stays null and handleSignInResult takes its error branch.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // The callback must be registered before any Facebook login starts, so that the first
        // result is delivered.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
        AdBanner(this, getPreferencesHelper()).banner(adView, null)
    }

    /**
     * Validates that there is a reasonable server client ID in strings.xml.
     */
    private fun validateServerClientID() {
        val serverClientId = getString(R.string.server_client_id)
        val suffix = ".apps.googleusercontent.com"
        // The trim strips leading and trailing characters up to and including space before the
        // suffix check. A bad ID only shows a toast, and setup continues.
        if (!serverClientId.trim { it <= ' ' }.endsWith(suffix)) {
            val message =
                "Invalid server client ID in strings.xml, must end with $suffix"

            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun setupUi() {
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        btnLogin.setOnClickListener(this)
        btn_signup.setOnClickListener(this)
        btn_login_with_google.setOnClickListener(this)
        text_forgot_pass.setOnClickListener(this)
        btn_login_with_face.setOnClickListener(this)
        // Both fields share afterTextChanged, so the Login button tracks the validity of the pair.
        inputEmail.addTextChangedListener(this)
        inputPassword.addTextChangedListener(this)
        inputPassword.setOnEditorActionListener(this)
    }

    /**
     * Done on the password keyboard runs the same path as the Login button. Returning true
     * consumes the action, and other actions return false so the default handling still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            loginWithEmail()
            return true
        }
        return false
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.btnLogin -> loginWithEmail()
                R.id.btn_signup -> {
                    val signupIntent =
                        Intent(applicationContext, SignUpActivity::class.java)
                    startActivityForResult(signupIntent, REQUEST_SIGNUP)
                }
                R.id.btn_login_with_google -> {
                    loginWithGoogle()
                }
                R.id.btn_login_with_face -> {
                    // The dialog is shown before Facebook's screen opens. It is closed by
                    // facebookCallback on cancel or error, or later by the login outcome.
                    progressDialog.setMessage(getString(R.string.verifying))
                    if (!progressDialog.isShowing) progressDialog.show()
                    LoginManager.getInstance()
                        .logInWithReadPermissions(this, listOf("public_profile", "email"))
                }
                R.id.text_forgot_pass -> {
                    // Only a non-blank email is required here, with no format check, and the
                    // untrimmed text is what gets sent.
                    if (inputEmail.text.toString().trim { it <= ' ' } != "") {
                        progressDialog.setMessage(getString(R.string.verifying))
                        if (!progressDialog.isShowing) progressDialog.show()
                        postForgotPassword(inputEmail.text.toString())
                    } else {
                        inputEmail.requestFocus()
                        Toast.makeText(
                            this,
                            getString(R.string.forgot_suggest),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Validation runs without auto-focus so typing never moves focus, but field errors still
     * appear as the user types.
     */
    override fun afterTextChanged(p0: Editable?) {
        btnLogin.isEnabled = validate(inputEmail.text.toString(), inputPassword.text.toString())
    }

    /**
     * A no-op required by TextWatcher; only afterTextChanged is used.
     */
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * Validates with auto-focus so the first bad field is focused, then sends email, password and
     * the device ID to the email endpoint.
     */
    private fun loginWithEmail() {
        val email = inputEmail.text.toString()
        val password = inputPassword.text.toString()
        if (!validate(email, password, true)) {
            return
        }
        inputEmail.clearFocus()
        inputPassword.clearFocus()
        // ANDROID_ID is part of the login payload, and an empty value aborts before any request is
        // made.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        if (deviceId.isEmpty()) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        // JSONObject escapes the values, so quotes or backslashes in the password produce valid
        // JSON.
        val data = JSONObject()
            .put("email", email)
            .put("password", password)
            .put("deviceId", deviceId)
            .toString()
        progressDialog.setMessage(getString(R.string.verifying))
        if (!progressDialog.isShowing) progressDialog.show()
        // The "email" provider makes onLogin choose the loginWithEmail endpoint.
        onLogin("email", data)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches by request code. Facebook's own request codes match neither constant and land
        // in the else branch.
        when (requestCode) {
            // The sign-up screen returns the credentials. setText fires the TextWatcher, so
            // btnLogin becomes enabled if they are valid.
            REQUEST_SIGNUP -> if (resultCode == Activity.RESULT_OK) {
                // Fill in the credentials returned by the sign-up screen
                this.inputEmail.setText(data!!.getStringExtra("email"))
                this.inputPassword.setText(data.getStringExtra("password"))
            }

            // This branch is handled for any resultCode. A cancelled Google sign-in arrives as a
            // failed task, and getResult throws the ApiException caught in handleSignInResult.
            RC_GET_TOKEN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)
            }
            else -> callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult rethrows a failure as ApiException, so the catch block below handles both
            // cancellation and errors.
            val account = completedTask.getResult(ApiException::class.java)

            // A null account or a missing ID token shows the same error as an exception, and the
            // dialog is closed in every branch.
            if (account?.idToken != null) {
                val idToken = account.idToken
                onLoginSocialNetWork(idToken!!, "google")
            } else {
                if (progressDialog.isShowing) progressDialog.dismiss()
                Toast.makeText(this, R.string.error_login, Toast.LENGTH_SHORT).show()
            }
        } catch (e: ApiException) {
            e.printStackTrace()
            if (progressDialog.isShowing) progressDialog.dismiss()
            Toast.makeText(this, R.string.error_login, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows the dialog, then starts Google's picker. The result returns through onActivityResult
     * under RC_GET_TOKEN.
     */
    private fun loginWithGoogle() {
        progressDialog.setMessage(getString(R.string.verifying))
        if (!progressDialog.isShowing) progressDialog.show()
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, RC_GET_TOKEN)
    }

    /**
     * A response counts as a session only when result.userId is present. Otherwise the stored
     * session fields are reset and the button re-enabled.
     */
    private fun onLoginSuccess(account: Account) {
        if (account.result?.userId != null) {
            getPreferencesHelper().email = account.result!!.email ?: ""
            getPreferencesHelper().userId = account.result!!.userId ?: -1
            val tokenId = account.result!!.tokenId ?: ""
            getPreferencesHelper().minderToken = tokenId
            getPreferencesHelper().userName = account.result!!.username ?: ""
            // The whole account is saved as JSON under a key equal to the token string, and only
            // when the token is not blank.
            if (!tokenId.isBlank()) {
                getPreferencesHelper().putString(
                    tokenId,
                    Gson().toJson(account)
                )
            }
            if (account.result!!.profile?.image != null)
                getPreferencesHelper().imageProfile = account.result!!.profile!!.image!!
            if (account.result!!.premium) {
                getPreferencesHelper().isPremium = true
                getPreferencesHelper().isActivateCode = true
                // A lifetime of 1 stores the string "1" in place of a date. Any other value stores
                // premiumExpiredDate, or an empty string when it is null.
                if (account.result!!.lifetime == 1) {
                    getPreferencesHelper().setPremiumExpiredDate("1")
                } else {
                    getPreferencesHelper().setPremiumExpiredDate(
                        account.result!!.premiumExpiredDate ?: ""
                    )
                }
                // REMOVE_ADS is posted only for premium accounts; LOGIN is posted for every
                // successful account.
                EventBus.getDefault()
                    .post(EventSettingHelper(EventSettingHelper.StateChange.REMOVE_ADS))
            }
            EventBus.getDefault().post(EventLoginHelper(EventLoginHelper.StateChange.LOGIN))
            // The dialog stays up and switches from the verifying text to the syncing text.
            progressDialog.setMessage(getString(R.string.syncing_notebooks))
            if (!progressDialog.isShowing) progressDialog.show()
            val workManager = WorkManager.getInstance(this)
            // The sync reads userId and the token back from preferences, so it must run after the
            // writes above.
            val request = SyncNoteWorker.startScheduleSync(
                this,
                getPreferencesHelper().getUserId(),
                getPreferencesHelper().getMinderToken()
            )
            val workInfo = workManager.getWorkInfoByIdLiveData(request)

            // The observer follows the activity lifecycle. Only SUCCEEDED and FAILED close the
            // screen, and both return RESULT_OK, so the caller sees a login even when the sync
            // fails. Any other state leaves the dialog showing.
            workInfo.observe(this, object : Observer<WorkInfo> {
                override fun onChanged(w: WorkInfo?) {
                    if (w != null) {
                        if (w.state == WorkInfo.State.SUCCEEDED) {
                            Toast.makeText(
                                this@LoginActivity,
                                this@LoginActivity.getString(R.string.sync_success),
                                Toast.LENGTH_SHORT
                            ).show()
                            if (progressDialog.isShowing) progressDialog.dismiss()
                            setResult(RESULT_OK, null)
                            finish()
                        } else if (w.state == WorkInfo.State.FAILED) {
                            Toast.makeText(
                                this@LoginActivity,
                                R.string.sync_failed,
                                Toast.LENGTH_SHORT
                            ).show()
                            if (progressDialog.isShowing) progressDialog.dismiss()
                            setResult(RESULT_OK, null)
                            finish()
                        }
                    }
                }
            })
        } else {
            // The userId check failed: clear email, id, token, image and both timestamps so no
            // partial session remains, then let the user retry.
            if (progressDialog.isShowing) progressDialog.dismiss()
            getPreferencesHelper().email = ""
            getPreferencesHelper().userId = -1
            getPreferencesHelper().minderToken = ""
            getPreferencesHelper().imageProfile = ""
            getPreferencesHelper().timestampCategory = 0
            getPreferencesHelper().timestampEntry = 0
            Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                .show()
            btnLogin.isEnabled = true
        }
    }

    /**
     * Shared failure path for statuses 304, 306 and unknown codes. It closes the dialog, shows the
     * message and re-enables login.
     */
    private fun onLoginFailed(message: String) {
        if (progressDialog.isShowing) progressDialog.dismiss()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        btnLogin.isEnabled = true
    }

    /**
     * Shows a non-cancelable message whose OK button opens an email app through a chooser. If no
     * app can handle the intent, the exception is caught and only printed.
     */
    private fun showDialogCheckMail(message: String) {
        val dialog = Dialog(this)

        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_check_mail)
        dialog.findViewById<TextView>(R.id.textMessage).text = message
        dialog.findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
            val intent = Intent.makeMainSelectorActivity(
                Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_EMAIL
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(Intent.createChooser(intent, "Check email active: "))
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        val window = dialog.window
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // The dialog is skipped when the activity is already finishing, since its window would be
        // gone.
        if(!isFinishing)
            dialog.show()
    }

    /**
     * isIncorrect is true only for a 304 reset response; network errors and null responses get the
     * generic message.
     */
    private fun onForgotFailed(isIncorrect: Boolean) {
        if (progressDialog.isShowing) progressDialog.dismiss()
        val message =
            if (isIncorrect) getString(R.string.forgot_failed_incorrect) else getString(R.string.something_went_wrong)
        Toast.makeText(baseContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun validate(email: String, password: String, isAutoFocus: Boolean = false): Boolean {
        var valid = true
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.error = getString(R.string.validate_email)
            if (isAutoFocus) inputEmail.requestFocusFromTouch()
            valid = false
        } else {
            inputEmail.error = null
        }
        if (password.isEmpty() || password.length < 4 || password.length > 20) {
            inputPassword.error = getString(R.string.validate_password)
            if (valid && isAutoFocus) inputPassword.requestFocusFromTouch()
            valid = false
        } else {
            inputPassword.error = null
        }
        return valid
    }

    /**
     * Builds provider-specific JSON. Google sends
     * {"accessToken":"","provider":"google","idToken":"T"}, and any other provider sends
     * {"accessToken":"T","provider":"facebook"}, where T is the token.
     */
    fun onLoginSocialNetWork(accessToken: String, provider: String) {
        // Connectivity is checked here and again in onLogin; either check failing closes the
        // dialog with the offline message.
        if (isNetWork(this)) {
            if (provider == "google") {
                if (accessToken.isNotEmpty() && provider.isNotEmpty())
                    onLogin(
                        provider,
                        "{\"accessToken\":\"\",\"provider\":\"$provider\",\"idToken\":\"$accessToken\"}"
                    )
                else {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            } else {
                if (accessToken.isNotEmpty() && provider.isNotEmpty())
                    onLogin(provider, "{\"accessToken\":\"$accessToken\",\"provider\":\"$provider\"}")
                else {
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            if (progressDialog.isShowing) progressDialog.dismiss()
            Toast.makeText(
                this,
                getString(R.string.error_no_internet_connect_continue),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Disables login, then picks the endpoint by provider: "email" uses loginWithEmail and
     * anything else uses the social endpoint. The call runs on the io scheduler and delivers on
     * the main thread, and an error is passed on as a null account.
     */
    private fun onLogin(provider: String, json: String) {
        if (isNetWork(this)) {
            btnLogin.isEnabled = false
            // A JSON media type with a UTF-8 charset so the server reads the body as JSON.
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            val observable = when (provider) {
                "email" -> AccountHelper.privivikApi.loginWithEmail(body)
                else -> AccountHelper.privivikApi.postLoginSocialNetWork(body)
            }
            compositeDisposable.add(observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onPostLogin(it)
                }, {
                    onPostLogin(null)
                    it?.printStackTrace()
                }))
        } else {
            if (progressDialog.isShowing) progressDialog.dismiss()
            btnLogin.isEnabled = true
            Toast.makeText(
                this,
                getString(R.string.error_no_internet_connect_continue),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Maps the response to UI. 200 goes to onLoginSuccess. 302 closes the dialog and asks the user
     * to check their mail. 304 and 306 show their own messages, and any other status or a null
     * account shows the generic error.
     */
    private fun onPostLogin(account: Account?) {
        when {
            account != null -> when {
                account.status == 200 -> onLoginSuccess(account)
                account.status == 302 -> {
                    val message = getString(R.string.error_login_302)
                    if (progressDialog.isShowing) progressDialog.dismiss()
                    btnLogin.isEnabled = true
                    showDialogCheckMail(message)
                }
                account.status == 304 -> {
                    val message = getString(R.string.error_login_304)
                    onLoginFailed(message)
                }
                account.status == 306 -> {
                    val message = getString(R.string.error_login_306)
                    onLoginFailed(message)
                }
                else -> {
                    val message = getString(R.string.something_went_wrong)
                    onLoginFailed(message)
                }
            }
            else -> {
                if (progressDialog.isShowing) progressDialog.dismiss()
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                btnLogin.isEnabled = true
            }
        }
    }

    /**
     * Any non-null response whose status is not 304 counts as success and shows the check-mail
     * dialog. A 304 reports an incorrect email, while a null response or an error reports the
     * generic failure.
     */
    private fun postForgotPassword(email: String) {
        if (isNetWork(this)) {
            val data = JSONObject().put("email", email).toString()
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data)
            compositeDisposable.add(AccountHelper.privivikApi.resetPassword(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    when {
                        it != null -> when {
                            it.status != 304 -> {
                                if (progressDialog.isShowing) progressDialog.dismiss()
                                showDialogCheckMail(getString(R.string.forgot_success))
                            }
                            else -> onForgotFailed(true)
                        }
                        else -> onForgotFailed(false)
                    }
                }, {
                    onForgotFailed(false)
                    it?.printStackTrace()
                }))
        } else {
            if (progressDialog.isShowing) progressDialog.dismiss()
            Toast.makeText(
                this,
                getString(R.string.error_no_internet_connect_continue),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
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
     * Disposing before super stops pending responses from touching views after destruction.
     * Closing the dialog keeps its window from outliving the activity.
     */
    override fun onDestroy() {
        compositeDisposable.dispose()
        if (progressDialog.isShowing) progressDialog.dismiss()
        super.onDestroy()
    }

    /**
     * Returning while offline closes any leftover progress dialog; the button state and
     * subscriptions are left as they are.
     */
    override fun onResume() {
        super.onResume()
        if (!isNetWork(this)) {
            if (progressDialog.isShowing) progressDialog.dismiss()
        }
    }
}
