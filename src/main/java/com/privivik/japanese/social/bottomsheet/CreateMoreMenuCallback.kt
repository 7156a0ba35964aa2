/*
 * Creates the handler that shows a comment's popup menu for this sheet.
 */
package com.privivik.japanese.social.bottomsheet

fun CommentBSDF.createMoreMenuCallback() = MoreMenuCallback(this)
