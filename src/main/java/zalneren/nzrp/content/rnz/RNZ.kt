package zalneren.nzrp.content.rnz

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL
import zalneren.media.content.menu
import zalneren.nzrp.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The one logger of this package (RNZPodcastBuilder, RNZProgrammeBuilder, RNZUtils use it).
 */
internal val log: Logger = LoggerFactory.getLogger("zalneren.nzrp.content.rnz")

/**
 * The RNZ website. Its mediaID is a deep link of the navigation graph (the browser destination),
 * so BaseActivity.onMediaItemClicked opens it in BrowserFragment.
 */
@MediaItemDSL
fun MediaItemBuilder.rnzWebsite() =
  menu {
    mediaID = "https://www.rnz.co.nz"
    titleID = R.string.title_rnz_website
    subTitleID = R.string.subtitle_rnz_website
    imageID = R.drawable.ic_kiwi
    website = "https://www.rnz.co.nz"
  }

/**
 * The news row: plays the latest bulletin (RNZNewsBuilder → RNZUtils.loadRNZNews).
 */
@MediaItemDSL
fun MediaItemBuilder.rnzNews(block: RNZNewsBuilder.() -> Unit = {}) =
  menuItem(RNZNewsBuilder(context), block)

@MediaItemDSL
fun MediaItemBuilder.rnzPodcasts(block: RNZPodcastsBuilder.() -> Unit = {}) =
  menuItem(RNZPodcastsBuilder(context), block)

/**
 * One playable live stream: mediaID nzrp://media/rnz/<station>/<kbps>, its website the station's
 * page. A .pls / .m3u uri is resolved to its stream by MediaItemUtils.postProcess.
 */
private fun MediaItemBuilder.rnzStream(
  station: String,
  kbps: Int,
  titleRes: Int,
  subTitleRes: Int,
  streamURI: String
) =
  menu {
    mediaID = "nzrp://media/rnz/$station/$kbps"
    titleID = titleRes
    subTitleID = subTitleRes
    imageID = R.drawable.ic_kiwi
    website = "https://www.rnz.co.nz/$station"
    uri = streamURI
    playable = true
  }

@MediaItemDSL
fun MediaItemBuilder.rnzNational32() = rnzStream(
  "national", 32, R.string.title_national_radio, R.string.subtitle_national_radio_32,
  "http://radionz-ice.streamguys.com/national_aac32.pls"
)

@MediaItemDSL
fun MediaItemBuilder.rnzNational64() = rnzStream(
  "national", 64, R.string.title_national_radio, R.string.subtitle_national_radio_64,
  "http://radionz-ice.streamguys.com/national_aac64.m3u"
)

@MediaItemDSL
fun MediaItemBuilder.rnzNational128() = rnzStream(
  "national", 128, R.string.title_national_radio, R.string.subtitle_national_radio_128,
  "http://radionz-ice.streamguys.com/national.mp3"
)

@MediaItemDSL
fun MediaItemBuilder.rnzInternational32() = rnzStream(
  "international", 32, R.string.title_international_radio,
  R.string.subtitle_international_radio_32,
  "http://radionz-ice.streamguys.com/international_aac32.pls"
)

@MediaItemDSL
fun MediaItemBuilder.rnzInternational64() = rnzStream(
  "international", 64, R.string.title_international_radio,
  R.string.subtitle_international_radio_64,
  "http://radionz-ice.streamguys.com/international_aac64"
)

@MediaItemDSL
fun MediaItemBuilder.rnzConcert32() = rnzStream(
  "concert", 32, R.string.title_concert_radio, R.string.subtitle_concert_radio_32,
  "http://radionz-ice.streamguys.com/concert_aac32.m3u"
)

@MediaItemDSL
fun MediaItemBuilder.rnzConcert128() = rnzStream(
  "concert", 128, R.string.title_concert_radio, R.string.subtitle_concert_radio_128,
  "http://radionz-ice.streamguys.com/concert.mp3"
)
