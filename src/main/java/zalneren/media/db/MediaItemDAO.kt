/*
 * Declares the Room reads and writes on the media_item table, keyed by mediaID and grouped by
 * parentID. Child lists are sorted by title, either read once or as LiveData that emits again when
 * the table changes.
 */
package zalneren.media.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import zalneren.media.domain.MediaItem
import zalneren.media.domain.TABLE_MEDIA_ITEM

@Dao
interface MediaItemDAO {
    /**
     * REPLACE removes any existing row with the same mediaID and writes the new one, so a list
     * refresh acts as an upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(children: List<MediaItem>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mediaItem: MediaItem)

    /**
     * Room matches the row to delete by its primary key mediaID.
     */
    @Delete
    fun delete(mediaItem: MediaItem)

    /**
     * Returns null when no row has this mediaID.
     */
    @Query("SELECT * FROM $TABLE_MEDIA_ITEM WHERE mediaID IS :mediaID")
    operator fun get(mediaID: String): MediaItem?

    @Query("DELETE FROM $TABLE_MEDIA_ITEM WHERE parentID IS :parentID")
    fun deleteChildren(parentID: String): Int

    /**
     * Room runs this query off the main thread and emits again after writes to the table.
     */
    @Query("SELECT * FROM $TABLE_MEDIA_ITEM WHERE parentID IS :parentID ORDER BY title ASC")
    fun getChildrenAsLiveData(parentID: String): LiveData<List<MediaItem>>

    /**
     * Blocking read that returns an empty list when the parent has no children.
     */
    @Query("SELECT * FROM $TABLE_MEDIA_ITEM WHERE parentID IS :parentID ORDER BY title ASC")
    fun getChildren(parentID: String): List<MediaItem>
}
