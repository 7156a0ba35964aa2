/*
 * Builds a click listener that closes the given report dialog.
 */
package com.privivik.japanese.social.bottomsheet

import android.app.Dialog
import android.view.View

fun CommentBSDF.dismissReportDialogListener(dialogReport: Dialog) = View.OnClickListener {
    dialogReport.dismiss()
}
