package zalneren.nzrp.utils

import android.content.Context
import zalneren.media.domain.MediaItem
import zalneren.nzrp.httpSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.Locale

private val log = LoggerFactory.getLogger(MediaItemUtils::class.java)

private val PLS_FILE = Regex("""^File\d+\s*=\s*(.+)$""", RegexOption.IGNORE_CASE)

class MediaItemUtils(val context: Context) {

  /**
   * When the item's uri names a .m3u or .pls playlist, fetches it (off the main thread) and
   * returns the first stream URL in it; null for any other uri.
   *
   * @throws IOException when the playlist cannot be fetched or holds no stream
   */
  suspend fun postProcess(item: MediaItem): String? {
    val url = item.uri?.toHttpUrlOrNull() ?: return null

    val extension = url.encodedPath.substringAfterLast('.', "").lowercase(Locale.ENGLISH)
    if (extension != "m3u" && extension != "pls")
      return null

    log.trace("postProcess() fetching playlist {}", url)

    val streamURL = withContext(Dispatchers.IO) {
      context.httpSupport.request(url.toString()).use { response ->
        if (!response.isSuccessful)
          throw IOException("HTTP error: ${response.code}: ${response.message}")

        val lines = (response.body?.string() ?: "").lineSequence()
            .map { it.trim().removePrefix("\uFEFF") }
            .filter { it.isNotEmpty() }

        val entry = if (extension == "m3u")
          lines.firstOrNull { !it.startsWith('#') }
        else
          lines.mapNotNull { PLS_FILE.find(it)?.groupValues?.get(1)?.trim() }.firstOrNull()

        // Relative entries are taken relative to the playlist.
        entry?.let { response.request.url.resolve(it)?.toString() ?: it }
      }
    } ?: throw IOException("No stream in playlist $url")

    log.trace("postProcess() {} -> {}", url, streamURL)
    return streamURL
  }
}
