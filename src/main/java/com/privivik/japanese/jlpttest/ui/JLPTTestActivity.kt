/*
 * Runs one timed JLPT practice test from loading to result. The test is loaded either through the
 * view model or from a saved JSON state handed over by PageTestFragment, and each case leads to a
 * prepare fragment and then the main test fragment. Fragments report back through PrepareCallback
 * and PartStateCallback: onLoaded starts the countdown, onScore gathers per-part scores into the
 * view model's map until pass or fail can be decided, and onState gathers per-part snapshots until
 * the whole test can be saved to MyWordDatabase. Submitting or timing out clears the saved state,
 * and quitting with Save stores it and finishes.
 */
package com.privivik.japanese.jlpttest.ui

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.privivik.japanese.R
import com.privivik.japanese.activity.BaseActivity
import com.privivik.japanese.database.MyWordDatabase
import com.privivik.japanese.google.ads.AdBanner
import com.privivik.japanese.jlpttest.listener.PartStateCallback
import com.privivik.japanese.jlpttest.listener.PrepareCallback
import com.privivik.japanese.jlpttest.model.Part
import com.privivik.japanese.jlpttest.model.TestObj
import com.privivik.japanese.model.DataResource
import com.privivik.japanese.utils.isNetWork
import com.privivik.japanese.utils.removeAccent
import com.privivik.japanese.view.iosdialog.IOSDialog
import java.util.Locale

/**
 * Implements the prepare and part callbacks so its fragments can drive the test flow, and the
 * Facebook share callback so successful shares are tracked.
 */
class JLPTTestActivity : BaseActivity(), PrepareCallback, PartStateCallback,
    FacebookCallback<Sharer.Result> {

    private lateinit var progressBar: ProgressBar
    private var idTest: String? = null
    /**
     * Replaced on each startCountdown, and cancelled on submit, on timeout and in onDestroy.
     */
    private var timer: CountDownTimer? = null
    private var itemSubmit: MenuItem? = null
    var itemAnswer: MenuItem? = null
    var itemShare: MenuItem? = null
    var itemEdit: MenuItem? = null
    /**
     * Set once the result fragment is added, after which back finishes the activity instead of
     * popping fragments.
     */
    var isResult = false
    /**
     * True from countdown start until scoring starts, and while true, back opens the save/quit
     * dialog.
     */
    private var isRunning = false
    /**
     * Remaining milliseconds at the last tick, written to the database with the saved state.
     */
    private var currentTime: Long = 0
    /**
     * Countdown length in milliseconds, taken from the "Time" extra for a resumed test or derived
     * from meta.time for a new one.
     */
    private var time: Long = 0
    private var mainTestFrag: JLPTMainTestFragment? = null
    var resultFrag: JLPTResultTestFragment? = null
    private var shareDialog: ShareDialog? = null
    /**
     * Counts onLoaded calls, and submit opens its dialog only once this reaches the number of
     * parts.
     */
    private var countLoad: Int = 0
    var testObj : TestObj? = null
    /**
     * Counts onState reports since Save was pressed, and the whole test is saved when it equals
     * the number of parts.
     */
    private var countState: Int = 0
    private val myWordDatabase: MyWordDatabase by lazy {
        MyWordDatabase.getInstance(
            this
        )
    }
    private val viewModel by viewModels<JLPTTestViewModel>()
    /**
     * Non-cancelable spinner shown while the part scores are being collected and dismissed just
     * before the result fragment is added.
     */
    private val progressDialog: IOSDialog by lazy {
        IOSDialog.Builder(this)
            .setSpinnerColorRes(android.R.color.white)
            .setMessageColorRes(android.R.color.white)
            .setMessage(R.string.scoring_the_test)
            .setCancelable(false)
            .setMessageContentGravity(Gravity.END)
            .build()
    }
    /**
     * Receives the results forwarded from onActivityResult so the ShareDialog callbacks can fire.
     */
    private val callbackManager: CallbackManager by lazy {
        CallbackManager.Factory.create()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jlpt_test)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        progressBar = findViewById(R.id.pbHeaderProgress)
        // The "Title" extra must be present, because the !! throws otherwise.
        title = getString(R.string.title_jlpt_test, intent.getStringExtra("Title")!!.uppercase(Locale.getDefault()))
        idTest = intent.getStringExtra("IdTest")
        var state: String? = null
        // A saved state is read only when the intent asks for it, and it comes from
        // PageTestFragment's shared stateSave field.
        if (intent.getBooleanExtra("isSaveState", false)) {
            state = PageTestFragment.stateSave
        }
        time = intent.getLongExtra("Time", 0)
        // The observer is registered before loadContent starts the network load, so the LOADING
        // and SUCCESS emissions reach it.
        if (state.isNullOrEmpty()) {
            getContentTest(false)
            loadContent()
        } else {
            try {
                // A resumed test is parsed locally and handed to the view model instead of being
                // loaded from the network.
                val mTestObj = Gson().fromJson(state, TestObj::class.java)
                getContentTest(true)
                viewModel.setContentTest(mTestObj)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                getContentTest(false)
                loadContent()
            }
        }
        shareDialog = ShareDialog(this)
        shareDialog!!.registerCallback(callbackManager, this)
        val adBanner = AdBanner(this, preferencesHelper)
        adBanner.banner(findViewById<FrameLayout>(R.id.adView), null)
    }

    override fun onSuccess(result: Sharer.Result) {
        trackEvent("share", "JLPT Test", "true")
    }

    override fun onCancel() { }

    override fun onError(error: FacebookException) { }

    override fun onDestroy() {
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    /**
     * Observes the view model's content: LOADING shows the progress bar, SUCCESS with data stores
     * testObj and moves on, and anything else, including SUCCESS with null data, shows a retry
     * dialog whose message depends on connectivity.
     */
    private fun getContentTest(isContinue: Boolean) {
        viewModel.getContentTest().observe(this) { resource ->
            when {
                resource.status == DataResource.Status.LOADING -> {
                    progressBar.visibility = View.VISIBLE
                }
                resource.status == DataResource.Status.SUCCESS && resource.data != null -> {
                    testObj = resource.data
                    handleContentTest(isContinue)
                    progressBar.visibility = View.GONE
                }
                else -> {
                    val builder = AlertDialog.Builder(this)
                    builder.setCancelable(false)
                        .setMessage(if (isNetWork(this)) R.string.something_went_wrong else R.string.no_internet_jlpt_test)
                        .setPositiveButton(R.string.retry) { dialog, _ ->
                            dialog.dismiss()
                            loadContent()
                        }
                    builder.create().show()
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The result must reach callbackManager for the Facebook share dialog to report success or
     * cancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Ticks every second. For example, 754000 ms left gives minutes 12 and seconds 34, shown as
     * "12:34", and minutes are not wrapped, so 65 minutes shows "65:00". On finish it runs the
     * same scoring path as a manual submit.
     */
    private fun startCountdown() {
        timer?.cancel()
        isRunning = true
        itemSubmit?.isVisible = true
        timer = object : CountDownTimer(time, 1000) {
            @SuppressLint("DefaultLocale")
            override fun onTick(millisUntilFinished: Long) {
                val seconds = (millisUntilFinished / 1000).toInt() % 60
                val minutes = (millisUntilFinished / (1000 * 60)).toInt()
                title = String.format("%02d:%02d", minutes, seconds)
                currentTime = millisUntilFinished
            }

            override fun onFinish() {
                title = getString(R.string.time_out)
                prepareCalculator()
                startCalculator()
            }
        }
        timer!!.start()
    }

    /**
     * Needs a non-null idTest, and while offline it shows a non-cancelable dialog whose Retry
     * calls this method again until the network is back.
     */
    fun loadContent() {
        if (isNetWork(this)) {
            viewModel.loadContentTest(idTest!!)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
                .setMessage(R.string.no_internet_jlpt_test)
                .setPositiveButton(R.string.retry) { dialog, _ ->
                    dialog.dismiss()
                    loadContent()
                }
            builder.create().show()
        }
    }

    /**
     * Without data it does nothing. A resumed test keeps the intent's time, while a new one
     * converts meta.time minutes, so 105 gives 6300000 ms. The prepare fragment it shows later
     * calls onStart.
     */
    fun handleContentTest(isContinue: Boolean) {
        testObj ?: return
        val millis = if (isContinue) time else testObj!!.meta!!.time * 60 * 1000
        if (isContinue) {
            time = millis
        } else {
            time = millis
        }
        replaceFragmentNext(
            JLPTPrepareFragment.newInstance(
                isContinue,
                millis,
                testObj!!.name!!,
                testObj!!.meta!!.pass_score
            )
        )
    }

    /**
     * Keeps references to the items so the test flow can show them later, and starts with all of
     * them hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_jlpt_test, menu)
        itemSubmit = menu?.findItem(R.id.action_submit)
        itemAnswer = menu?.findItem(R.id.action_answer)
        itemShare = menu?.findItem(R.id.action_share)
        itemEdit = menu?.findItem(R.id.action_edit)
        itemSubmit?.isVisible = false
        itemAnswer?.isVisible = false
        itemShare?.isVisible = false
        itemEdit?.isVisible = false
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                return true
            }
            // Submitting is ignored until every part has reported onLoaded.
            item.itemId == R.id.action_submit -> {
                if (testObj != null)
                    if (countLoad >= testObj!!.parts!!.size) {
                        showDialogSubmit()
                    }
            }
            // Pops the result fragment by its "result" back stack name, which reveals the main
            // test fragment underneath, and asks that fragment to show the answers.
            item.itemId == R.id.action_answer -> if (mainTestFrag != null) {
                supportFragmentManager.popBackStack("result", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                title = getString(R.string.answer)
                itemAnswer?.isVisible = false
                itemShare?.isVisible = false
                itemEdit?.isVisible = false
                mainTestFrag!!.getAnswer()
            }
            item.itemId == R.id.action_share -> if (resultFrag != null) {
                shareImage(resultFrag!!.getBitmapLayout())
            }
            item.itemId == R.id.action_edit -> if (resultFrag != null) {
                editUserName()
            }
        }
        // Every item except home falls through to the superclass after being handled.
        return super.onOptionsItemSelected(item)
    }

    /**
     * The countdown starts as soon as part 0 loads and does not wait for the other parts.
     */
    override fun onLoaded(pos: Int) {
        countLoad++
        if (pos == 0) {
            startCountdown()
        }
    }

    override fun onScore(score: Int, pos: Int) {
        calculatorScore(score, pos)
    }

    /**
     * Replaces the part at pos with its deserialized snapshot. Once the count equals the part
     * count, the whole test is serialized and saved in the background, and saveStateTest then
     * finishes the activity.
     */
    override fun onState(json: String, pos: Int) {
        val mPart = Gson().fromJson(json, Part::class.java)
        testObj!!.parts!![pos] = mPart
        countState++
        if (countState == testObj!!.parts!!.size) {
            saveStateTest().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                Gson().toJson(testObj!!)
            )
        }
    }

    /**
     * An empty input falls back to a fixed default name, while any other input has its accents
     * removed and is upper-cased before being shown on the result fragment.
     */
    private fun editUserName() {
        val input = EditText(this)
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        input.isSingleLine = true
        val alert = AlertDialog.Builder(this)
        alert.setView(input)
            .setTitle(getString(R.string.title_edit_user_name))
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
                val user = if (input.text.toString().isNotEmpty()) {
                    removeAccent(input.text.toString())?.uppercase(Locale.getDefault())
                } else "PRIVIVIK DICT"
                resultFrag!!.setUserName(user!!, true)
            }.show()
    }

    /**
     * Does nothing when the share dialog cannot show photo content.
     */
    private fun shareImage(bitmap: Bitmap) {
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
            val photo = SharePhoto.Builder().setBitmap(bitmap).build()
            val content = SharePhotoContent.Builder().addPhoto(photo).build()
            shareDialog?.show(content, ShareDialog.Mode.AUTOMATIC)
        }
    }

    /**
     * Stores the test id, the serialized test and the remaining time, then finishes the activity
     * on the main thread.
     */
    private inner class saveStateTest : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            if (testObj != null) {
                myWordDatabase.saveStateTest(testObj!!._id!!, params[0]!!, currentTime)
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            finish()
        }
    }

    /**
     * params[0] is the test id and params[1] is "true" to finish after clearing. Submit passes
     * "false" so the result can still be shown, and quit passes "true".
     */
    private inner class clearStateTest : AsyncTask<String, Void, Boolean>() {
        override fun doInBackground(vararg params: String?): Boolean {
            myWordDatabase.clearStateTest(params[0]!!)
            return params[1] == "true"
        }

        override fun onPostExecute(isFinish: Boolean) {
            super.onPostExecute(isFinish)
            if (isFinish) finish()
        }
    }

    private fun showDialogSubmit() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
            .setTitle(R.string.title_confirm_submit)
            .setMessage(R.string.mess_confirm_submit)
            .setPositiveButton(R.string.action_submit) { _, _ ->
                prepareCalculator()
                startCalculator()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Stops the clock, clears isRunning so back no longer prompts, hides submit and clears any
     * saved state without finishing.
     */
    private fun prepareCalculator() {
        timer?.cancel()
        title = getString(R.string.result)
        isRunning = false
        itemSubmit?.isVisible = false
        if (testObj != null) {
            clearStateTest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, testObj!!._id!!, "false")
        }
    }

    /**
     * Clears the score map before requesting scores so that the size check in calculatorScore
     * counts only this round's reports.
     */
    private fun startCalculator() {
        if (mainTestFrag != null) {
            viewModel.getMapScore().clear()
            showDialogCalculator()
            mainTestFrag!!.getScores()
        }
    }

    /**
     * Skips showing while finishing and catches BadTokenException, which is thrown when the window
     * token is no longer valid.
     */
    private fun showDialogCalculator() {
        try {
            if (!isFinishing) {
                if (!progressDialog.isShowing) {
                    progressDialog.show()
                }
            }
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
        }
    }

    /**
     * Scores are keyed by part position, and the decision is made once the map size reaches meta's
     * part count. With three parts, every score must reach its min_score and the sum must reach
     * pass_score: with minimums of 19, a pass_score of 95 and scores of 30, 40 and 30, the sum is
     * 100 and the test passes. Any other part count reads only positions 0 and 1.
     */
    private fun calculatorScore(score: Int, pos: Int) {
        viewModel.getMapScore()[pos] = score
        if (testObj != null)
            if (viewModel.getMapScore().size == testObj!!.meta!!.parts!!.size) {
                var isPass = false
                if (testObj!!.meta!!.parts!!.size == 3) {
                    val score1: Int? = viewModel.getMapScore()[0]
                    val score2: Int? = viewModel.getMapScore()[1]
                    val score3: Int? = viewModel.getMapScore()[2]
                    if (score1 != null && score2 != null && score3 != null)
                        if (score1 >= testObj!!.meta!!.parts!![0].min_score && score2 >= testObj!!.meta!!.parts!![1].min_score && score3 >= testObj!!.meta!!.parts!![2].min_score) {
                            isPass = score1 + score2 + score3 >= testObj!!.meta!!.pass_score
                        }
                } else {
                    val score1: Int? = viewModel.getMapScore()[0]
                    val score2: Int? = viewModel.getMapScore()[1]
                    if (score1 != null && score2 != null)
                        if (score1 >= testObj!!.meta!!.parts!![0].min_score && score2 >= testObj!!.meta!!.parts!![1].min_score) {
                            isPass = score1 + score2 >= testObj!!.meta!!.pass_score
                        }
                }
                resultFrag = JLPTResultTestFragment.newInstance(isPass, testObj!!._id!!)
                // Posting to this thread's looper defers the dialog dismissal and the fragment add
                // to a later message.
                Handler().post {
                    if (progressDialog.isShowing) {
                        progressDialog.dismiss()
                    }
                    addFragmentNext(resultFrag!!)
                    isResult = true
                    runOnUiThread {
                        itemAnswer?.isVisible = true
                        itemShare?.isVisible = true
                        itemEdit?.isVisible = true
                    }
                }
            }
    }

    /**
     * Replaces without a back stack entry, and commitAllowingStateLoss lets the commit go through
     * even after the state has been saved.
     */
    private fun replaceFragmentNext(fragment: Fragment) {
        if (isFinishing) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_left
            )
            .replace(R.id.frame, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Adds on top of the current fragment under the back stack name "result", which action_answer
     * later pops.
     */
    fun addFragmentNext(fragment: Fragment) {
        if (isFinishing) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_right, R.anim.slide_out_left
            )
            .add(R.id.frame, fragment)
            .addToBackStack("result")
            .commitAllowingStateLoss()
    }

    /**
     * While a test runs, back asks whether to save or quit. On the result screen it closes the
     * activity, and otherwise default navigation applies.
     */
    override fun onBackPressed() {
        when {
            isRunning -> {
                showDialogConfirmQuit()
            }
            isResult -> {
                finish()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    /**
     * Save resets countState and asks the main fragment for each part's state, which returns
     * through onState. Quit clears the saved state and finishes, and Cancel only dismisses the
     * dialog.
     */
    private fun showDialogConfirmQuit() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
            .setIcon(R.drawable.ic_question_alert)
            .setTitle(R.string.title_confirm_quit)
            .setMessage(R.string.mess_confirm_quit)
            .setPositiveButton(R.string.save) { _, _ ->
                countState = 0
                if (mainTestFrag != null) {
                    mainTestFrag!!.getCurrentState()
                }
            }
            .setNegativeButton(R.string.quit) { _, _ ->
                clearStateTest().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    testObj!!._id!!, "true"
                )
            }
            .setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }

    /**
     * Called by the prepare fragment, and it passes on the same continue flag. The "ready" title
     * stays until the first countdown tick replaces it.
     */
    override fun onStart(isContinue: Boolean) {
        mainTestFrag = JLPTMainTestFragment.newInstance(isContinue)
        replaceFragmentNext(mainTestFrag!!)
        title = getString(R.string.ready)
        trackScreen("atest-id-${testObj!!._id}", "JLPTMainTestFragment")
    }
}
