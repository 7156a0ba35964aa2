package com.privivik.japanese.social.untils

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

/**
 * Slides a bottom bar out of sight while the content scrolls down and back in when it scrolls up.
 */
class BottomViewBehavior : CoordinatorLayout.Behavior<View>() {

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
        target: View, axes: Int, type: Int
    ): Boolean = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout, child: View, target: View,
        dx: Int, dy: Int, consumed: IntArray, type: Int
    ) {
        // dy > 0 while the finger moves up (content scrolls down): the bar moves down by as much,
        // up to its own height.
        child.translationY = (child.translationY + dy).coerceIn(0f, child.height.toFloat())
    }
}
