/*
 * Builds a dismiss listener that removes focus from the given text field.
 */
package com.privivik.japanese.social.bottomsheet

import android.content.DialogInterface
import android.widget.EditText

fun CommentBSDF.clearFocusOnDismissListener(edt: EditText) = DialogInterface.OnDismissListener { _ ->
    edt.clearFocus()
}
