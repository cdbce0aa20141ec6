/*
 * Adds a playlist entry to the media item builder DSL by handing a new PlaylistBuilder and the
 * block to menuItem, then casting the result back.
 */
package zalneren.nzrp.content

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

const val URI_CONTENT_PLAYLIST = "nzrp://content/playlist"

@MediaItemDSL
fun MediaItemBuilder.playlist(block: PlaylistBuilder.() -> Unit) = menuItem(
    PlaylistBuilder(context), block
) as PlaylistBuilder

private val log = org.slf4j.LoggerFactory.getLogger(PlaylistBuilder::class.java)
