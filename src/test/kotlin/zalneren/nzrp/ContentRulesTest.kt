/*
 * Checks the rules the content lists rest on: cached-then-network podcast loading, RSS parsing,
 * load errors, lists rebuilt after the screen turns, and the storage permission request. The
 * podcast-cache test fills OkHttp's cache through a network interceptor on a copy of the app's
 * client, then collects every emission of the builder's flow. The permission test answers the
 * system's request screen through answer(), which reads the request intent Robolectric recorded
 * and returns a result intent with one result for the single permission name.
 */
package zalneren.nzrp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.util.Xml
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
import org.junit.Assert.assertSame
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
import zalneren.nzrp.ui.MediaListFragment
import zalneren.rnz.podcasts.RSSParser
import zalneren.stubs.StandInServers

/** The rules the content jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ContentRulesTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `the podcast list is the cached list first, then the network's in its place`() {
    val activity = startMain()
    // The same URL the builder loads, so the response fetched here is cached under the key the
    // builder reads.
    val url = activity.getString(R.string.rnz_podcasts_url)
    // Yesterday's list, as the app's HTTP cache holds it.
    val yesterday = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use {
      it.write("""{"items": [{"id": "https://www.rnz.co.nz/podcasts/gone.rss", "title": "RNZ: Gone"}]}""".toByteArray()) } }
    // The interceptor swaps the network body for these bytes before the response reaches the
    // cache, and it drops Content-Length because that header described the server's body; reading
    // the whole body lets the cache store it.
    activity.httpSupport.httpClient.newBuilder()
        .addNetworkInterceptor { it.proceed(it.request()).newBuilder().removeHeader("Content-Length").body(yesterday.toByteArray().toResponseBody()).build() }
        .build().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    // The flow is collected to its end; each emission is one item whose children are the podcasts,
    // mapped to their titles, so two emissions mean the cached list first and the network's
    // second.
    val lists = runBlocking { RNZPodcastsBuilder(activity).load("", 0).map { item -> item.children!!.map { it.title } }.toList() }
    // The cached title "RNZ: Gone" comes out as "Gone", so the builder strips that prefix from
    // titles.
    assertEquals(listOf(listOf("Gone"), listOf("Old Roads", "Tides and Stars")), lists)
  }

  @Test
  fun `RSSParser reads a feed's channel and items, and a feed without items`() {
    // Each call parses with a new pull parser.
    fun parse(feed: String) = RSSParser().parsePodcast(Xml.newPullParser(), StringReader(feed))
    val podcast = parse(File(StandInServers.data, "tidesandstars.xml").readText())
    assertEquals("RNZ: Tides and Stars", podcast.title)
    assertEquals("https://www.rnz.co.nz/brand-images/tidesandstars.jpg", podcast.image)
    val first = podcast.children!![0]
    // The mediaIDs are checked in the exact order the parser returns them; the first of them is
    // the item whose fields are checked below.
    assertEquals(listOf("2018800002", "2018800001", "2018800003"), podcast.children!!.map { it.mediaID })
    assertEquals("Volunteers walk the beaches at dawn to count little blue penguins & their chicks.", first.subTitle)
    assertEquals("https://www.rnz.co.nz/audio/tidesandstars/2018800002.mp3", first.uri)
    // The first item carries the channel's image, and the podcast's modified time equals the first
    // item's.
    assertEquals(podcast.image, first.image)
    assertEquals(first.modified, podcast.modified)
    assertEquals(true, first.playable)

    // A channel without item elements still gives its title, link and description, and its
    // children list is empty, not null.
    val quiet = parse("<rss><channel><title>RNZ: Quiet</title><link>https://www.rnz.co.nz/quiet</link>" +
        "<description>Nothing yet</description></channel></rss>")
    assertEquals(listOf("RNZ: Quiet", "https://www.rnz.co.nz/quiet", "Nothing yet"), listOf(quiet.title, quiet.website, quiet.subTitle))
    assertEquals(emptyList<Any>(), quiet.children)

    // An empty description element gives a null subtitle, not an empty string, for the channel's
    // item.
    val blank = parse("<rss><channel><title>RNZ: Blank</title><description></description>" +
        "<item><title>Untold</title><description></description></item></channel></rss>")
    assertEquals(listOf("Untold" to null), blank.children!!.map { it.title to it.subTitle })
  }

  @Test
  fun `a list that fails to load shows its error in a dialog`() {
    // The feed URL is encoded into one path segment of the content link, and the server answers
    // that feed Not Found.
    startMain(link("nzrp://content/rnz/podcasts/" + Uri.encode("https://www.rnz.co.nz/missing.rss")))
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    // The dialog's message is the failing feed URL followed by the HTTP reason.
    assertEquals("Failed to load podcast https://www.rnz.co.nz/missing.rss: Not Found", dialogMessage())
  }

  @Test
  fun `a list turned with the screen loads through the new activity, not the old one`() {
    val main = launch(link("nzrp://content/rnz"))
    waitFor { "RNZ News" in main.get().rows() }
    main.recreate()
    waitFor { "RNZ News" in main.get().rows() }
    // assertSame checks identity, so the item builder kept after recreate must hold the new
    // activity as its context, not the destroyed one.
    assertSame(main.get(), (main.get().screen as MediaListFragment).model.mediaItemBuilder!!.context)
  }

  @Test
  fun `storage permission denied, Media Store lists nothing, and granted, the folder lists its files`() {
    // The folder exists before launch, but its file is listed only after the permission is granted
    // further down.
    File(tmp.newFolder("music"), "tone.wav").writeBytes(StandInServers.wav(StandInServers.RECORDING_SECONDS))
    val main = launch()
    val activity = main.get()
    activity.click("Local Files")
    activity.click("Media Store")
    // On denial the Media Store screen still opens under its title, and its list stays empty.
    activity.answer(PERMISSION_DENIED)
    waitFor { activity.toolbarTitle == "Media Store" }
    assertEquals(emptyList<String>(), activity.rows())

    // Opening the folder asks for the permission again, because the earlier denial granted
    // nothing.
    main.newIntent(link(LocalFilesItemBuilder.pathToMediaID(File(tmp.root, "music").path)))
    activity.answer(PERMISSION_GRANTED)
    waitFor { activity.rows() == listOf("tone.wav") }
  }

  /** Answers the app's storage permission request as the user does on the system's screen. */
  private fun MainActivity.answer(result: Int) {
    // The request runs as an activity started for result, so the test waits until Robolectric has
    // recorded it.
    waitFor { shadowOf(this).peekNextStartedActivityForResult() != null }
    val asked = shadowOf(this).nextStartedActivityForResult.intent
    // READ_EXTERNAL_STORAGE must be the only permission asked for; the result intent repeats the
    // names with one result per name.
    val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    assertEquals(listOf(READ_EXTERNAL_STORAGE), names.toList())
    shadowOf(this).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
  }
}
