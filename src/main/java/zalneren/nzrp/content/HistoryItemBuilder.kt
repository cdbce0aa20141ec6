package zalneren.nzrp.content

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.db
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * IDs of the stored history rows seen so far, so find() can claim a row that no other builder
 * does (find cannot wait for the database).
 */
private val storedIDs: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

class HistoryItemBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {
  init {
    // Children are fetched from the database by this ID.
    mediaID = URI_HISTORY
    titleID = R.string.title_history
    subTitleID = R.string.subtitle_history
    imageID = R.drawable.ic_history
    browsable = true
  }

  override suspend fun buildItem(): MediaItem {
    val item = super.buildItem()

    // hide the history entry while it has no children
    withContext(Dispatchers.IO) {
      // Recomputed on every build, so the entry reappears once a child exists.
      item.hidden = loadChildren().isEmpty()
    }

    return item
  }

  /**
   * The stored rows, most recently played first.
   */
  override fun load(id: String, loadFlags: Int): Flow<MediaItem> = flow {
    val item = buildItem()
    item.children = withContext(Dispatchers.IO) { loadChildren() }
    emit(item)
  }

  /**
   * Rows whose own builder is gone from the tree (e.g. a Media Store file) are played from the
   * stored row. The history entry is the last in the root menu, so other builders come first.
   */
  override fun find(mediaID: String): MediaItemBuilder? = when {
    mediaID == this.mediaID -> this
    mediaID in storedIDs -> StoredItemBuilder(context, mediaID)
    else -> null
  }

  /**
   * Must not run on the main thread.
   */
  private fun loadChildren(): List<MediaItem> =
    context.db.mediaItemDAO().getChildren(URI_HISTORY)
      .sortedByDescending { it.modified }
      .also { children -> storedIDs.addAll(children.map { it.mediaID }) }
}

/**
 * Loads one stored history row.
 */
private class StoredItemBuilder(context: AppCompatActivity, mediaID: String) : MediaItemBuilder(context) {
  init {
    this.mediaID = mediaID
    playable = true
  }

  override fun load(id: String, loadFlags: Int): Flow<MediaItem> = flow {
    val item = withContext(Dispatchers.IO) { context.db.mediaItemDAO()[id] }
      ?: throw MediaItemBuilder.BuilderException("Invalid mediaID: $id !")
    emit(item)
  }
}

/**
 * Stores a played item under the history entry (URI_HISTORY), stamped with the time it was played.
 * A row for the same mediaID is replaced, so each item is listed once. The item itself is left
 * as it is.
 */
suspend fun Context.addToHistory(item: MediaItem) {
  val row = item.copy(parentID = URI_HISTORY, modified = System.currentTimeMillis()).apply {
    // History rows play again when clicked.
    hidden = false
    browsable = false
    playable = true
  }

  withContext(Dispatchers.IO) {
    db.mediaItemDAO().insert(row)
    storedIDs.add(row.mediaID)
  }
}
