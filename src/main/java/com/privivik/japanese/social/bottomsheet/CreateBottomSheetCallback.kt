/*
 * Creates the state callback that dismisses this sheet once it collapses.
 */
package com.privivik.japanese.social.bottomsheet

fun CommentBSDF.createBottomSheetCallback() = DismissOnCollapseCallback(this)
