/*
 * Watches the bottom sheet's state changes and ignores slide events.
 */
package com.privivik.japanese.social.bottomsheet

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** Dismisses the sheet once it is collapsed. */
class DismissOnCollapseCallback(val bsdf: CommentBSDF) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // A dismiss after the state is saved would commit a fragment transaction that throws
        // IllegalStateException, so it is skipped.
        if (newState == BottomSheetBehavior.STATE_COLLAPSED && !bsdf.isStateSaved) {
            bsdf.dismiss()
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
}
