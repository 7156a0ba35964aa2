/*
 * Shows modal dialogs: a custom three-button dialog inflated from a layout, two standard
 * AlertDialog prompts, and a prompt asking for the draw-on-top permission. Every dialog here is
 * non-cancelable, so it closes only when the user presses one of its buttons. The two permission
 * overloads read and write the same "showPermissionAppearOnTop" preference. Once the user picks
 * "don't show again", both overloads return early and show nothing on every later call. The
 * overload that also takes onDismiss fetches its strings for the app language stored in MyDatabase
 * and reports whether it showed a dialog.
 */
package com.privivik.japanese.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton

import com.privivik.japanese.R
import com.privivik.japanese.database.MyDatabase
import com.privivik.japanese.listener.VoidCallback

object AlertHelper {

    /**
     * Each button sets its own label, runs its callback if one was given, then dismisses the
     * dialog. A null callback still closes the dialog, so every button always ends the dialog.
     */
    fun showCustomDialog(
        context: Context,
        title: String,
        message: String,
        btn1Mess: String,
        btn2Mess: String,
        btn3Mess: String,
        btn1ClickCallback: VoidCallback?,
        btn2ClickCallback: VoidCallback?,
        btn3ClickCallback: VoidCallback?
    ) {
        val dialog = Dialog(context)
        // The title feature must be removed before setContentView; the layout supplies its own
        // title TextView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_three_button)
        // The window background is made transparent so only the drawing from the
        // dialog_three_button layout is visible, with no default window frame around it.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val titleTV = dialog.findViewById<View>(R.id.title) as TextView
        titleTV.text = title
        val messageTV = dialog.findViewById<View>(R.id.message_tv) as TextView
        messageTV.text = message

        val btn1 = dialog.findViewById<AppCompatButton>(R.id.btn1)
        btn1.text = btn1Mess
        btn1.setOnClickListener {
            // The callback runs before dismiss, so the dialog is still showing while the callback
            // executes.
            if (btn1ClickCallback != null) btn1ClickCallback.execute()
            dialog.dismiss()
        }
        val btn2 = dialog.findViewById<AppCompatButton>(R.id.btn2)
        btn2.text = btn2Mess
        btn2.setOnClickListener {
            if (btn2ClickCallback != null) btn2ClickCallback.execute()
            dialog.dismiss()
        }
        val btn3 = dialog.findViewById<AppCompatButton>(R.id.btn3)
        btn3.text = btn3Mess
        btn3.setOnClickListener {
            if (btn3ClickCallback != null) btn3ClickCallback.execute()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Only the positive button runs the callback. The negative button just dismisses, and a
     * standard AlertDialog button closes the dialog after its listener runs.
     */
    fun showYesNoAlert(
        context: Context,
        icon: Int,
        title: String,
        desc: String,
        voidCallback: VoidCallback?
    ) {
        AlertDialog.Builder(context).setTitle(title).setMessage(desc)
            .setPositiveButton(R.string.ok) { _, _ ->
                voidCallback?.execute()
            }
            .setNegativeButton(R.string.no) { dialog1, _ ->
                dialog1.dismiss()
            }
            .setIcon(icon).setCancelable(false).show()
    }

    /**
     * Has a single OK button that runs the optional callback. Because the dialog is
     * non-cancelable, the back key does nothing and the user must press OK.
     */
    fun showTipAlert(
        context: Context,
        icon: Int,
        title: String,
        desc: String,
        voidCallback: VoidCallback?
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(desc)
            .setPositiveButton(R.string.ok) { _, _ ->
                voidCallback?.execute()
            }.setIcon(icon).setCancelable(false).show()
    }

    /**
     * The preference defaults to true, so the prompt appears until the user chooses "don't show
     * again". Deny does nothing. Allow calls onAllow, and the caller decides what to do with that
     * choice.
     */
    fun showPermissionAppearOnTop(context: Context?, onAllow: () -> Unit) {
        if (context == null) return
        val preferencesHelper = PreferencesHelper(context)
        val showPermissionAppearOnTop =
            preferencesHelper.getBoolean("showPermissionAppearOnTop", true)
        if (!showPermissionAppearOnTop) return
        val builder = AlertDialog.Builder(context)
        builder.setIcon(R.drawable.ic_alert)
        builder.setTitle(R.string.permission_appear_on_top)
            .setMessage(R.string.show_quick_search)
            .setPositiveButton(R.string.action_allow) { _, _ ->
                onAllow()
            }
            .setNegativeButton(R.string.action_deny) { _, _ -> }
            .setNeutralButton(R.string.action_dont_show_again) { _, _ ->
                preferencesHelper.putBoolean("showPermissionAppearOnTop", false)
            }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Returns true only when a dialog was shown. When it returns false (null context or prompt
     * turned off), neither callback will ever run, so the caller must continue on its own.
     */
    fun showPermissionAppearOnTop(
        context: Context?,
        onAllow: () -> Unit,
        onDismiss: () -> Unit
    ): Boolean {
        if (context == null) return false
        val preferencesHelper = PreferencesHelper(context)
        val showPermissionAppearOnTop =
            preferencesHelper.getBoolean("showPermissionAppearOnTop", true)
        if (!showPermissionAppearOnTop) return false
        val builder = AlertDialog.Builder(context)
        // The labels are read through the object returned by LocaleHelper.setLocale, not passed as
        // resource ids, so they follow the app's chosen language.
        val config = LocaleHelper.setLocale(context, MyDatabase.getLanguageApp())
        builder.setIcon(R.drawable.ic_alert)
        builder.setTitle(config.getString(R.string.permission_appear_on_top))
            .setMessage(config.getString(R.string.show_quick_search))
            .setPositiveButton(config.getString(R.string.action_allow)) { _, _ ->
                onAllow()
            }
            .setNegativeButton(config.getString(R.string.action_deny)) { _, _ ->
                onDismiss()
            }
            .setNeutralButton(config.getString(R.string.action_dont_show_again)) { _, _ ->
                preferencesHelper.putBoolean("showPermissionAppearOnTop", false)
                // The neutral button also calls onDismiss after saving false, so the caller
                // resumes the same way it does for Deny.
                onDismiss()
            }
        builder.setCancelable(false)
        builder.show()
        return true
    }

}
