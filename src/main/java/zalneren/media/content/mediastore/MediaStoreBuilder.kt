/*
 * Builds the media item for the device's audio library. load creates the item with buildItem, then
 * asks for read-external-storage permission through withPermission. When the permission callback
 * reports true, the item's children are filled from queryAudio, which reads the platform
 * MediaStore audio table on the IO dispatcher. The callback emits the item whether or not
 * permission was granted, leaving its children unchanged when it was not.
 */
package zalneren.media.content.mediastore

import android.Manifest
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.database.getStringOrNull
import zalneren.media.R
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.util.permissions.withPermission
import zalneren.util.resource.toResourceURI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.io.File

class MediaStoreBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {
  init {
    // Gives this builder the fixed media-store ID declared alongside it in this package.
    mediaID = URI_MEDIA_STORE
  }

  override fun load(id: String, loadFlags: Int): Flow<MediaItem> = flow {
    log.trace("load() ${id}")
    val item = buildItem()

    context.withPermission(Manifest.permission.READ_EXTERNAL_STORAGE) {
      if (it)
        item.children = queryAudio()

      emit(item)
    }
  }

  /**
   * Returns an empty list when the resolver query yields a null cursor.
   */
  suspend fun queryAudio(): List<MediaItem> = mutableListOf<MediaItem>().also { items ->
    withContext(Dispatchers.IO) {

      log.trace("loading files")

      val selection = null
      val selectionArgs = arrayOf<String>()
      val uri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
      log.warn("content uri: ${uri}")

      context.contentResolver.query(
          uri,
          null,
          selection, selectionArgs, null
      )?.use { cursor ->
        val titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE)
        val fileIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
        val artistIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST)
        val albumIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM)

        while (cursor.moveToNext()) {

          // A row without a DATA value has no file to play and is skipped.
          val path = File(cursor.getStringOrNull(fileIndex) ?: continue).absoluteFile.toString()
          val title = cursor.getStringOrNull(titleIndex) ?: ""
          val artist = cursor.getStringOrNull(artistIndex)
          val album = cursor.getStringOrNull(albumIndex)

          items += MediaItem(path, title).also { item ->
            item.uri = path
            // Joins artist and album: artist "A" with album "B" gives "A - B", a missing artist
            // gives " - B", and both missing give an empty string.
            item.subTitle = (artist ?: "") + (album?.let { " - ${it}" } ?: "")
            item.playable = true
            log.trace("data: ${path}")
            item.image =
                R.drawable.ic_audiotrack.toResourceURI(context).toString()
          }

        }
      }
    }
  }


}
