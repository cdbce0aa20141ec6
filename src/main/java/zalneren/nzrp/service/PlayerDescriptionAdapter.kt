package zalneren.nzrp.service

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import zalneren.media.domain.MediaItem
import zalneren.util.resource.toDisplayText

import org.slf4j.LoggerFactory

/**
 * Named after android.app.NotificationManager, which shows the notification this adapter fills.
 */
private val log = LoggerFactory.getLogger(android.app.NotificationManager::class.java)

internal class PlayerDescriptionAdapter(val service: AudioService) : PlayerNotificationManager.MediaDescriptionAdapter {
    val context: Context = service

    /**
     * Read from the controller on every call so the notification shows the session's current
     * metadata; null until the session has any.
     */
    val metadata: MediaMetadataCompat?
        get() = service.mediaSession.controller.metadata

    override fun getCurrentContentTitle(player: Player): CharSequence {
        // A missing title becomes an empty string.
        return metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE).toDisplayText(context)
                ?: ""
    }


    override fun createCurrentContentIntent(player: Player) = service.mediaController.sessionActivity

    override fun getCurrentContentText(player: Player): CharSequence {
        return metadata?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE).toDisplayText(context)
                ?: ""
    }


    override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
        log.warn("getCurrentLargeIcon() currentWindow: ${player.currentWindowIndex}")
        // An emptied playlist (its last item removed while playing) has no item to read.
        if (player.currentTimeline.isEmpty) return null
        // The item at the current window must carry a MediaItem tag or the cast throws
        // ClassCastException.
        return player.getMediaItemAt(player.currentWindowIndex).let {

            (it.localConfiguration?.tag as MediaItem).let { mediaItem ->
                mediaItem.extras.let {
                    // An icon is returned only when extras is itself a Bitmap; otherwise null, and
                    // the callback is never used.
                    if (it is Bitmap) it else null
                }
            }
        }
    }


}
