package zalneren.nzrp.content.somafm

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
