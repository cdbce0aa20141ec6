package zalneren.nzrp

import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A live station plays (and one named by a fixed IP address plays from the stand-in). */
@RunWith(RobolectricTestRunner::class)
class StationTest {
  @Test
  fun `an m3u station plays its stream, its ICY title becoming the subtitle`() {
    val a = startApp()
    a.click("NZ Stations")
    waitFor { "andHow.FM" in a.rows() }
    a.click("andHow.FM")
    waitFor { a.state == STATE_PLAYING }
    a.slidePanel(PanelState.COLLAPSED)
    val bottom = a.findViewById<View>(R.id.bottom_controls)
    waitFor { bottom.findViewById<TextView>(R.id.subtitle).text.toString() == "Now playing on andhow" }
    assertEquals("andHow.FM", bottom.findViewById<TextView>(R.id.title).text.toString())
    val queue = a.model.player.mediaController!!.queue.map { it.description }
    // The queue holds exactly one item, the station's stream address.
    assertEquals(listOf("http://www.andhow.fm/playlists/andhow"), queue.map { it.mediaUri.toString() })

    a.slidePanel(PanelState.EXPANDED)
    val full = a.findViewById<View>(R.id.full_controls)
    // The expanded panel must show the same ICY title.
    waitFor { full.findViewById<TextView>(R.id.sub_title)?.text.toString() == "Now playing on andhow" }
    assertEquals("andHow.FM", full.findViewById<TextView>(R.id.title).text.toString())
    // The artwork counts as shown once any drawable is set.
    waitFor { full.findViewById<ImageView>(R.id.image).drawable != null }
  }

  @Test
  fun `a station at a fixed IP address plays from the stand-in that the proxy setting points it at`() {
    // The link reaches MainActivity as a VIEW intent, with no list tapping.
    val a = startApp("nzrp://media/nzstations/sleepradio")
    // This holds only when the state is STATE_PLAYING and the metadata title matches.
    waitFor { a.plays("Sleep Radio") }
  }
}
