/*
 * Supplies an RxJava mapping function that sorts a CommentJsonObject's list in place and passes
 * the same object on. Equal times keep their order because sortWith is stable.
 */
package com.privivik.japanese.social.bottomsheet

import com.privivik.japanese.social.model.CommentJsonObject
import io.reactivex.functions.Function

/** Sorts the loaded comments oldest first when [sortBy] is 1, newest first otherwise. */
fun CommentBSDF.sortCommentsByTime(sortBy: Int): Function<CommentJsonObject, CommentJsonObject> =
    Function<CommentJsonObject, CommentJsonObject> {
        // A null or empty list is passed through untouched, which also guards the non-null
        // assertions below.
        if (it.comments.isNullOrEmpty()) {
            return@Function it
        }
        if (sortBy == 1) {
            it.comments!!.sortWith(commentTimeAscending)
        } else {
            it.comments!!.sortWith(commentTimeDescending)
        }
        return@Function it
    }
