/*
 * Plays a station from NZ Stations, stops it, goes Up to the root and expects a History row that
 * lists only that station and plays it again when clicked.
 */
package zalneren.nzrp

import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** History. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
  @Test
  fun `a played item is listed under History and plays again from there`() {
    val a = startApp()
    // The root has no History row before anything has played.
    assertFalse("History" in a.rows())
    a.click("NZ Stations")
    waitFor { "Metal Radio" in a.rows() }
    a.click("Metal Radio")
    waitFor { a.state == STATE_PLAYING }
    a.model.player.stopPlayback()
    waitFor { a.state == STATE_NONE }

    // Up returns from the stations list to the root, where History has to appear.
    a.onSupportNavigateUp()
    waitFor { "History" in a.rows() }
    a.click("History")
    waitFor { a.rows() == listOf("Metal Radio") }
    a.click("Metal Radio")
    waitFor { a.state == STATE_PLAYING && a.playing == "Metal Radio" }
  }
}
