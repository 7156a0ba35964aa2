/*
 * Forwards a tapped comment to the sheet's addPartComment. The view and position that the callback
 * receives are ignored.
 */
package com.privivik.japanese.social.bottomsheet

import android.view.View
import com.privivik.japanese.social.i.CommentCallback
import com.privivik.japanese.social.model.Comment

/** Opens the replies of the clicked comment. */
class CommentClickCallback(val bsdf: CommentBSDF) : CommentCallback {
    override fun execute(comment: Comment, view: View, position: Int) {
        bsdf.addPartComment(comment)
    }
}
