/*
 * Tests the session's queue on a folder of WAV files: a click while something plays appends, the
 * playlist screen opened from the toolbar lists the queue, a swipe removes one entry, and Clear
 * Playlist empties the queue once its dialog is confirmed. The second test queues eleven items,
 * clears them, and then swipes away the only queued item while it plays.
 */
package zalneren.nzrp

import android.content.DialogInterface
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The playlist (the session's queue). */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
  @Test
  fun `an item played while one plays is queued, and the playlist screen removes and clears`() {
    val a = openFolder("a.wav" to 30, "b.wav" to 30, "c.wav" to 30)
    a.click("a.wav")
    waitFor { a.state == STATE_PLAYING }
    a.click("b.wav")
    waitFor { a.queue == listOf("a.wav", "b.wav") }
    a.click("c.wav")
    waitFor { a.queue == listOf("a.wav", "b.wav", "c.wav") }
    assertEquals("a.wav", a.playing)

    a.menu(R.id.action_playlist)
    waitFor { a.rows() == listOf("a.wav", "b.wav", "c.wav") }
    a.swipe("b.wav")
    // The swipe must change the session's queue and the listed rows together.
    waitFor { a.queue == listOf("a.wav", "c.wav") && a.rows() == listOf("a.wav", "c.wav") }
    a.menu(R.id.action_clear_playlist)
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Once cleared, the screen no longer shows the playlist directory.
    waitFor { a.queue!!.isEmpty() && a.getDirectoryID() != "nzrp://content/playlist" }
  }

  @Test
  fun `the playlist keeps more than ten items, and swiping away the last one left stops cleanly`() {
    val names = (1..11).map { "t$it.wav" }
    val a = openFolder(*names.map { it to 30 }.toTypedArray())
    // Each click waits until that item is last in the queue, so the eleven items are appended in
    // order.
    names.forEach { a.click(it); waitFor { a.queue?.lastOrNull() == it } }
    assertEquals(names, a.queue)

    a.menu(R.id.action_clear_playlist)
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitFor { a.queue!!.isEmpty() }
    a.click("t1.wav")
    waitFor { a.state == STATE_PLAYING }
    a.menu(R.id.action_playlist)
    waitFor { a.rows() == listOf("t1.wav") }
    a.swipe("t1.wav")
    // Swiping away the item that is playing leaves an empty queue.
    waitFor { a.queue!!.isEmpty() }
  }
}
