/*
 * Creates the tap handler that forwards a comment to this sheet's addPartComment.
 */
package com.privivik.japanese.social.bottomsheet

fun CommentBSDF.createCommentCallback() = CommentClickCallback(this)
