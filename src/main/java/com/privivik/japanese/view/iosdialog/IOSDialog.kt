/*
 * Builds a loading dialog by hand. The Builder collects resource ids and flags, and build()
 * assembles a rounded, translucent horizontal box holding an indeterminate spinner. Only when a
 * message string resource was set does a text view follow the spinner. The dialog keeps a
 * reference to that text view so setMessage can change the text after the dialog is built; without
 * a message resource the reference stays null. Sizes are in dp scaled by the screen density.
 */
package com.privivik.japanese.view.iosdialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * A small dark rounded box with a spinner and a message, shown while a request runs.
 */
class IOSDialog private constructor(context: Context) : Dialog(context) {
    /**
     * Filled in by Builder.build from the box's second child; null when the dialog was built
     * without a message.
     */
    private var messageView: TextView? = null

    /**
     * Only replaces existing text and cannot add a message view to a dialog built without one.
     */
    fun setMessage(message: CharSequence) {
        messageView?.text = message
    }

    /**
     * A resource id of 0 in these fields means unset, and build() checks against 0 before
     * resolving any of them.
     */
    class Builder(private val context: Context?) {
        private var spinnerColorRes = 0
        private var messageColorRes = 0
        private var titleColorRes = 0
        private var messageRes = 0
        private var cancelable = true
        private var messageGravity = Gravity.CENTER

        fun setSpinnerColorRes(@ColorRes color: Int) = apply { spinnerColorRes = color }
        fun setMessageColorRes(@ColorRes color: Int) = apply { messageColorRes = color }
        fun setTitleColorRes(@ColorRes color: Int) = apply { titleColorRes = color }
        fun setMessage(@StringRes message: Int) = apply { messageRes = message }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setMessageContentGravity(gravity: Int) = apply { messageGravity = gravity }

        /**
         * The host's context must be there by now: the callers build lazily, once attached.
         */
        fun build(): IOSDialog {
            val ctx = context ?: throw IllegalStateException("IOSDialog needs a context")
            val density = ctx.resources.displayMetrics.density
            // At density 2.0 this is 32 px, used both for the box padding and for the gap between
            // spinner and message.
            val pad = (16 * density).toInt()
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
                background = GradientDrawable().apply {
                    setColor(Color.argb(0xCC, 0x20, 0x20, 0x20))
                    cornerRadius = 12 * density
                }
            }
            val spinner = ProgressBar(ctx).apply {
                isIndeterminate = true
                if (spinnerColorRes != 0) {
                    indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, spinnerColorRes))
                }
            }
            // The spinner is fixed at 36 dp square, for example 108 px at density 3.0.
            box.addView(spinner, LinearLayout.LayoutParams((36 * density).toInt(), (36 * density).toInt()))
            if (messageRes != 0) {
                val message = TextView(ctx).apply {
                    setText(messageRes)
                    gravity = messageGravity
                    setTextColor(
                        if (messageColorRes != 0) ContextCompat.getColor(ctx, messageColorRes) else Color.WHITE
                    )
                }
                box.addView(message, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = pad })
            }
            return IOSDialog(ctx).apply {
                // The spinner is child 0, so child 1 is the message view when one was added;
                // otherwise the as? cast yields null.
                messageView = box.getChildAt(1) as? TextView
                // requestWindowFeature has to run before setContentView, which is why it comes
                // first here.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setContentView(box)
                // The transparent window background lets the box's own rounded corners show
                // instead of the default dialog frame.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setCancelable(cancelable)
                setCanceledOnTouchOutside(cancelable)
            }
        }
    }
}
