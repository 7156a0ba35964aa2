/*
 * Builds a popup menu anchored on the tapped view and routes item clicks to
 * createMenuItemClickListener with the same comment and position. Ownership is decided by
 * comparing the comment's userId with the userId stored in preferencesHelper.
 */
package com.privivik.japanese.social.bottomsheet

import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.privivik.japanese.R
import com.privivik.japanese.social.i.CommentCallback
import com.privivik.japanese.social.model.Comment

/** Shows the comment's popup menu; edit and delete only for the comment's own author. */
class MoreMenuCallback(val bsdf: CommentBSDF) : CommentCallback {
    override fun execute(comment: Comment, view: View, position: Int) {
        val menu = PopupMenu(bsdf.requireContext(), view)
        menu.menuInflater.inflate(R.menu.menu_item_post, menu.menu)
        // Forces the popup to show the item icons.
        try {
            // Reflection reaches the private mPopup field and calls its setForceShowIcon(true).
            // Any failure is caught and logged, so the menu still opens, only without icons.
            val fieldMPopup = PopupMenu::class.java.getDeclaredField("mPopup")
            fieldMPopup.isAccessible = true
            val mPopup = fieldMPopup.get(menu)
            mPopup.javaClass
                .getDeclaredMethod("setForceShowIcon", Boolean::class.java)
                .invoke(mPopup, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        menu.setOnMenuItemClickListener(createMenuItemClickListener(comment, position))
        val idUserPost = comment.userId
        val idUser = bsdf.preferencesHelper.userId
        // Edit and delete are hidden and disabled unless userId is non-null and equal to the
        // stored one, so a null userId counts as someone else's comment. Missing menu items are
        // skipped by the safe calls.
        if (idUserPost == null || idUserPost != idUser) {
            menu.menu.findItem(R.id.action_edit)?.apply {
                isVisible = false
                isEnabled = false
            }
            menu.menu.findItem(R.id.action_delete)?.apply {
                isVisible = false
                isEnabled = false
            }
        } else {
            menu.menu.findItem(R.id.action_edit)?.apply {
                isVisible = true
                isEnabled = true
            }
            menu.menu.findItem(R.id.action_delete)?.apply {
                isVisible = true
                isEnabled = true
            }
        }
        menu.show()
    }
}
