/*
 * Decides when to ask the user for written feedback or a store rating, and stores their answers in
 * preferences. `init` must run first. It counts the launch and loads the opt-out flag, the
 * ask-later time and the search counter into fields of this singleton. `showRateDialogIfNeeded`
 * and `showDialogFeedbackIfNeeded` then read those fields. Every dialog button writes back through
 * `setOptOut`, `storeAskLaterTime`, `clearSharedPreferences` or `setFeedbackOut`, which update
 * both the field and the stored value, so later checks in this process and after the next `init`
 * see the same state.
 */
package com.privivik.japanese.utils

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.privivik.japanese.R
import com.privivik.japanese.workers.ReportWorker

object RatePrivivik {

    private const val KEY_OPT_OUT = "privivik_opt_out"
    private const val KEY_ASK_LATER_DATE = "privivik_ask_later_date"
    private const val KEY_COUNT_SEARCH = "privivik_count_search"
    private var mInstallTime: Long = 0
    private var mOptOut: Boolean = false
    private var mAskLaterTime: Long = 0
    private var mLaunchTimes: Int = 0
    /**
     * A negative value means feedback is finished, and both feedback entry points return early
     * while it is negative. It stays -1 until `init` loads the stored counter.
     */
    private var mCountSearch = -1

    private var  sConfig = Config()

    /**
     * Each call counts one launch: a stored open count of 1 becomes 2, and that second launch
     * makes `showRateDialogIfNeeded` open the feedback dialog instead of the rating dialog.
     */
    fun init(context: Context, config: Config) {
        sConfig = config
        val pref = PreferencesHelper(context)
        mLaunchTimes = pref.getNumOpen() + 1
        pref.setNumOpen(mLaunchTimes)
        mInstallTime = getInstallTime(context)
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false)
        mAskLaterTime = pref.getLong(KEY_ASK_LATER_DATE, 0)
        mCountSearch = pref.getInt(KEY_COUNT_SEARCH, 0)
    }

    fun showRateDialogIfNeeded(context: Context?, themeId: Int): Boolean {
        // Only the second launch goes to feedback. If feedback is already finished, this returns
        // false and the rating check is skipped for that launch.
        if (mLaunchTimes == 2) {
            return showDialogFeedback(context)
        }
        if (shouldShowRateDialog()) {
            showRateDialog(context, themeId)
            return true
        }
        return false
    }

    private fun shouldShowRateDialog(): Boolean {
        if (mOptOut) {
            return false
        } else {
            // The launch count alone is enough: with the default `Config`, the tenth counted open
            // triggers the dialog however recent the install is.
            if (mLaunchTimes >= sConfig.mCriteriaLaunchTimes) {
                return true
            }
            // Converts days to milliseconds, so the default 7 days gives 604800000. Both the
            // install age and the time since the last "later" must reach it; with no stored
            // ask-later time the value is 0, so only install age matters.
            val threshold = sConfig.mCriteriaInstallDays * 24 * 3600000L
            if (System.currentTimeMillis() - mInstallTime >= threshold && System.currentTimeMillis() - mAskLaterTime >= threshold) {
                return true
            }
        }
        return false
    }

    private fun showRateDialog(context: Context?, theme: Int?) {
        if (context == null) {
            return
        }
        if(theme != null) {
            showRateDialog(context, AlertDialog.Builder(context, theme))
        } else {
            showRateDialog(context, AlertDialog.Builder(context))
        }
    }

    private fun showRateDialog(context: Context?, builder: AlertDialog.Builder) {
        if (context == null) {
            return
        }
        builder.setIcon(R.drawable.ic_rate_app)
        builder.setTitle(R.string.title_dialog_rating)
        builder.setMessage(R.string.my_own_message)
        // The button in the negative slot is the rate action. It opens the store through the
        // market URI, falls back to the web store URL when no activity handles that URI, and then
        // opts out so the rating dialog is never chosen again.
        builder.setNegativeButton(R.string.action_rating_now) { _, _ ->
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                val intent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName)
                    )
                context.startActivity(intent)
            }
            setOptOut(context)
        }
        // "Later" resets the launch count to 0 and stamps the current time. The next prompt then
        // needs the full launch threshold again, or the day threshold counted from now.
        builder.setPositiveButton(R.string.action_later) { _, _ ->
            clearSharedPreferences(context)
            storeAskLaterTime(context)
        }
        builder.setNeutralButton(R.string.no) { _, _ ->
            setOptOut(context)
        }
        // Dismissing with back or an outside touch counts the same as "later".
        builder.setOnCancelListener {
            clearSharedPreferences(context)
            storeAskLaterTime(context)
        }
        // Shows only when the context is not a finishing Activity; a non-Activity context passes
        // because the safe cast yields null. The rate button is styled after `show()` because
        // `getButton` returns buttons only once the dialog is created.
        if ((context as? Activity)?.isFinishing != true) {
            builder.show().getButton(AlertDialog.BUTTON_NEGATIVE)?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.setBackgroundResource(R.drawable.btn_ripple_dialog)
                } else {
                    it.setBackgroundResource(R.drawable.btn_dialog_selector)
                }
                it.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * Each call counts one search and persists it. From the tenth call on, every call opens the
     * feedback dialog until `setFeedbackOut` stores -1.
     */
    fun showDialogFeedbackIfNeeded(context: Context?) {
        if (context == null || mCountSearch < 0) {
            return
        }
        val pref = PreferencesHelper(context)
        mCountSearch += 1
        pref.putInt(KEY_COUNT_SEARCH, mCountSearch)
        if (mCountSearch >= 10) {
            showDialogFeedback(context)
        }
    }

    private fun showDialogFeedback(context: Context?): Boolean {
        if (context == null || mCountSearch < 0) {
            return false
        }
        // The dialog cannot be cancelled and has two stages, told apart by whether the text field
        // is GONE. In the first stage, OK dismisses, opens the rating dialog, schedules a type-1
        // report with empty text and ends feedback, while Cancel reveals the text field and
        // relabels the controls. In the second stage, OK sends the text or rejects blank input,
        // and Cancel dismisses and sends an empty type-0 report.
        val dialog = Dialog(context)
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_feedback)
        val edt: EditText = dialog.findViewById(R.id.edtReport)
        val title: TextView = dialog.findViewById(R.id.title)
        val btnOke: AppCompatButton = dialog.findViewById(R.id.btnOk)
        val btnCancel: AppCompatButton = dialog.findViewById(R.id.btnCancel)
        btnOke.setOnClickListener {
            if (edt.text != null) {
                if (edt.visibility == View.GONE) {
                    dialog.dismiss()
                    val builder = AlertDialog.Builder(context, R.style.RatingDialog)
                    showRateDialog(context, builder)
                    ReportWorker.startScheduleSendReport(context,1,"")
                    setFeedbackOut(context)
                } else {
                    if (edt.text.isNotBlank()) {
                        // Trims the text and strips every double quote, so `  "great" app `
                        // becomes `great app`.
                        val text = edt.text.toString().trim().replace("\"", "")
                        ReportWorker.startScheduleSendReport(context,0, text)
                        Toast.makeText(context, "Thanks for your review!", Toast.LENGTH_SHORT)
                            .show()
                        dialog.dismiss()
                        setFeedbackOut(context)
                    } else {
                        Toast.makeText(context, R.string.report_empty, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }

        btnCancel.setOnClickListener {
            if (edt.visibility == View.GONE) {
                edt.visibility = View.VISIBLE
                btnOke.setText(R.string.action_send)
                btnCancel.setText(R.string.cancel)
                title.setText(R.string.question_report)
            } else {
                dialog.dismiss()
                if(edt.visibility == View.VISIBLE) {
                    ReportWorker.startScheduleSendReport(context, 0,"")
                }
                setFeedbackOut(context)
            }
        }
        val window = dialog.window
        // Asks for the keyboard to be shown and stretches the dialog to full width, so the text
        // field is ready for typing once revealed.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        if (window != null) {
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        }
        dialog.show()
        return true
    }

    internal fun setFeedbackOut(context: Context?) {
        if (context == null) {
            return
        }
        val pref = PreferencesHelper(context)
        // Persisting -1 keeps both feedback entry points disabled after the next `init` as well.
        pref.putInt(KEY_COUNT_SEARCH, -1)
        mCountSearch = -1
    }

    internal fun clearSharedPreferences(context: Context?) {
        if (context == null) {
            return
        }
        val pref = PreferencesHelper(context)
        // Resets only the launch count; the opt-out flag and the ask-later time are kept.
        pref.setNumOpen(0)
        mLaunchTimes = 0
    }

    internal fun setOptOut(context: Context?) {
        if (context == null) {
            return
        }
        val pref = PreferencesHelper(context)
        pref.putBoolean(KEY_OPT_OUT, true)
        mOptOut = true
    }

    /**
     * Falls back to the current time when the package lookup fails, so the install-days threshold
     * counts from this launch.
     */
    private fun getInstallTime(context: Context): Long {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            System.currentTimeMillis()
        }
    }

    internal fun storeAskLaterTime(context: Context?) {
        if (context == null) {
            return
        }
        val pref = PreferencesHelper(context)
        mAskLaterTime = System.currentTimeMillis()
        pref.putLong(KEY_ASK_LATER_DATE, mAskLaterTime)
    }

    /**
     * Thresholds for the rating prompt: days since install (and since "later"), and number of
     * launches.
     */
    data class Config(
        val mCriteriaInstallDays: Int = 7,
        val mCriteriaLaunchTimes: Int = 10,
    )
}
