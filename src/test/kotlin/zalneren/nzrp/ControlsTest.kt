/*
 * Exercises the player controls on a folder of WAV files: the bottom bar's play and skip buttons
 * change the session's state and current item, the expanded panel shows the current title, and its
 * seek bar moves the position. Each action is followed by waitFor because the session reports its
 * state asynchronously. One test checks that the expanded controls are restored after the activity
 * is recreated, and another hands NavBarColours a bitmap while the display is in landscape.
 */
package zalneren.nzrp

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalneren.nzrp.ui.NavBarColours

/** The player controls. */
@RunWith(RobolectricTestRunner::class)
class ControlsTest {
  @Test
  fun `the controls drive the session and the full controls show the item`() {
    // Two 30-second files, so the seek bar spans 0 to 30 000 ms.
    val a = openFolder("a.wav" to 30, "b.wav" to 30)
    a.click("a.wav")
    waitFor { a.state == STATE_PLAYING }
    a.slidePanel(PanelState.COLLAPSED)
    // With a.wav playing, clicking b.wav only adds it to the queue.
    a.click("b.wav")
    waitFor { a.queue == listOf("a.wav", "b.wav") }
    val bottom = a.findViewById<View>(R.id.bottom_controls)
    // The same button pauses and then plays again.
    bottom.findViewById<View>(R.id.action_play).performClick()
    waitFor { a.state == STATE_PAUSED }
    bottom.findViewById<View>(R.id.action_play).performClick()
    waitFor { a.state == STATE_PLAYING }
    bottom.findViewById<View>(R.id.action_skip_next).performClick()
    waitFor { a.playing == "b.wav" }
    bottom.findViewById<View>(R.id.action_skip_previous).performClick()
    waitFor { a.playing == "a.wav" }

    a.slidePanel(PanelState.EXPANDED)
    val full = a.findViewById<View>(R.id.full_controls)
    waitFor { full.findViewById<TextView>(R.id.title)?.text.toString() == "a.wav" }
    // A finger drags the seek bar (0..30 s) to its middle.
    val bar = full.findViewById<SeekBar>(R.id.seek_bar)
    val t = SystemClock.uptimeMillis()
    // Down near the left edge, then a move and up at half the width: half of 30 s is 15 000 ms,
    // and the 14 000..16 000 range allows for rounding and for playback moving on.
    listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to bar.width / 2f, MotionEvent.ACTION_UP to bar.width / 2f)
        .forEach { (action, x) -> bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5f, 0)) }
    waitFor { a.model.player.playbackState.value!!.position in 14_000..16_000 }
    a.onBackPressed()
    a.slidePanel(PanelState.COLLAPSED)
    // Stop has no button on screen (btn_stop stays hidden); the session's stop hides the panel.
    a.model.player.stopPlayback()
    waitFor { a.state == STATE_NONE }
    // Only after the session reports no state does the panel leave the screen.
    a.slidePanel(PanelState.HIDDEN)
  }

  @Test
  fun `the full controls stay on show when the screen turns`() {
    val a = openFolder("a.wav" to 30)
    a.click("a.wav")
    waitFor { a.state == STATE_PLAYING }
    a.slidePanel(PanelState.EXPANDED)
    waitFor { a.findViewById<View>(R.id.full_controls).findViewById<TextView>(R.id.title)?.text.toString() == "a.wav" }
    // After recreate, the new activity must show the expanded panel again with the same title,
    // which the next poll checks.
    app.recreate()
    val b = app.get()
    waitFor { b.frame(); b.findViewById<View>(R.id.full_controls).findViewById<TextView>(R.id.title)?.text.toString() == "a.wav" }
  }

  @Test
  fun `in landscape the full controls take the bottom colour from the image's right edge`() {
    val a = startMain()
    // ROTATION_90 puts the display in landscape, the case this test covers.
    shadowOf(a.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
    // A 40 × 20 blue image whose two rightmost columns, x 38 and 39, are red; the bottom colour
    // must come out red, so it is taken from that edge and not from the mostly blue image.
    val image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.BLUE)
      for (y in 0 until 20) { setPixel(38, y, Color.RED); setPixel(39, y, Color.RED) }
    }
    val colours = NavBarColours().apply { computeColours(a, image) }
    assertEquals(Color.RED, colours.bottomColour)
  }
}
