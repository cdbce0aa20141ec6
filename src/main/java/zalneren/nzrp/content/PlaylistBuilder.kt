/*
 * Describes a browsable, editable playlist entry and streams its item. load first emits the built
 * item. It then re-emits that same item, with the player's current playlist as children, each time
 * the playlist LiveData changes.
 */
package zalneren.nzrp.content

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.asFlow

import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.viewmodels.model

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow

class PlaylistBuilder(context: AppCompatActivity) : MediaItemBuilder(context) {

    init {

        mediaID = URI_CONTENT_PLAYLIST
        titleID = R.string.title_playlist
        subTitleID = R.string.subtitle_playlist
        imageID = R.drawable.ic_playlist
        browsable = true
        editable = true

    }

    /**
     * The flow does not complete after the first emit because the LiveData flow never ends, so
     * collectors must cancel it. Every emission is the same mutated item instance.
     */
    override fun load(id: String, loadFlags: Int): Flow<MediaItem> = flow {
        val item = buildItem()
        emit(item)

        // re-emit the item with the current playlist as children whenever it changes
        context.model().player.playlist.asFlow().collect {
            item.children = it
            emit(item)
        }
    }

}
