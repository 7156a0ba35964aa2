/*
 * Creates the like handler that works through this sheet's token and view model.
 */
package com.privivik.japanese.social.bottomsheet

fun CommentBSDF.createLikeCallback() = LikeClickCallback(this)
