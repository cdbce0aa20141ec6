package zalneren.rnz.podcasts

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import zalneren.media.domain.MediaItem
import zalneren.media.utils.HttpSupport
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.Response
import org.slf4j.LoggerFactory
import org.xmlpull.v1.XmlPullParser

private val log = LoggerFactory.getLogger(RNZPodcasts::class.java)

class RNZPodcasts(val httpSupport: HttpSupport) {


    companion object {
        const val RNZ_PODCASTS_URL = "https://www.rnz.co.nz/podcasts"
    }

    fun podcastURLS(forceCache: Boolean = false): List<String> {
        log.debug("podcastURLS()")
        return httpSupport.cacheRequest(
            RNZ_PODCASTS_URL,
            if (forceCache) CacheControl.FORCE_CACHE else
                CacheControl.Builder().maxStale(1, TimeUnit.DAYS).build()
        ).use {
            val body = it.body ?: throw IOException("Failed to read podcasts")
            val rssValue = Regex("value=\"[^\"]*\\.rss\"")
            body.charStream().readLines().flatMap { line ->
                rssValue.findAll(line).map {
                    // Strips the 7-character `value="` prefix and the closing quote, so
                    // `value="a.rss"` becomes `a.rss`.
                    it.value.substring(7, it.value.length - 1)
                }.toList()
            }.distinct().sorted()
        }
    }

    data class Podcasts(val podcasts: List<MediaItem>, val cached: Boolean)

    fun loadPodcasts(url: String) = flow<Podcasts> {

        //first try to load podcasts from cache....
        try {
            val cachedResponse = httpSupport.httpClient
                .newCall(
                    Request.Builder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .url(url)
                        .build()
                )
                .execute()

            val podcasts = Podcasts(parsePodcasts(cachedResponse), cached = true)
            emit(podcasts)
        } catch (err: Exception) {
            // emit() throws when the collector is cancelled; that ends the flow as it is.
            currentCoroutineContext().ensureActive()
            log.error("Failed to load podcasts from cache: ${err.message}")
        }

        //now try to load from the network
        try {
            val response = httpSupport.httpClient
                .newCall(
                    Request.Builder()
                        .url(url)
                        .build()
                )
                .execute()

            // cached is true when OkHttp answered from its cache, including a copy the server
            // revalidated (304); a new list (200) is not, even when OkHttp held a stale copy.
            val podcasts = Podcasts(parsePodcasts(response), cached = (response.networkResponse?.code ?: 304) == 304)
            emit(podcasts)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            log.error(e.message, e)
            // A network failure ends the flow with an IOException, even after a cached result was
            // emitted.
            throw IOException("Failed to load podcasts: ${e.message}")
        }
    }

    private fun parsePodcasts(response: Response) = response.use {
        // The body is read as gzip data, so a body that is not gzip-compressed makes parsing
        // throw.
        val input = InputStreamReader(GZIPInputStream(it.body!!.byteStream()))
        val element = JsonParser.parseReader(input)
        val feeds = element.asJsonObject["items"].asJsonArray
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        gson.fromJson<List<MediaItem>>(feeds, object : TypeToken<List<MediaItem>>() {}.type)
    }

    /**
     * @param url the URL of podcast
     */
    fun loadPodcast(url: String, parser: XmlPullParser, forceCache: Boolean = true) =
        flow<MediaItem> {

            log.info("loadPodcast(): $url")

            var podcastEmitted = false

            if (forceCache) {

                //force query the cache (to ensure some data is loaded) - should be quick
                try {
                    // An OkHttp FORCE_CACHE miss gives an unsuccessful 504 response, which request()
                    // closes and throws; that is logged below, and the network attempt still runs.
                    val response = httpSupport.request(url, CacheControl.FORCE_CACHE)

                    response.use {
                        val podcast = parsePodcast(it.body!!.charStream(), parser)
                        podcast.mediaID = url
                        emit(podcast)
                        podcastEmitted = true
                    }
                } catch (err: Exception) {
                    // emit() throws when the collector is cancelled; that ends the flow as it is.
                    currentCoroutineContext().ensureActive()
                    log.error(err.message, err)
                }
            }

            //now try to load from the network

            log.trace("checking for new channels ..")

            try {
                // An empty CacheControl sends no Cache-Control header, as a plain request does.
                val response = httpSupport.request(url, CacheControl.Builder().build())

                response.use {
                    val podcast = parsePodcast(it.body!!.charStream(), parser)
                    podcast.mediaID = url
                    // Emit the network copy if it really came from the network, or if the cache
                    // step emitted nothing; otherwise it would repeat the cached copy already
                    // sent.
                    if (response.networkResponse != null || !podcastEmitted) {
                        emit(podcast)
                    }
                }

            } catch (err: Exception) {
                currentCoroutineContext().ensureActive()
                log.error(err.message, err)
                throw IOException("Failed to load podcast $url: ${err.message}")
            }
        }.flowOn(Dispatchers.Default)


    private fun parsePodcast(input: Reader, parser: XmlPullParser) =
        RSSParser().parsePodcast(parser, input).let { item ->

            item.title = item.title.substringAfter("RNZ: ", item.title)

            item.browsable = true
            // A podcast with no children is hidden and its children are set to null, never left as
            // an empty list.
            if (item.children.isNullOrEmpty()) {
                item.children = null
                item.hidden = true
            }
            item
        }
}
