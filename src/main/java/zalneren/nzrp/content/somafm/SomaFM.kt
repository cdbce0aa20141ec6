package zalneren.nzrp.content.somafm

import android.content.Context
import com.google.gson.Gson
import zalneren.media.domain.FLAG_PLAYABLE
import zalneren.media.domain.MediaItem
import zalneren.nzrp.httpSupport
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.Response
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

/**
 * Top-level logger shared by this package, named after the SomaFM class.
 */
val log: Logger = LoggerFactory.getLogger(SomaFM::class.java)

/**
 * Browse id for the channel list; single channel ids start with URI_SOMA_CONTENT instead.
 */
const val URI_SOMA_CHANNELS = "nzrp://content/somafm"
const val URI_SOMA_CONTENT = "nzrp://media/somafm"

@MediaItemDSL
fun MediaItemBuilder.somafm(block: SomaFMBuilder.() -> Unit) = menuItem(SomaFMBuilder(context), block)

/**
 * The SomaFM channel list (SomaFMBuilder.CHANNELS_URL), read through context.httpSupport.
 */
class SomaFM(val context: Context) {

  /**
   * Emits the cached channel list first when the cache has one, then the list from the network
   * (as RNZPodcasts.loadPodcasts does). A network failure ends the flow with an IOException, even
   * after a cached list was emitted. Each channel is a playable item nzrp://media/somafm/<id>.
   */
  fun loadChannels(): Flow<List<MediaItem>> = flow<List<MediaItem>> {
    val url = SomaFMBuilder.CHANNELS_URL
    val httpSupport = context.httpSupport

    //first try to load channels from cache....
    // emit() stays outside the try blocks, so an exception of the collector (or its cancellation)
    // is not taken for a load failure.
    val cached = try {
      parseChannels(
        httpSupport.httpClient
          .newCall(
            Request.Builder()
              .cacheControl(CacheControl.FORCE_CACHE)
              .url(url)
              .build()
          )
          .execute()
      )
    } catch (err: Exception) {
      log.error("Failed to load SomaFM channels from cache: ${err.message}")
      null
    }
    cached?.let { emit(it) }

    //now try to load from the network
    val channels = try {
      parseChannels(
        httpSupport.httpClient
          .newCall(
            Request.Builder()
              .url(url)
              .build()
          )
          .execute()
      )
    } catch (e: Exception) {
      log.error(e.message, e)
      throw IOException("Failed to load SomaFM channels: ${e.message}")
    }
    emit(channels)
  }.flowOn(Dispatchers.IO)

  private class Playlist(val url: String?, val format: String?, val quality: String?)

  private class Channel(
    val id: String?,
    val title: String?,
    val description: String?,
    val image: String?,
    val playlists: List<Playlist>?
  )

  private class Channels(val channels: List<Channel>?)

  private fun parseChannels(response: Response): List<MediaItem> = response.use {
    // A FORCE_CACHE miss is an unsuccessful 504 response.
    if (!it.isSuccessful)
      throw IOException("HTTP error: ${it.code}: ${it.message}")

    val body = it.body ?: throw IOException("Empty response")
    val channels = Gson().fromJson(body.charStream(), Channels::class.java)?.channels
      ?: throw IOException("No channels in the response")

    channels.mapNotNull { channel ->
      val id = channel.id ?: return@mapNotNull null
      MediaItem(
        mediaID = "$URI_SOMA_CONTENT/$id",
        title = channel.title ?: id,
        subTitle = channel.description,
        uri = channel.playlists?.firstOrNull()?.url,
        flags = FLAG_PLAYABLE,
        image = channel.image,
        website = "https://somafm.com/$id/"
      )
    }
  }
}
