/*
 * Contract for reacting to a post, its view and list position.
 */
package com.privivik.japanese.social.i

import android.view.View

import com.privivik.japanese.social.model.Post

interface PostCallback {
    fun execute(post: Post, view: View, position: Int)
}
