/*
 * Contract for reacting to a comment, its view and list position.
 */
package com.privivik.japanese.social.i

import android.view.View

import com.privivik.japanese.social.model.Comment

interface CommentCallback {
    fun execute(comment: Comment, view: View, position: Int)
}
