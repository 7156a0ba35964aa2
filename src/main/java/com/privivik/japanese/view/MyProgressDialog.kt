/*
 * Shows a dialog with a message, a progress bar and an OK button that dismisses it. onCreate
 * inflates the layout and binds the three views. prepareDataSuccess, updateProgress and both
 * showMessage overloads therefore need the dialog created first, or the lateinit fields throw.
 * prepareDataSuccess switches the bar to determinate mode at zero and updateProgress moves it.
 * Either showMessage hides the bar and reveals the OK button to end the flow.
 */
package com.privivik.japanese.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.privivik.japanese.R

class MyProgressDialog(context: Context) : AlertDialog(context), View.OnClickListener {
    private lateinit var messageTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var okButton : AppCompatButton
    override fun onClick(v: View?) {
        if (v != null) {
            if(v.id == R.id.ok_btn) dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_progress_bar)
        // The !! makes a view id missing from the layout crash here rather than at a later use.
        messageTextView = findViewById<TextView>(R.id.dialogProgressBar_textview_downloadData)!!
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)!!
        okButton = findViewById<AppCompatButton>(R.id.ok_btn)!!
        okButton.setOnClickListener(this)
    }


    fun prepareDataSuccess() {
        messageTextView.setText(R.string.downloading_data)
        changeStyleProgress(false)
        updateProgress(0)
    }

    private fun changeStyleProgress(isIndeterminate: Boolean) {
        progressBar.setIndeterminate(isIndeterminate)
    }

    @SuppressLint("ObsoleteSdkInt")
    fun updateProgress(newProgress: Int) {
        // The animated setProgress overload exists only from API 24 (N), so older versions jump
        // straight to the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(newProgress, true)
        } else {
            progressBar.setProgress(newProgress)
        }
    }

    fun showMessage(mes : String) {
        progressBar.visibility = View.GONE
        messageTextView.text = mes
        okButton.visibility = View.VISIBLE
    }

    /**
     * Works like the string overload but resolves a string resource id first.
     */
    fun showMessage(id : Int) {
        progressBar.visibility = View.GONE
        messageTextView.text = context.resources.getString(id)
        okButton.visibility = View.VISIBLE
    }
}
