/*
 * Acts as a hidden resolver that turns IDs under the programme prefix into an RNZProgrammeBuilder
 * carrying the parsed number.
 */
package zalneren.nzrp.content.rnz

import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder

/**
 * dummy builder of programmes eg: nzrp://media/rnz/programme/23
 */

class RNZProgrammeSupport(context: AppCompatActivity) : MediaItemBuilder(context) {
  init {
    hidden = true
    mediaID = "nzrp://media/rnz/programme"
  }

  override fun find(mediaID: String): MediaItemBuilder? {
    if (mediaID.startsWith("nzrp://media/rnz/programme")) {
      val progID = mediaID.substringAfterLast('/').toLong()

      return RNZProgrammeBuilder(context).apply {
        this.progID = progID
      }
    }
    return null
  }
}
