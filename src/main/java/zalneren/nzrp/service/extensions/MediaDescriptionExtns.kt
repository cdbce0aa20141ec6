package zalneren.nzrp.service.extensions

import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import androidx.core.os.bundleOf
import zalneren.media.domain.MediaItem

const val MEDIA_ITEM_EXTRAS_WEBSITE = "zalneren.media.MEDIA_ITEM_EXTRAS_WEBSITE"




fun MediaItem.asMediaDescription(): MediaDescriptionCompat {

    val builder = MediaDescriptionCompat.Builder()
    builder.setMediaId(mediaID)
    builder.setTitle(title)
    builder.setSubtitle(subTitle)
    builder.setIconUri(image?.let { Uri.parse(it) })
    builder.setMediaUri(uri?.let { Uri.parse(it) })

    // Extras are set only when website is non-null; otherwise asMediaItem reads a null website.
    website?.also {
        builder.setExtras(bundleOf(MEDIA_ITEM_EXTRAS_WEBSITE to it))
    }

    return builder.build()
}

/**
 * Turn a MediaDescriptionCompat into a MediaItem object
 */
fun MediaDescriptionCompat.asMediaItem(): MediaItem =
    MediaItem(
        mediaId!!, title!!.toString()
    ).also {
        it.subTitle = subtitle?.toString()
        it.image = iconUri?.toString()
        it.website = extras?.getString(MEDIA_ITEM_EXTRAS_WEBSITE, null)
        // Every converted item is marked playable.
        it.playable = true
        it.uri = "$mediaUri"
    }

/**
 * The item that metadata describes. Unlike the description's, a missing media ID or title gives
 * "" (empty metadata has neither), and a missing media uri stays null.
 */
fun MediaMetadataCompat.asMediaItem(): MediaItem =
    MediaItem(
        getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) ?: "",
        description.title?.toString() ?: ""
    ).also {
        it.subTitle = description.subtitle?.toString()
        it.image = description.iconUri?.toString()
        it.playable = true
        it.uri = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)
    }
