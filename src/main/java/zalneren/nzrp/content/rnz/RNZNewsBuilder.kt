/*
 * Describes a playable RNZ news bulletin entry with a fixed ID, strings, image and website.
 * Loading with LOAD_PLAYABLE set fetches the bulletin through RNZUtils on the Default dispatcher.
 * Other flags defer to the base builder.
 */
package zalneren.nzrp.content.rnz

import androidx.appcompat.app.AppCompatActivity

import zalneren.media.content.LOAD_PLAYABLE
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class RNZNewsBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {
    init {
        mediaID = "nzrp://media/rnz/newsbulletin"
        titleID = R.string.title_rnz_news
        subTitleID = R.string.subtitle_rnz_news
        playable = true
        imageURI = "https://www.rnz.co.nz/brand-images/rnz-news.jpg"
        website = "https://www.rnz.co.nz/news"
    }


    @Throws(MediaItemBuilder.BuilderException::class)
    override fun load(id: String, loadFlags: Int): Flow<MediaItem> {
        // Only LOAD_PLAYABLE triggers loading the bulletin; any other flags fall back to the base
        // load.
        return if (loadFlags.and(LOAD_PLAYABLE) == LOAD_PLAYABLE) {
            flow {
                // Each collection creates a new RNZUtils and fetches the bulletin again, then
                // emits exactly one item. The id argument is unused here, and any exception from
                // loadRNZNews reaches the collector.
                emit(RNZUtils(context).loadRNZNews())
            }.flowOn(Dispatchers.Default)
        } else super.load(id, loadFlags)

    }

}
