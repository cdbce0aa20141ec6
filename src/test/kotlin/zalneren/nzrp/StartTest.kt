package zalneren.nzrp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import zalneren.nzrp.activities.MainActivity
import zalneren.stubs.bindAudioService

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun `MainActivity opens on the root menu`() {
    bindAudioService()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { activity.rows().isNotEmpty() }
    assertEquals(listOf("RNZ", "SomaFM", "NZ Stations", "More Stations", "Local Files", "Tests", "Timers"), activity.rows())
  }
}
