/*
 * Runs the three cases one after another on one growing queue: a second click on a station already
 * queued moves playback to it without adding it again, a click while paused starts the new
 * station, and a link starts another station.
 */
package zalneren.nzrp

import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AudioPlayer.playItem's rules: an item already queued is skipped to; an item played while the
 *  player is idle, or with playNow (a link), starts; otherwise it is only appended (PlaylistTest). */
@RunWith(RobolectricTestRunner::class)
class QueueRulesTest {
  @Test
  fun `a queued item is skipped to, and an idle player or a link starts the new item`() {
    val a = startApp()
    a.click("NZ Stations")
    waitFor { "Metal Radio" in a.rows() }
    a.click("Metal Radio")
    waitFor { a.state == STATE_PLAYING }
    a.click("95bFM")
    waitFor { a.queue == listOf("Metal Radio", "95bFM") }
    assertEquals("Metal Radio", a.playing)
    a.click("95bFM")
    waitFor { a.playing == "95bFM" && a.state == STATE_PLAYING }
    // The skip leaves the queue as it was, with 95bFM still listed only once.
    assertEquals(listOf("Metal Radio", "95bFM"), a.queue)

    a.slidePanel(com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState.COLLAPSED)
    a.findViewById<View>(R.id.bottom_controls).findViewById<View>(R.id.action_play).performClick()
    // The paused player counts as idle, so the next click starts RADIOACTIVE instead of only
    // queuing it.
    waitFor { a.state == STATE_PAUSED }
    a.click("RADIOACTIVE")
    waitFor { a.playing == "RADIOACTIVE" && a.state == STATE_PLAYING }

    view("nzrp://media/nzstations/radioone")
    waitFor { a.playing == "Radio One" && a.state == STATE_PLAYING }
    // The queue keeps insertion order: four entries, with the linked station added at the end.
    assertEquals(listOf("Metal Radio", "95bFM", "RADIOACTIVE", "Radio One"), a.queue)
  }
}
