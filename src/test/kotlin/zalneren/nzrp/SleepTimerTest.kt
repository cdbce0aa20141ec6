package zalneren.nzrp

import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.KeyEvent
import android.widget.SeekBar
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sleep timer (TimersFragment, BaseActivity, ServiceTimer). */
@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
  @Test
  fun `a sleep time set on the Timers screen warns then stops playback, and the toolbar item switches it off and on`() {
    val a = startApp()
    a.click("Timers")
    waitFor { a.frame(); a.views().any { it is SeekBar } }
    // One d-pad step moves the slider to 30: (30 / 10)² = 9 s, saved once the slider rests.
    val slider = a.views().first { it is SeekBar } as SeekBar
    slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
    idle(1500)
    waitFor { a.snackbar() == "Sleep timer set to 9 s" }

    a.onBackPressed()
    view(musicFolder("a.wav" to 60))
    waitFor { a.rows() == listOf("a.wav") }
    a.click("a.wav")
    waitFor { a.state == STATE_PLAYING }
    idle(9_000)
    waitFor { a.snackbar() == "Sleep timer: playback stops in a few seconds" }
    assertEquals(STATE_PLAYING, a.state)
    idle(5_000)
    waitFor { a.snackbar() == "Sleep timer: playback stopped" && a.state != STATE_PLAYING }

    assertTrue(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_sleep_timer).isVisible)
    a.menu(R.id.action_sleep_timer)
    waitFor { a.snackbar() == "Sleep timer off" }
    // The Timers screen shows the switched-off time on its slider, at the position that set it.
    view("nzrp://content/settings/timers")
    waitFor { a.frame(); (a.views().firstOrNull { it is SeekBar } as SeekBar?)?.progress == 30 }
    a.onBackPressed()
    a.click("a.wav")
    // Playing again puts the service back in the foreground.
    waitFor { a.state == STATE_PLAYING && !shadowOf(audioService).isForegroundStopped }
    idle(15_000)
    assertEquals(STATE_PLAYING, a.state)
    assertNotEquals("Sleep timer: playback stopped", a.snackbar())
    a.menu(R.id.action_sleep_timer)
    waitFor { a.snackbar() == "Sleep timer set to 9 s" }
  }
}
