package com.privivik.japanese.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import com.privivik.japanese.listener.BooleanCallback
import kotlin.math.abs

/**
 * A ViewPager whose pages change only from code, never by a finger swipe. A horizontal swipe is
 * reported instead to the listener set with [setSwipeToRightListener]: true for a swipe towards
 * the next page (finger moving left), false for one towards the previous page.
 */
class ViewPagerDisableSwipe @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var swipeListener: BooleanCallback? = null
    private var downX = 0f
    private var downY = 0f

    fun setSwipeToRightListener(listener: BooleanCallback?) {
        swipeListener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // A swipe is a mostly horizontal move of at least a fifth of the pager's width.
                if (abs(dx) >= width / 5f && abs(dx) > 2 * abs(dy)) {
                    swipeListener?.execute(dx < 0)
                }
            }
        }
        return super.dispatchTouchEvent(ev) || ev.actionMasked == MotionEvent.ACTION_DOWN
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = false
}
