package zalneren.nzrp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.util.Xml
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringReader
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.content.LocalFilesItemBuilder
import zalneren.nzrp.content.rnz.RNZPodcastsBuilder
import zalneren.rnz.podcasts.RSSParser
import zalneren.stubs.StandInServers

/** The rules the content jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `storage permission denied, Media Store lists nothing, and granted, the folder lists its files`() {
    File(tmp.newFolder("music"), "tone.wav").writeBytes(StandInServers.wav)
    val main = launch()
    val activity = main.get()
    activity.click("Local Files")
    activity.click("Media Store")
    activity.answer(PERMISSION_DENIED)
    waitFor { activity.toolbarTitle == "Media Store" }
    assertEquals(emptyList<String>(), activity.rows())

    main.newIntent(view(LocalFilesItemBuilder.pathToMediaID(File(tmp.root, "music").path)))
    activity.answer(PERMISSION_GRANTED)
    waitFor { activity.rows() == listOf("tone.wav") }
  }

  /** Answers the app's storage permission request as the user does on the system's screen. */
  private fun MainActivity.answer(result: Int) {
    waitFor { shadowOf(this).peekNextStartedActivityForResult() != null }
    val asked = shadowOf(this).nextStartedActivityForResult.intent
    val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    assertEquals(listOf(READ_EXTERNAL_STORAGE), names.toList())
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
  }
}
