package zalneren.nzrp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import android.webkit.WebResourceRequest
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import zalneren.nzrp.content.LocalFilesItemBuilder
import zalneren.nzrp.ui.www.BrowserFragment
import zalneren.stubs.StandInServers

/** The jobs of JOBS.md run as a user runs them, against the stand-in servers: one test each. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `1 MainActivity opens on the root menu`() {
    val activity = startMain()
    waitFor { activity.rows().isNotEmpty() }
    assertEquals(listOf("RNZ", "SomaFM", "NZ Stations", "More Stations", "Local Files", "Tests", "Timers"), activity.rows())
  }

  @Test
  fun `2 a browsable row lists its children under its title, and Up returns`() {
    val activity = startMain()
    activity.click("RNZ")
    waitFor { activity.toolbarTitle == "RNZ" && activity.rows().isNotEmpty() }
    assertEquals(listOf("RNZ Website", "RNZ News", "RNZ Podcasts", "RNZ National", "RNZ International", "RNZ Concert",
        "RNZ National", "RNZ International", "RNZ National", "RNZ Concert"), activity.rows())
    shadowOf(activity).clickMenuItem(android.R.id.home)
    waitFor { "SomaFM" in activity.rows() }
    assertEquals("NZ Radio Player", activity.toolbarTitle)
  }

  private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
    if (m.name == "getUrl") Uri.parse(url) else null
  } as WebResourceRequest

  /** The device's Media Store, holding one audio row. */
  class AudioProvider(private vararg val row: String) : ContentProvider() {
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Media.TITLE, Media.DATA, Media.ARTIST, Media.ALBUM)).apply { addRow(row) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  }
}
