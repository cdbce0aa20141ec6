package zalneren.nzrp.content.rnz

import android.content.Context
import android.util.Xml
import androidx.core.text.HtmlCompat
import zalneren.media.domain.FLAG_PLAYABLE
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.httpSupport
import zalneren.rnz.podcasts.RSSParser
import java.io.IOException
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Loads the RNZ items that are not in the menu tree: the latest news bulletin and single
 * programmes. The network is read on Dispatchers.IO through context.httpSupport; a failure throws
 * (IOException, IllegalStateException, or the parser's exception), so the caller's error LiveData
 * reports it.
 */
class RNZUtils(val context: Context) {

  /**
   * The newest item of the news bulletin feed (string resource rnz_news_url), as a playable item
   * with mediaID nzrp://media/rnz/newsbulletin.
   */
  @Throws(IOException::class, IllegalStateException::class)
  suspend fun loadRNZNews(): MediaItem = withContext(Dispatchers.IO) {
    val url = context.getString(R.string.rnz_news_url)
    log.debug("loadRNZNews() $url")

    // Revalidated with the server each time, as a new bulletin replaces the last one.
    val feed = RSSParser().parsePodcast(
      Xml.newPullParser(), StringReader(fetch(url, CacheControl.Builder().noCache().build()))
    )

    // RSSParser leaves items in feed order; the newest by pubDate wins, the first one on a tie.
    val latest = feed.children?.filter { !it.uri.isNullOrEmpty() }?.maxByOrNull { it.modified }
      ?: throw IllegalStateException("No news bulletin found in $url")

    latest.apply {
      mediaID = ID_RNZ_NEWS
      playable = true
      if (image == null) image = feed.image ?: NEWS_IMAGE
    }
  }

  /**
   * The programme progID from its audio page (string resource rnz_programme_url): title,
   * description and image from the page's og: meta tags, the uri from its first link to an .mp3
   * file, the website the page URL.
   */
  @Throws(IOException::class, IllegalStateException::class)
  suspend fun loadProgramme(progID: Long): MediaItem = withContext(Dispatchers.IO) {
    val url = context.getString(R.string.rnz_programme_url, progID.toString())
    log.debug("loadProgramme() $url")

    val page = fetch(url, CacheControl.Builder().build())

    val audio = MP3_LINK.find(page)?.groupValues?.get(1)
      ?: throw IllegalStateException("No audio found for RNZ programme $progID at $url")

    MediaItem(
      mediaID = "$ID_RNZ_PROGRAMME/$progID",
      title = page.ogMeta("title") ?: "RNZ programme $progID",
      subTitle = page.ogMeta("description"),
      uri = resolve(url, audio),
      flags = FLAG_PLAYABLE,
      image = page.ogMeta("image")?.let { resolve(url, it) },
      website = url
    )
  }

  /**
   * The body of a 2xx response; anything else throws an IOException naming the url.
   */
  private fun fetch(url: String, cacheControl: CacheControl): String = try {
    context.httpSupport.request(url, cacheControl).use {
      it.body?.string() ?: throw IOException("empty response")
    }
  } catch (e: IOException) {
    log.error("fetch() $url: ${e.message}")
    throw IOException("Failed to load $url: ${e.message}", e)
  }

  /**
   * The decoded content of <meta property="og:<property>" content="…">, in either attribute order.
   */
  private fun String.ogMeta(property: String): String? =
    Regex("<meta\\s[^>]*property\\s*=\\s*\"og:$property\"[^>]*>", RegexOption.IGNORE_CASE)
      .find(this)
      ?.let { META_CONTENT.find(it.value) }
      ?.groupValues?.get(1)
      ?.let { decode(it) }
      ?.takeIf { it.isNotEmpty() }

  private fun decode(text: String) =
    HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

  /**
   * An absolute link as it is, a relative one against the page URL.
   */
  private fun resolve(pageURL: String, link: String): String {
    val href = link.replace("&amp;", "&")
    return pageURL.toHttpUrlOrNull()?.resolve(href)?.toString() ?: href
  }

  companion object {
    const val ID_RNZ_NEWS = "nzrp://media/rnz/newsbulletin"
    const val ID_RNZ_PROGRAMME = "nzrp://media/rnz/programme"
    const val NEWS_IMAGE = "https://www.rnz.co.nz/brand-images/rnz-news.jpg"

    private val MP3_LINK =
      Regex("href\\s*=\\s*\"([^\"]+\\.mp3(\\?[^\"]*)?)\"", RegexOption.IGNORE_CASE)
    private val META_CONTENT = Regex("content\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
  }
}
