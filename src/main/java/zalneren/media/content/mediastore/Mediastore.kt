/*
 * Holds the media-store ID constant, a package-level logger, and a DSL extension that passes a new
 * MediaStoreBuilder, built on the receiver's context, to menuItem together with the configuring
 * block.
 */
package zalneren.media.content.mediastore

import android.database.Cursor
import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL
import zalneren.media.domain.MediaItem
import org.slf4j.Logger
import org.slf4j.LoggerFactory

const val URI_MEDIA_STORE = "nzrp://content/mediastore"

val log: Logger = LoggerFactory.getLogger(MediaStoreBuilder::class.java)

@MediaItemDSL
fun MediaItemBuilder.mediaStore(block: MediaStoreBuilder.() -> Unit) =
  menuItem(MediaStoreBuilder(context), block)

fun cursorToMediaItem(cursor: Cursor): MediaItem {
  return MediaItem("", "")
}
