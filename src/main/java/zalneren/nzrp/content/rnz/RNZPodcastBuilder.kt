/*
 * Loads a browsable podcast entry whose media ID ends in an encoded feed URL. The feed is parsed
 * by RNZPodcasts with a pull parser. Each result takes the requested ID, and its episodes get
 * prefixed IDs and the podcast image as a fallback.
 */
package zalneren.nzrp.content.rnz

import android.net.Uri
import android.util.Xml

import androidx.appcompat.app.AppCompatActivity

import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.httpSupport
import zalneren.rnz.podcasts.RNZPodcasts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import org.xmlpull.v1.XmlPullParser

class RNZPodcastBuilder(context: AppCompatActivity, mediaID: String) :
    MediaItemBuilder(context) {
    init {
        this.mediaID = mediaID
        browsable = true
    }


    override fun load(id: String, loadFlags: Int): Flow<MediaItem> {
        log.trace("load() $id")

        // Uses the constructor's mediaID rather than id. The feed URL must be percent-encoded so
        // it contains no raw slash.
        val podcastURL = Uri.decode(mediaID.substringAfterLast('/'))

        val podcasts = RNZPodcasts(context.httpSupport)
        val parser: XmlPullParser = Xml.newPullParser()

        return podcasts.loadPodcast(podcastURL, parser).map { podcast ->
            podcast.mediaID = id
            podcast.children?.forEach {
                it.mediaID = "nzrp://media/rnz/programme/" + it.mediaID
                if (it.image == null)
                    it.image = podcast.image
            }
            // Episodes are ordered newest modified first. The sort is stable, so episodes with
            // equal times keep their feed order.
            podcast.children?.let { children ->
                podcast.children = children.sortedByDescending { it.modified }
            }
            podcast
        }.flowOn(Dispatchers.Default)
    }
}
