package zalneren.nzrp.content.somafm

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

/**
 * Browse id for the channel list; single channel ids start with URI_SOMA_CONTENT instead.
 */
const val URI_SOMA_CHANNELS = "nzrp://content/somafm"
const val URI_SOMA_CONTENT = "nzrp://media/somafm"

@MediaItemDSL
fun MediaItemBuilder.somafm(block: SomaFMBuilder.() -> Unit) = menuItem(SomaFMBuilder(context), block)
