package zalneren.nzrp

import java.net.URL
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zalneren.nzrp.content.rnz.RNZUtils
import zalneren.nzrp.content.somafm.SomaFM
import zalneren.nzrp.utils.MediaItemUtils
import zalneren.stubs.StandInServers

@RunWith(RobolectricTestRunner::class)
class StandInServersTest {
  @Test
  fun `the app's own loaders read the stand-in servers`() = runBlocking {
    StandInServers.start()
    val app = RuntimeEnvironment.getApplication()

    val channels = SomaFM(app).loadChannels().toList().last()
    assertEquals(listOf("Groove Salad", "Drone Zone", "Secret Agent"), channels.map { it.title })
    assertEquals("https://api.somafm.com/groovesalad", MediaItemUtils(app).postProcess(channels[0]))

    val programme = RNZUtils(app).loadProgramme(2018800002)
    assertEquals("Counting penguins", programme.title)
    assertEquals("https://www.rnz.co.nz/audio/tidesandstars/2018800002.mp3", programme.uri)

    val stream = URL("http://stream.radioactive.fm:8000/ractive").openConnection()
    stream.setRequestProperty("Icy-MetaData", "1")
    assertEquals("8192", stream.getHeaderField("icy-metaint"))
    assertEquals(404, app.httpSupport.request("https://www.rnz.co.nz/missing").code)
  }
}
