/*
 * Plays a station and checks its notification and the audio service's foreground state through
 * Robolectric shadows, then sends the becoming-noisy broadcast and expects playback to pause and
 * the service to leave the foreground.
 */
package zalneren.nzrp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The media session, its notification and the foreground service. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
  @Test
  fun `while playing the notification shows the item in the foreground, and becoming noisy pauses`() {
    val a = startApp()
    a.click("NZ Stations")
    waitFor { "Metal Radio" in a.rows() }
    a.click("Metal Radio")
    waitFor { a.state == STATE_PLAYING }
    // Read through its shadow so the test can see the last foreground notification id and whether
    // the foreground was stopped.
    val service = shadowOf(audioService)
    val notifications = shadowOf(a.getSystemService(NotificationManager::class.java))
    // The station's picture arrives after the first posts; the notification is posted again then.
    waitFor { notifications.allNotifications.singleOrNull()?.getLargeIcon() != null }
    val extras = notifications.allNotifications.single().extras
    assertEquals("Metal Radio", extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    // Either text passes: the notification may show a general now-playing line or the station's
    // description.
    assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString() in
        setOf("Now playing on stream", "New Zealand's Premiere Metal Radio Station, on the (digital) air since 2011!"))
    // The notification id the service is expected to pass when it enters the foreground.
    assertEquals(service.lastForegroundNotificationId, 123331)
    assertFalse(service.isForegroundStopped)

    // ACTION_AUDIO_BECOMING_NOISY is the system broadcast for audio about to switch to the
    // loudspeaker, such as when headphones are unplugged; it must pause playback and take the
    // service out of the foreground.
    a.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    waitFor { a.state == STATE_PAUSED && service.isForegroundStopped }
  }
}
