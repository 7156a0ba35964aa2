/*
 * Turns a like tap into a view-model call after checking for a stored token. The type is 3 when
 * the comment has a parent commentId and 2 otherwise, and the current vote is read from the like
 * field for that type.
 */
package com.privivik.japanese.social.bottomsheet

import android.view.View
import com.privivik.japanese.social.i.CommentCallback
import com.privivik.japanese.social.model.Comment

/** Likes a comment (type 2) or a reply (type 3); asks the user to log in first. */
class LikeClickCallback(val bsdf: CommentBSDF) : CommentCallback {
    override fun execute(comment: Comment, view: View, position: Int) {
        val token = bsdf.preferencesHelper.minderToken
        if (token.isEmpty()) {
            bsdf.showSnackBarLogin()
            return
        }
        val type = if (comment.commentId != null) {
            3
        } else {
            2
        }
        val actionVote: Int? = if (type == 3) {
            comment.likeParComment?.action
        } else {
            comment.likeComment?.action
        }
        // With no recorded vote it sends false; otherwise it sends true only when the action is 1,
        // so an action of 0 sends false.
        if (actionVote == null) {
            bsdf.viewModel.actionClickLikeOrDislike(false, token, comment.id!!, 1, type)
            return
        }
        bsdf.viewModel.actionClickLikeOrDislike(actionVote == 1, token, comment.id!!, 1, type)
    }
}
