/*
 * Builds a browsable media node whose children are podcasts fetched through RNZPodcasts from a URL
 * held in string resources. find resolves the exact node ID to this builder and any longer ID
 * sharing that prefix to an RNZPodcastBuilder. load ignores its arguments and returns
 * loadPodcasts. That flow emits the same node again for each fetched result, with rewritten,
 * sorted children, and runs on Dispatchers.Default.
 */
package zalneren.nzrp.content.rnz

import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.httpSupport
import zalneren.rnz.podcasts.RNZPodcasts
import zalneren.util.resource.toResourceURI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.slf4j.LoggerFactory

class RNZPodcastsBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {

  init {
    mediaID = "nzrp://content/rnz/podcasts"
    imageID = R.drawable.ic_rss
    titleID = R.string.title_rnz_podcasts
    subTitleID = R.string.subtitle_rnz_podcasts
    browsable = true
    uri = ""
  }

  override fun find(mediaID: String): MediaItemBuilder? = when {
    mediaID == "nzrp://content/rnz/podcasts" -> this
    mediaID.startsWith("nzrp://content/rnz/podcasts")
    -> RNZPodcastBuilder(context, mediaID)
    else -> null
  }

  override fun load(id: String, loadFlags: Int): Flow<MediaItem> {
    return loadPodcasts()
  }

  fun loadPodcasts(): Flow<MediaItem> {
    log.trace("loadPodcasts()")
    return flow {
      val podcastsItem = buildItem()

      val rnzPodcasts = RNZPodcasts(this@RNZPodcastsBuilder.context.httpSupport)

      rnzPodcasts.loadPodcasts(context.getString(R.string.rnz_podcasts_url)).collect { result ->
        // cached results are only used when no children have been loaded yet
        if (!result.cached || podcastsItem.children == null) {
          val items = result.podcasts.map {
            // Each child ID becomes this node's ID plus a slash and the encoded original ID, so
            // find routes it back to RNZPodcastBuilder.
            it.mediaID = "nzrp://content/rnz/podcasts/${Uri.encode(it.mediaID)}"
            it.browsable = true

            if (it.image == null)
              it.image = R.drawable.ic_rss.toResourceURI(context).toString()

            // Strips exactly the five-character prefix, so "RNZ: Nights" becomes "Nights".
            if (it.title?.startsWith("RNZ: ") == true)
              it.title = it.title!!.substring(5)

            it
          }

          podcastsItem.apply {
            // Sorts by modified, newest first, because b is compared against a.
            children = items.sortedWith(Comparator { a, b -> b.modified.compareTo(a.modified) })
          }
          emit(podcastsItem)
        }
      }
    }.flowOn(Dispatchers.Default)
  }

  companion object {
    val log = LoggerFactory.getLogger(RNZPodcastsBuilder::class.java)
  }
}
