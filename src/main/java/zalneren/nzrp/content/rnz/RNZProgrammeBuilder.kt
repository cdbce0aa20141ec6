/*
 * Loads one playable programme item on Dispatchers.IO, taking its number from the end of mediaID,
 * which the progID setter builds. Two DSL extensions add this builder or the hidden
 * RNZProgrammeSupport as menu items.
 */
package zalneren.nzrp.content.rnz

import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.debugToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import zalneren.media.content.MediaItemDSL

class RNZProgrammeBuilder(
  context: AppCompatActivity
) : MediaItemBuilder(context) {
  init {
    playable = true
  }


  var progID: Long = 0
    set(value) {
      field = value
      mediaID = "nzrp://media/rnz/programme/$field"
    }


  override fun load(id: String, loadFlags: Int): Flow<MediaItem> {

    return flow {
      log.error("loading $id")

      // Parsed from mediaID rather than the id argument; an ID with no slash yields 0.
      val progID = mediaID.substringAfterLast('/', "0").toLong()

      val progItem = RNZUtils(context).loadProgramme(progID)

      context.debugToast("PROG IMAGE: " + progItem.image)


      emit(progItem)
    }.flowOn(Dispatchers.IO)
  }


}

@MediaItemDSL
fun MediaItemBuilder.rnzProgrammeSupport(block: RNZProgrammeSupport.() -> Unit = {}): RNZProgrammeSupport {
  return menuItem(RNZProgrammeSupport(context), block)
}

@MediaItemDSL
fun MediaItemBuilder.rnzProgramme(block: RNZProgrammeBuilder.() -> Unit): RNZProgrammeBuilder {
  return menuItem(RNZProgrammeBuilder(context), block)
}
