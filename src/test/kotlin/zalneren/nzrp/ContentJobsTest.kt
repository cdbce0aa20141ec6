/*
 * Drives MainActivity through Robolectric the way a user browses: each test starts the activity,
 * clicks rows by title, and polls with waitFor until the listed rows, toolbar title or playing
 * item match. Deep links go through link(), either at launch or as new intents to a running
 * activity, so one activity instance sees several navigations in order. The local-file tests build
 * a folder under the TemporaryFolder rule and register AudioProvider as the media authority before
 * the activity starts. The browser tests reach into the WebView's shadow to read the loaded URL,
 * call the page client's interceptor and count back-history calls.
 */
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

/** The content jobs run as a user runs them, against the stand-in servers: one test each. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
  /**
   * A new folder is made for each test and deleted after it, so one test's music folder never
   * shows up in another test's listing.
   */
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `MainActivity opens on the root menu`() {
    val activity = startMain()
    // Rows load asynchronously, so the test first waits for a non-empty list and only then
    // compares the whole list in order.
    waitFor { activity.rows().isNotEmpty() }
    assertEquals(listOf("RNZ", "SomaFM", "NZ Stations", "More Stations", "Local Files", "Tests", "Timers"), activity.rows())
  }

  @Test
  fun `a browsable row lists its children under its title, and Up returns`() {
    val activity = startMain()
    activity.click("RNZ")
    waitFor { activity.toolbarTitle == "RNZ" && activity.rows().isNotEmpty() }
    // The list is compared in order with its repeated titles, so any change that drops duplicates
    // or reorders the children fails this check.
    assertEquals(listOf("RNZ Website", "RNZ News", "RNZ Podcasts", "RNZ National", "RNZ International", "RNZ Concert",
        "RNZ National", "RNZ International", "RNZ National", "RNZ Concert"), activity.rows())
    // android.R.id.home is the toolbar's Up button; the root is recognised by a row only it has,
    // and the toolbar title returns to the app's name.
    shadowOf(activity).clickMenuItem(android.R.id.home)
    waitFor { "SomaFM" in activity.rows() }
    assertEquals("NZ Radio Player", activity.toolbarTitle)
  }

  @Test
  fun `the news row plays the newest bulletin`() {
    val activity = startMain()
    activity.click("RNZ")
    activity.click("RNZ News")
    // The news row opens no list; the test passes only once the player reports this bulletin's
    // title as playing.
    waitFor { activity.plays("RNZ News 8am, 15 March 2024") }
  }

  @Test
  fun `the podcasts list newest first, a podcast lists its episodes newest first, and an episode plays`() {
    val activity = startMain()
    activity.click("RNZ")
    activity.click("RNZ Podcasts")
    // Exact list equality also checks order, so the two podcasts must come in this order, which
    // the test name calls newest first.
    waitFor { activity.rows() == listOf("Old Roads", "Tides and Stars") }
    activity.click("Tides and Stars")
    waitFor { activity.rows() == listOf("Counting penguins", "The moon and the tides", "Night sky in autumn") }
    assertEquals("Tides and Stars", activity.toolbarTitle)
    // The images are collected into a set, so every episode must carry the same image, the
    // podcast's own artwork.
    assertEquals(setOf("https://www.rnz.co.nz/brand-images/tidesandstars.jpg"), activity.items().map { it.image }.toSet())
    activity.click("Counting penguins")
    waitFor { activity.plays("Counting penguins") }
  }

  @Test
  fun `SomaFM lists its channels and a channel plays its pls stream`() {
    val activity = startMain()
    activity.click("SomaFM")
    waitFor { activity.rows() == listOf("Groove Salad", "Drone Zone", "Secret Agent") }
    activity.click("Drone Zone")
    waitFor { activity.plays("Drone Zone") }
  }

  @Test
  fun `with storage permission a folder lists its files and plays one, and Media Store lists the device's audio`() {
    // The permission is granted on the application before the activity starts, so the folder is
    // read without the request screen that ContentRulesTest answers by hand.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
    // Registered under the media authority, so the Media Store list shows whatever AudioProvider
    // returns, here one row titled Song.
    ShadowContentResolver.registerProviderInternal("media", AudioProvider("Song", "/music/song.mp3", "Artist", "Album"))
    val dir = tmp.newFolder("music")
    // An empty subfolder: folders are listed alongside files, which gives the two rows waited for
    // below.
    tmp.newFolder("music", "Albums")
    File(dir, "tone.wav").writeBytes(StandInServers.wav(StandInServers.RECORDING_SECONDS))
    // The folder's path is turned into a mediaID and opened as a link, which skips the Local Files
    // menu.
    val activity = startMain(link(LocalFilesItemBuilder.pathToMediaID(dir.path)))
    waitFor { activity.rows().size == 2 }
    // Sorted, so the check does not depend on whether folders or files are listed first.
    assertEquals(listOf("Albums", "tone.wav"), activity.rows().sorted())
    activity.click("tone.wav")
    waitFor { activity.plays("tone.wav") }

    // Up leaves the folder for the root, and Media Store is then reached through the Local Files
    // menu.
    shadowOf(activity).clickMenuItem(android.R.id.home)
    activity.click("Local Files")
    activity.click("Media Store")
    waitFor { activity.rows() == listOf("Song") }
  }

  @Test
  fun `a website link opens the browser, a content link browses there, a media link plays`() {
    // launch returns the controller, so the later links can be delivered as new intents to this
    // same activity.
    val main = launch(link("https://www.rnz.co.nz/news"))
    val activity = main.get()
    waitFor { activity.screen is BrowserFragment }
    // The back presses below unwind this sequence: the first Back returns to the browser opened by
    // the website link, and the second finishes the activity.
    main.newIntent(link("nzrp://content/rnz"))
    waitFor { "RNZ News" in activity.rows() }
    assertEquals("RNZ", activity.toolbarTitle)
    main.newIntent(link("nzrp://media/somafm/secretagent"))
    waitFor { activity.plays("Secret Agent") }
    activity.onBackPressed()
    waitFor { activity.screen is BrowserFragment }
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun `the website row opens the browser, which serves the bundled css and js and goes Back in its history`() {
    val activity = startMain()
    activity.click("RNZ")
    activity.click("RNZ Website")
    waitFor { activity.screen is BrowserFragment }
    // webView is nullable, so it is read only after the fragment is on screen.
    val web = (activity.screen as BrowserFragment).webView!!
    val engine = shadowOf(web)
    assertEquals("https://www.rnz.co.nz", engine.lastLoadedUrl)
    // Calls the page client's interceptor directly with a proxied request; null means the request
    // goes on to the network, otherwise the bytes the app serves in its place.
    fun served(url: String) = engine.webViewClient.shouldInterceptRequest(web, request(url))?.data?.readBytes()?.toList()
    val res = activity.resources
    // The application-123 stylesheet and script are answered from the bundled rnzcss and rnzjs
    // resources, while other.css is not intercepted.
    assertEquals(res.openRawResource(R.raw.rnzcss).readBytes().toList(), served("https://www.rnz.co.nz/x/application-123.css"))
    assertEquals(res.openRawResource(R.raw.rnzjs).readBytes().toList(), served("https://www.rnz.co.nz/x/application-123.js"))
    assertNull(served("https://www.rnz.co.nz/x/other.css"))

    // With two history entries and a finished page, the first Back goes back inside the WebView
    // (one goBack call) instead of leaving; after the first page finishes, the next Back leaves
    // the browser for the RNZ list.
    engine.pushEntryToHistory("https://www.rnz.co.nz")
    engine.pushEntryToHistory("https://www.rnz.co.nz/news")
    engine.webViewClient.onPageFinished(web, "https://www.rnz.co.nz/news")
    activity.onBackPressed()
    assertEquals(1, engine.goBackInvocations)
    engine.webViewClient.onPageFinished(web, "https://www.rnz.co.nz")
    activity.onBackPressed()
    waitFor { "RNZ Website" in activity.rows() }
  }

  @Test
  fun `the browser turned with the screen still runs its page client`() {
    val main = launch(link("https://www.rnz.co.nz/news"))
    waitFor { main.get().screen is BrowserFragment }
    // recreate destroys the activity and builds a new one; the restored fragment's WebView must
    // still have the app's WebClient, not some other client.
    main.recreate()
    val web = (main.get().screen as BrowserFragment).webView!!
    assertTrue(shadowOf(web).webViewClient is BrowserFragment.WebClient)
  }

  @Test
  fun `the playlist icon and swipe help show once each, and Reset Help shows them again`() {
    // Playing a channel brings up the player controls whose help prompts are checked.
    val activity = startMain(link("nzrp://media/somafm/groovesalad"))
    // For each text in turn: the swipe help needs the playlist screen open, the test waits for
    // that single prompt, dismisses it by tapping away, and then leaves the playlist with Up.
    fun helpShows(vararg texts: String) = texts.forEach { text ->
      if (text == SWIPE_HELP) activity.menu(R.id.action_playlist)
      waitFor { activity.prompts() == listOf(text) }
      activity.tapAway()
      if (text == SWIPE_HELP) shadowOf(activity).clickMenuItem(android.R.id.home)
    }
    helpShows(ICON_HELP, SWIPE_HELP)
    activity.menu(R.id.action_playlist)
    Thread.sleep(3500) // the swipe help's delay
    // The idle time runs work posted during the real delay; both helps have been seen, so no
    // prompt may appear.
    idle(100)
    assertEquals(emptyList<String>(), activity.prompts())
    shadowOf(activity).clickMenuItem(android.R.id.home)
    // Reset Help in the Tests menu makes both prompts show again, once each, as the last call
    // checks.
    activity.click("Tests")
    activity.click("Reset Help")
    waitFor { activity.snackbar() == "Reset all help" }
    shadowOf(activity).clickMenuItem(android.R.id.home)
    helpShows(ICON_HELP, SWIPE_HELP)
  }

  @Test
  fun `the Tests menu's programme row plays, Close Connection closes the media connection, and Test Link plays again`() {
    val activity = startMain()
    // Kept from before the close, so the checks below look at the same connection that Test Link
    // must connect again.
    val connection = activity.model.player.mediaConnection
    activity.click("Tests")
    activity.click("RNZ Programme 2018692632")
    waitFor { activity.plays("Checkpoint, 2 May 2024") }
    activity.click("Close Connection")
    waitFor { activity.snackbar() == "Connection closed" }
    // After Close Connection the browser is disconnected and the controller is cleared.
    assertFalse(connection.mediaBrowser.isConnected)
    assertNull(connection.mediaController)
    activity.click("Test Link")
    waitFor { connection.mediaBrowser.isConnected && activity.plays("Checkpoint, 2 May 2024") }
  }

  /**
   * Compared exactly with what prompts() returns; helpShows also uses SWIPE_HELP to decide when to
   * open and leave the playlist.
   */
  private val ICON_HELP = "Tap here to see the playlist"
  private val SWIPE_HELP = "Swipe an item left or right to remove it"

  /**
   * WebResourceRequest is an interface, so a dynamic proxy builds one whose getUrl returns the
   * parsed URL and whose other methods all return null.
   */
  private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
    if (m.name == "getUrl") Uri.parse(url) else null
  } as WebResourceRequest

  /** The device's Media Store, holding one audio row. */
  class AudioProvider(private vararg val row: String) : ContentProvider() {
    /**
     * Ignores the projection, selection and sort order and always returns one row of the
     * constructor's strings in TITLE, DATA, ARTIST, ALBUM order; MatrixCursor rejects a row whose
     * length is not the four columns.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Media.TITLE, Media.DATA, Media.ARTIST, Media.ALBUM)).apply { addRow(row) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The write calls change nothing: insert gives no Uri, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  }
}
