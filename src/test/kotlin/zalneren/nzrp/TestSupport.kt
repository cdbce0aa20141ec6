package zalneren.nzrp

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.content.LocalFilesItemBuilder
import zalneren.stubs.bindAudioService
import zalneren.stubs.StandInServers
import zalneren.nzrp.service.AudioService
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import zalneren.media.domain.MediaItem
import zalneren.nzrp.ui.MediaListAdapter

/** Runs the main looper until [done] holds, failing after [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000L
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    if (System.currentTimeMillis() > end) throw AssertionError("timed out")
    Thread.sleep(20)
  }
}

/** The titles of the rows the list on screen shows. */
fun Activity.rows(): List<String> {
  val list = findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
  list.measure(0, 0)
  list.layout(0, 0, 1080, 4000)
  return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
}

/** Runs the main looper for [ms] of its clock (delayed messages, animations). */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The row titled [title] of the list on screen. */
fun Activity.row(title: String): View {
  rows()
  val list = findViewById<RecyclerView>(R.id.recycler_view)
  return (0 until list.childCount).map { list.getChildAt(it) }
      .first { it.findViewById<TextView>(R.id.title).text.toString() == title }
}

/** Taps the row titled [title] once it is listed. */
fun Activity.click(title: String) {
  waitFor { title in rows() }
  row(title).performClick()
}

/** Swipes the row titled [title] to the right with a finger. */
fun Activity.swipe(title: String) {
  val list = findViewById<RecyclerView>(R.id.recycler_view)
  val y = row(title).let { it.top + it.height / 2f }
  val t = SystemClock.uptimeMillis()
  fun touch(action: Int, x: Float, dt: Long) = list.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, x, y, 0))
  touch(MotionEvent.ACTION_DOWN, 10f, 0)
  for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 10f + 99 * i, 100L * i)
  touch(MotionEvent.ACTION_UP, 1000f, 1100)
  idle(1000)
}

/** Selects the toolbar's menu item [id] as a tap would (refused while it is disabled). */
fun Activity.menu(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)

/** The text of the snackbar shown last. */
fun Activity.snackbar(): String? = views().lastOrNull { it is Snackbar.SnackbarLayout }
    ?.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

val MainActivity.state get() = model.player.playbackState.value?.state
val MainActivity.playing get() = model.player.metadata.value?.description?.title?.toString()
/** Whether the player plays the item titled [title]. */
fun MainActivity.plays(title: String) = state == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING && playing == title
val MainActivity.queue get() = model.player.mediaController?.queue?.map { it.description.title.toString() }

lateinit var audioService: AudioService
lateinit var app: ActivityController<MainActivity>

/** The app as the README starts it: AudioService bound, the stand-in servers up, MainActivity
 *  opened (on [link] when given) with its list shown. */
fun startApp(link: String? = null): MainActivity {
  app = launch(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
  waitFor { app.get().rows().isNotEmpty() }
  return app.get()
}

/** The link of a folder (storage granted) of WAV files named by [wavs] (name to seconds). */
fun musicFolder(vararg wavs: Pair<String, Int>): String {
  val context = RuntimeEnvironment.getApplication()
  shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
  val dir = File(context.filesDir, "music")
  dir.mkdirs()
  wavs.forEach { (name, seconds) -> File(dir, name).writeBytes(StandInServers.wav(seconds)) }
  return LocalFilesItemBuilder.pathToMediaID(dir.path + "/")
}

/** [startApp] on a [musicFolder], its rows shown. */
fun openFolder(vararg wavs: Pair<String, Int>): MainActivity {
  val activity = startApp(musicFolder(*wavs))
  waitFor { activity.rows().size == wavs.size }
  return activity
}

/** This view and those inside it, depth first. */
fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

fun Activity.views() = window.decorView.tree()

/** Sends the VIEW intent of [link] to the running MainActivity (launchMode singleTop). */
fun view(link: String) = app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

/** The message of the dialog shown last. */
fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** One frame of the display: the clock moves 16 ms and the window draws (Robolectric draws none,
 *  so scrolls and slides that advance in draw never settle without it). */
fun Activity.frame() {
  idle(16)
  window.decorView.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)))
}

/** Slides the player panel to [state], frame by frame, as a finger or the app's own calls do. */
fun MainActivity.slidePanel(state: com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState) {
  val panel = findViewById<com.sothree.slidinguppanel.SlidingUpPanelLayout>(R.id.sliding_layout)
  if (panel.panelState != state) panel.panelState = state
  waitFor { frame(); panel.panelState == state }
}

/** MainActivity started as the launcher does (or with [intent]), once AudioService is bindable. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
  StandInServers.start()
  audioService = bindAudioService()
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun startMain(intent: Intent? = null): MainActivity = launch(intent).get()

/** The VIEW intent of [uri], as a link or a shortcut sends it. */
fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

val Activity.toolbarTitle get() = (this as AppCompatActivity).supportActionBar?.title?.toString()

/** The fragment the navigation shows. */
val Activity.screen: Fragment?
  get() = (this as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
      ?.childFragmentManager?.primaryNavigationFragment

/** The items of the rows on screen. */
fun Activity.items(): List<MediaItem> =
    (findViewById<RecyclerView>(R.id.recycler_view)?.adapter as MediaListAdapter?)?.currentList ?: emptyList()

/** The texts of the help prompts on show. */
fun Activity.prompts() = views().filterIsInstance<MaterialTapTargetPrompt.PromptView>().map { it.promptOptions.primaryText.toString() }

/** Taps the screen away from the help prompt's target, as a user closes it. */
fun Activity.tapAway() {
  val prompt = views().last { it is MaterialTapTargetPrompt.PromptView }
  val t = SystemClock.uptimeMillis()
  prompt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 1500f, 0))
  prompt.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 1500f, 0))
  idle(1000)
}
