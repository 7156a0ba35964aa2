package com.privivik.japanese.social.bottomsheet

import com.privivik.japanese.social.model.Post
import io.reactivex.functions.Function

/** Sorts the post's comments oldest first when [sortBy] is 1, newest first otherwise. */
fun CommentBSDF.sortPostCommentsByTime(sortBy: Int): Function<Post, Post> = Function<Post, Post> {
    // A post without comments is returned untouched.
    if (it.comments.isNullOrEmpty()) {
        return@Function it
    }
    if (sortBy == 1) {
        // Sorting mutates the post's own list and returns the same post.
        it.comments!!.sortWith(postCommentTimeAscending)
    } else {
        it.comments!!.sortWith(postCommentTimeDescending)
    }
    return@Function it
}
