package zalneren.nzrp.content

import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.getDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HistoryItemBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {
  init {
    // Children are fetched from the database by this ID.
    mediaID = "nzrp://content/history"
    titleID = R.string.title_history
    subTitleID = R.string.subtitle_history
    imageID = R.drawable.ic_history
    isBrowsable = true
  }

  override suspend fun buildItem(): MediaItem {
    val item = super.buildItem()

    // hide the history entry while it has no children
    withContext(Dispatchers.IO) {
      // Recomputed on every build, so the entry reappears once a child exists.
      item.hidden =
        context.getDb().mediaItemDAO().getChildren(mediaID).isEmpty()
    }

    return item
  }

}
