package zalneren.nzrp

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zalneren.media.domain.MediaItem
import zalneren.nzrp.content.addToHistory

/** The error dialogs: PlayerManager's messages for an HTTP error and for any other, and
 *  AudioPlayer's for an unknown mediaID. */
@RunWith(RobolectricTestRunner::class)
class PlaybackErrorsTest {
  @Test
  fun `a failed stream shows the server's answer or the network error, an unknown mediaID its own`() {
    val a = startApp()
    // Streams played once and gone since: one the server answers 404, one on a host that is gone.
    runBlocking {
      a.addToHistory(MediaItem("nzrp://media/gone/404", "Removed", uri = "http://media.example/missing/stream"))
      a.addToHistory(MediaItem("nzrp://media/gone/host", "Closed", uri = "http://closed.example/stream"))
    }
    view("nzrp://content/history")
    waitFor { a.rows().toSet() == setOf("Removed", "Closed") }
    a.click("Removed")
    waitFor(20) { idle(500); dialogMessage() == "HTTP error: 404:Not Found" }
    a.click("Closed")
    waitFor(20) { idle(500); dialogMessage()?.startsWith("Network error: ") == true }

    view("nzrp://media/nowhere")
    waitFor { dialogMessage() == "Invalid mediaID: nzrp://media/nowhere !" }
  }
}
