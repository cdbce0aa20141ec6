/*
 * Long-clicks a station to open its popup, takes the popup's first entry to pin a shortcut, then
 * starts ShortcutActivity with the pinned shortcut's intent and expects it to report Playing and
 * finish. The links in the last loop do not play: ShortcutActivity starts MainActivity with the
 * same data and then finishes.
 */
package zalneren.nzrp

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.activities.ShortcutActivity

/** Shortcuts. */
@RunWith(RobolectricTestRunner::class)
class ShortcutTest {
  @Test
  fun `create shortcut pins one that ShortcutActivity plays, and links go on to MainActivity`() {
    val a = startApp()
    a.click("RNZ")
    waitFor { "RNZ National" in a.rows() }
    a.row("RNZ National").performLongClick()
    val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    // The popup's list is found by searching its view tree, and its first entry creates the
    // shortcut.
    val list = popup.contentView.tree().first { it is ListView } as ListView
    list.performItemClick(null, 0, 0)
    val pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java).pinnedShortcuts
    // The pinned shortcut's id is the station's mediaID.
    assertEquals(listOf("nzrp://media/rnz/national/32"), pinned.map { it.id })
    waitFor { a.snackbar() == "Shortcut created for RNZ National" }

    val shortcut = Robolectric.buildActivity(ShortcutActivity::class.java, pinned[0].intent).setup().get()
    waitFor { shortcut.findViewById<TextView>(R.id.message).text.toString() == "Playing" }
    // ShortcutActivity finishes by itself after playing starts; 800 ms of idle time lets that
    // happen.
    idle(800)
    assertTrue(shortcut.isFinishing)

    // A content link and a website link, each of which must reach MainActivity unchanged.
    for (link in listOf("nzrp://content/settings/timers", "https://www.rnz.co.nz/news")) {
      val handOn = Robolectric.buildActivity(ShortcutActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
      val next = shadowOf(handOn).nextStartedActivity
      assertEquals(MainActivity::class.java.name, next.component?.className)
      assertEquals(link, next.dataString)
      assertTrue(handOn.isFinishing)
    }
  }
}
