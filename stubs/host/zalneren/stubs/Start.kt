// Stand-in for the phone that starts the app: `./start [uri]` (README.md) runs MainActivity under
// Robolectric with the stand-in servers, as a VIEW intent with the uri when one is given, lets the
// screen settle and prints what a user would see (and draws it to app/target/screen.png). Not part of
// the test suite: surefire runs only *Test classes.
package zalneren.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import zalneren.nzrp.R
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.service.extensions.stateName
import zalneren.nzrp.views
import zalneren.nzrp.viewmodels.model

/** `./start [uri]`: the uri goes in a system property, the one thing the sandbox shares with main. */
fun main(args: Array<String>) {
  System.setProperty("start.uri", args.firstOrNull().orEmpty())
  val result = JUnitCore.runClasses(Start::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
  @Test
  fun start() {
    StandInServers.start()
    bindAudioService()
    val uri = System.getProperty("start.uri").orEmpty()
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (uri.isNotEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri))
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // Runs the main looper (its clock keeping pace) until the screen stays the same for a second, or
    // for a media uri until the player buffers, plays or fails.
    val end = System.currentTimeMillis() + 20_000
    var screen = ""
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
      Thread.sleep(50)
      val now = describe(activity)
      if (now != screen) {
        screen = now
        since = System.currentTimeMillis()
      }
      val state = activity.model().player.mediaController?.playbackState?.state
      val waiting = uri.startsWith("nzrp://media") && ShadowDialog.getLatestDialog() == null &&
        state != PlaybackStateCompat.STATE_BUFFERING && state != PlaybackStateCompat.STATE_PLAYING &&
        state != PlaybackStateCompat.STATE_ERROR
      if (!waiting && System.currentTimeMillis() - since > 1000) break
    }
    println(screen)
    draw(activity)
  }

  /** The toolbar title, the rows, the player, any dialog and snackbar, as text. */
  private fun describe(activity: AppCompatActivity): String {
    val lines = mutableListOf("Toolbar: ${activity.supportActionBar?.title}")
    val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
    if (list != null && list.isShown) {
      lines += "Rows:"
      for (i in 0 until list.childCount) {
        val row = list.getChildAt(i)
        // A media row, or a preference row (the Timers screen): title and summary
        val title = row.findViewById<TextView>(R.id.title) ?: row.findViewById<TextView>(android.R.id.title)
        val subtitle = (row.findViewById<TextView>(R.id.subtitle) ?: row.findViewById<TextView>(android.R.id.summary))
          ?.takeIf { it.isShown && it.text.isNotEmpty() }
        lines += "  " + title.text + (subtitle?.let { " — " + it.text } ?: "")
      }
      val more = (list.adapter?.itemCount ?: 0) - list.childCount
      if (more > 0) lines += "  (and $more more rows below)"
    }
    activity.views().filterIsInstance<WebView>().firstOrNull { it.isShown }?.let {
      lines += "Browser: ${it.url}"
    }
    val player = activity.model().player
    val state = player.playbackState.value ?: player.mediaController?.playbackState
    val metadata = player.metadata.value ?: player.mediaController?.metadata
    lines += "Player: " + (state?.stateName ?: "not connected") +
      (state?.errorMessage?.let { " ($it)" } ?: "")
    metadata?.description?.let { lines += "Now playing: ${it.title}" + (it.subtitle?.let { s -> " — $s" } ?: "") }
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
      lines += "Dialog: " + texts(dialog.window!!.decorView).joinToString(" | ")
    }
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.let {
      lines += "Snackbar: ${it.text}"
    }
    return lines.joinToString("\n")
  }

  private fun texts(view: View): List<CharSequence> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  /** Draws the window to the PNG that ./start names; skipped where Robolectric cannot draw. */
  private fun draw(activity: Activity) {
    val file = File(System.getProperty("start.png") ?: return)
    try {
      val view = activity.window.decorView
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
      println("Screen: $file")
    } catch (e: Exception) {
      println("Screen: not drawn ($e)")
    }
  }
}
