/*
 * Makes a WebView take part in nested scrolling as a child. Each vertical drag is offered to the
 * parent before the page scrolls, and what the page cannot scroll is offered again after it. Every
 * NestedScrollingChild method goes through a NestedScrollingChildHelper. Across one gesture,
 * onTouchEvent keeps lastY and nestedOffsetY, which ACTION_DOWN resets, to make up for the parent
 * moving the view while it is touched.
 */
package zalneren.nzrp.ui.www

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat
import kotlin.math.max

/**
 * A WebView that takes part in nested scrolling, so a collapsing parent (app bar, sliding panel)
 * scrolls along with the page.
 */
class NestedWebView(context: Context) : WebView(context), NestedScrollingChild {

  /**
   * This is declared before the init block because setting isNestedScrollingEnabled there calls
   * the override, which reads this helper. Declared later, it would still be null at that point.
   */
  private val childHelper = NestedScrollingChildHelper(this)

  /**
   * These arrays are reused on every dispatch. Index 1 holds the y part: the pixels the parent
   * consumed, and how far the view moved in the window.
   */
  private val scrollOffset = IntArray(2)
  private val scrollConsumed = IntArray(2)

  private var lastY = 0
  /**
   * This is the total window shift during the gesture. Adding it to each copied event keeps its y
   * in the frame the gesture started in.
   */
  private var nestedOffsetY = 0

  init {
    isNestedScrollingEnabled = true
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(ev: MotionEvent): Boolean {
    // A copy, shifted by how far the parent has moved this view during the gesture.
    val event = MotionEvent.obtain(ev)

    if (event.actionMasked == MotionEvent.ACTION_DOWN)
      nestedOffsetY = 0

    // eventY is read before the offset is applied, so lastY is corrected by the parent's moves
    // instead.
    val eventY = event.y.toInt()
    event.offsetLocation(0f, nestedOffsetY.toFloat())

    val result: Boolean

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        result = super.onTouchEvent(event)
        lastY = eventY
        startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
      }

      MotionEvent.ACTION_MOVE -> {
        // A positive deltaY means the finger moved up, so the page should scroll down.
        var deltaY = lastY - eventY
        lastY = eventY

        // The parent may take part of the move first.
        if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
          deltaY -= scrollConsumed[1]
          event.offsetLocation(0f, -scrollOffset[1].toFloat())
          nestedOffsetY += scrollOffset[1]
          lastY -= scrollOffset[1]
        }

        // What the page itself can scroll of the rest.
        val oldScrollY = scrollY
        val scrollRange = max(0, computeVerticalScrollRange() - height)
        // This clamps the move to the page's range. With scrollY 90, scrollRange 100 and deltaY
        // 30, the page takes 10 and 20 is left for the parent.
        val dyConsumed = (oldScrollY + deltaY).coerceIn(0, scrollRange) - oldScrollY
        val dyUnconsumed = deltaY - dyConsumed

        // oldScrollY has to be read above this line, because this call scrolls the page.
        result = super.onTouchEvent(event)

        // What the page did not scroll goes to the parent.
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
          nestedOffsetY += scrollOffset[1]
          lastY -= scrollOffset[1]
        }
      }

      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        result = super.onTouchEvent(event)
        stopNestedScroll()
      }

      else -> result = super.onTouchEvent(event)
    }

    // The copy from obtain is recycled on every path, and ev is left to the caller.
    event.recycle()
    return result
  }

  override fun setNestedScrollingEnabled(enabled: Boolean) {
    childHelper.isNestedScrollingEnabled = enabled
  }

  override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

  override fun startNestedScroll(axes: Int): Boolean = childHelper.startNestedScroll(axes)

  override fun stopNestedScroll() = childHelper.stopNestedScroll()

  override fun hasNestedScrollingParent(): Boolean = childHelper.hasNestedScrollingParent()

  override fun dispatchNestedScroll(
    dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?
  ): Boolean =
    childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

  override fun dispatchNestedPreScroll(
    dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?
  ): Boolean = childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

  override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
    childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

  override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
    childHelper.dispatchNestedPreFling(velocityX, velocityY)
}
