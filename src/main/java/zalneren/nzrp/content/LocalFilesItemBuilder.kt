/*
 * Maps local file paths to media IDs by URL-encoding the path under the files URI, and decodes
 * them back. load builds an item for an ID; for a directory it reads the children on the IO
 * dispatcher only when read-storage permission is granted, and emits the item either way. find
 * returns a new builder for any other ID under the files prefix.
 */
package zalneren.nzrp.content

import android.Manifest
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.util.permissions.withPermission

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(LocalFilesItemBuilder::class.java)

class LocalFilesItemBuilder(
  context: AppCompatActivity, mediaID: String = URI_CONTENT_FILES
) : MediaItemBuilder(context) {

  override var mediaID: String = mediaID

  var path: String
    get() = mediaIDToPath(mediaID)
    set(value) {
      // Setting a path rewrites mediaID, uses the path as title only when neither title nor
      // titleID is set, and makes paths ending in '/' browsable.
      mediaID = pathToMediaID(value)
      if (title == null && titleID == 0)
        title = value
      browsable = value.endsWith('/')
    }

  companion object {
    fun pathToMediaID(path: String) = URI_CONTENT_FILES + '/' + Uri.encode(path)

    fun mediaIDToPath(id: String) = Uri.decode(id.substring(URI_CONTENT_FILES.length + 1))

    val AUDIO_EXTENSIONS = setOf("mp3", "ogg", "avi", "opus", "flac", "mp4", "wav", "m4a")
  }

  fun createItem(id: String): MediaItem {
    val file = File(mediaIDToPath(id))

    val item = MediaItem(id, file.name)

    if (file.isDirectory) item.browsable = true

    if (file.isFile) {
      // A regular file is playable only when its extension is an audio one.
      item.playable = !item.browsable && file.path.isAudioFile()
    }

    item.uri = file.toUri().toString()

    log.trace("CREATED from {} ITEM {} playable:{} browsable: {}", id, item, item.playable, item.browsable)

    return item
  }

  override fun find(mediaID: String): MediaItemBuilder? {
    if (this.mediaID == mediaID)
      return this

    // Any other ID with the files prefix gets a fresh builder for that ID.
    if (mediaID.startsWith(URI_CONTENT_FILES)) {
      val builder = LocalFilesItemBuilder(context, mediaID)
      log.error("RETURNING LOCAL FILES ITEM BUILDER for $mediaID")
      return builder
    }
    return null
  }


  override fun load(id: String, loadFlags: Int): Flow<MediaItem> = flow {
    val item = createItem(id)
    if (!item.browsable) {
      emit(item)
    } else {
      // directory contents are only read once storage permission is granted
      context.withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) {
        if (it) {
          item.children = readDirectory(mediaIDToPath(id))
        }
        // Runs whether or not permission was granted; on denial the item has no children.
        emit(item)
      }
      log.trace("FINISHED READING DIRECTORY")
    }
  }

  suspend fun readDirectory(path: String): List<MediaItem> {
    log.error("readDirectory(): $path")
    val items = mutableListOf<MediaItem>()

    withContext(Dispatchers.IO) {
      // listFiles gives null for a path it cannot list, so the result stays empty.
      File(path).absoluteFile.listFiles()?.forEach { file ->
        val id = pathToMediaID(file.path)
        val item = MediaItem(id, file.name)
        item.browsable = file.isDirectory
        item.playable = !item.browsable && file.path.isAudioFile()
        log.warn("found child: ${file.path} browsable:${file.isDirectory} playable:${file.isFile}")
        item.uri = file.toUri().toString()
        items.add(item)
      }
    }

    return items
  }


}
