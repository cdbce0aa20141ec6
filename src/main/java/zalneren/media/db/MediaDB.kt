/*
 * Builds the Room database that holds the MediaItem table and shares one lazily created instance
 * across the process. getInstance reads the volatile field first, and locks only when it is still
 * null.
 */
package zalneren.media.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.slf4j.LoggerFactory
import zalneren.media.domain.MediaItem

val log = LoggerFactory.getLogger(MediaDB::class.java)

@Database(entities = [MediaItem::class], version = 1, exportSchema = false)
abstract class MediaDB : RoomDatabase() {

    abstract fun mediaItemDAO(): MediaItemDAO

    companion object {
        private const val DATABASE_NAME = "media.db"

        @Volatile
        private var instance: MediaDB? = null

        /**
         * One shared database for the whole process, built on the application context.
         */
        fun getInstance(context: Context): MediaDB =
            instance ?: synchronized(this) {
                // Checks again inside the lock, so threads that all saw null before locking still
                // build only one database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, MediaDB::class.java, DATABASE_NAME
                ).build().also {
                    log.info("opened {}", DATABASE_NAME)
                    // Publishes the instance only after the build succeeds, so a failed build
                    // leaves it null for the next call.
                    instance = it
                }
            }
    }
}
