/*
 * Serves the SomaFM part of the media tree: a browsable root item whose children are the channel
 * list, or one channel looked up by media id. find claims the root id and any id under the content
 * prefix, and load then either wraps the channel list in the root item or picks the matching
 * channel from each list.
 */
package zalneren.nzrp.content.somafm

import androidx.appcompat.app.AppCompatActivity

import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class SomaFMBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {

  init {
    mediaID = URI_SOMA_CHANNELS
    titleID = R.string.title_somafm
    subTitle = "Commercial-free, listener-supported radio"
    imageURI = "https://h1.radio-host.example/nzrp/somafm.png"
    browsable = true
  }

  override fun find(mediaID: String): MediaItemBuilder? {
    log.trace("find() $mediaID")
    if (mediaID == URI_SOMA_CHANNELS) return this
    if (mediaID.startsWith(URI_SOMA_CONTENT)) return this
    return null
  }

  override fun load(id: String, loadFlags: Int): Flow<MediaItem> {
    log.trace("load() $id")
    // Any other id is treated as a channel id; if no channel matches, the !! throws inside the
    // flow.
    if (id == URI_SOMA_CHANNELS) {
      return loadSomaFM()
    }
    // Pick the single channel whose media id matches the requested id
    return SomaFM(context).loadChannels().map { list ->
      list.firstOrNull { it.mediaID == id }!!
    }
  }

  fun loadSomaFM(): Flow<MediaItem> = flow {
    log.trace("loadSomaFM()")
    val somaFM = SomaFM(context)
    // One root item is emitted for each list the loader emits, each built fresh with that list as
    // its children.
    somaFM.loadChannels().collect { channels ->
      val item = buildItem()
      item.children = channels
      emit(item)
    }
  }

  companion object {
    const val CHANNELS_URL = "https://somafm.com/channels.json"
  }
}
