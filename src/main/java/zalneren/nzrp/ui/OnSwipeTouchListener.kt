package zalneren.nzrp.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Turns a horizontal fling over the view into [onSwipeLeft] or [onSwipeRight].
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {

    private val minDistance = ViewConfiguration.get(context).scaledTouchSlop * 2

    private val minVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    private val gestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        // Taking the down event is what lets the detector see the rest of the gesture.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            e1 ?: return false

            val dx = e2.x - e1.x
            val dy = e2.y - e1.y

            // Mostly sideways, far and fast enough: anything else is left to other handlers.
            if (abs(dx) <= abs(dy) || abs(dx) < minDistance || abs(velocityX) < minVelocity)
                return false

            if (dx > 0) onSwipeRight() else onSwipeLeft()
            return true
        }
    }
}
