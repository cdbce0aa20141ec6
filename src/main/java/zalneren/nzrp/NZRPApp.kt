package zalneren.nzrp

import androidx.multidex.MultiDexApplication

import zalneren.media.db.MediaDB
import zalneren.media.utils.HttpSupport

class NZRPApp : MultiDexApplication() {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, held in the app's cache directory.
     */
    val httpSupport  by lazy {
        HttpSupport(cacheDir, 10 * 1024 * 1024)
    }

    val db by lazy {
        MediaDB.getInstance(this)
    }
}
