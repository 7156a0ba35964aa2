/*
 * Supplies a dialog click listener that ignores the click and both of its arguments.
 */
package com.privivik.japanese.social.bottomsheet

import android.content.DialogInterface

fun CommentBSDF.emptyLinkDialogClickListener() =
    DialogInterface.OnClickListener { _, _ -> }
