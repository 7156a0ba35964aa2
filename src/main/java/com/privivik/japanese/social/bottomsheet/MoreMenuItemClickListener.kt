/*
 * Handles popup item clicks for one comment after a login check. It opens the edit sheet, deletes
 * through the sheet or reports with a type code, and returns true for handled items.
 */
package com.privivik.japanese.social.bottomsheet

import androidx.appcompat.widget.PopupMenu
import com.privivik.japanese.R
import com.privivik.japanese.listener.VoidCallback
import com.privivik.japanese.social.model.Comment

fun MoreMenuCallback.createMenuItemClickListener(comment: Comment, position: Int) = PopupMenu.OnMenuItemClickListener { item ->
    val token = bsdf.preferencesHelper.minderToken
    // Every item, report included, needs a token; without one the user is prompted and the click
    // counts as unhandled.
    if (token.isEmpty()) {
        bsdf.showSnackBarLogin()
        return@OnMenuItemClickListener false
    }
    when (item.itemId) {
        R.id.action_edit -> {
            val edit = EditCommentBSDF.newInstance(comment, token, object : VoidCallback {
                override fun execute() {
                    // After an edit, the whole adapter is redrawn rather than just the edited row.
                    bsdf.adapter!!.notifyDataSetChanged()
                }
            })
            edit.showNow(bsdf.childFragmentManager, edit.tag)
            return@OnMenuItemClickListener true
        }
        R.id.action_delete -> {
            bsdf.deleteComment(comment, position)
            return@OnMenuItemClickListener true
        }
        R.id.action_report -> {
            // The coding matches likes: 2 for a top-level comment and 3 when commentId marks a
            // reply.
            val type = if (comment.commentId == null) 2 else 3
            bsdf.reportPost(token, comment.id!!, type)
            return@OnMenuItemClickListener true
        }
        else -> return@OnMenuItemClickListener false
    }
}
