/*
 * Orders comments by time, smallest first, returning 1, 0 or -1; equal times compare as 0.
 */
package com.privivik.japanese.social.bottomsheet

import com.privivik.japanese.social.model.Comment
import java.util.Comparator

val commentTimeAscending = Comparator<Comment> { comment, comment1 ->
    when {
        comment.time > comment1.time -> 1
        comment.time.equals(comment1.time) -> 0
        else -> -1
    }
}
