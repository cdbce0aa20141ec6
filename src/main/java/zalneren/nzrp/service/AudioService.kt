/*
 * Runs a media browser service that owns one media session, connects it to the player through
 * MediaSessionConnector and gives every browser client a single root. onCreate builds the session
 * and publishes its token. It then creates a controller on the same session, whose playback-state
 * callback switches the headphone-unplug receiver on and off. Next it gives the connector a queue
 * editor and a queue navigator, and last it sets PlayerManager as the playback preparer. Custom
 * actions are passed to playerManager, and onDestroy tears the pieces down in a fixed order.
 */
package zalneren.nzrp.service

import android.app.PendingIntent
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueEditor
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator

import zalneren.media.domain.MediaItem
import zalneren.nzrp.service.extensions.asMediaDescription
import zalneren.nzrp.service.extensions.asMediaItem

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

import org.slf4j.LoggerFactory

/**
 * Passed to TimelineQueueNavigator as the most timeline windows it publishes to the session as
 * queue items.
 */
const val MAX_QUEUE_LENGTH = 1000


const val EXTRAS_QUEUE_NEXT = "zalneren.media.EXTRAS_QUEUE_NEXT"

const val EXTRAS_QUEUE_LAST = "zalneren.media.EXTRAS_QUEUE_LAST"

/**
 * Media browser service that connects one MediaSessionCompat to the player through
 * MediaSessionConnector; PlayerManager prepares playback, and the player's playlist holds the queue.
 */
class AudioService : MediaBrowserServiceCompat() {

    /**
     * Assigned only in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaController: MediaControllerCompat
    lateinit var mediaSessionConnector: MediaSessionConnector
    lateinit var playerManager: PlayerManager
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver

    lateinit var queueEditor: TimelineQueueEditor
    /**
     * A fresh Job per service instance, cancelled in onDestroy.
     */
    var serviceJob: CompletableJob = Job()

    override fun onCreate() {
        log.info("onCreate()")
        super.onCreate()
        // Null when the package has no launch intent, in which case the session gets no activity
        // to open.
        val activity: PendingIntent? = packageManager?.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, 0)
        }

        mediaSession = MediaSessionCompat(this, "NZRPSession").apply {
            setSessionActivity(activity)
        }.also {
            // Publishing the token here lets browser clients that connect to the service reach
            // this session.
            sessionToken = it.sessionToken
        }

        mediaController = MediaControllerCompat(this, mediaSession)

        // Unplugging headphones pauses playback, so the receiver listens only while playing.
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)
        mediaController.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                // A null state is not STATE_PLAYING, so it unregisters, as paused, stopped and
                // buffering do.
                if (state?.state == PlaybackStateCompat.STATE_PLAYING) becomingNoisyReceiver.register()
                else becomingNoisyReceiver.unregister()
            }
        })

        mediaSessionConnector = MediaSessionConnector(mediaSession)
        // The converter below reads playerManager, which is only assigned further down; calling it
        // before onCreate finishes throws UninitializedPropertyAccessException.
        queueEditor = TimelineQueueEditor(mediaController, object : TimelineQueueEditor.QueueDataAdapter {
            // Counts adds minus removes for the log lines only; a move leaves it unchanged, and
            // nothing here reads it to decide anything.
            var queueSize = 0

            override fun add(position: Int, description: MediaDescriptionCompat) {
                log.error("queueDataAdapter:adding to queue ${description} to pos $position queueSize: $queueSize")
                queueSize++
            }

            override fun remove(position: Int) {
                log.error("queueDataAdapter:remove() from queue $position queueSize:$queueSize")
                queueSize--
            }

            override fun move(from: Int, to: Int) {
                log.error("queueDataAdapter:move() in queue $from -> $to queueSize:$queueSize")
            }
        }, object : TimelineQueueEditor.MediaDescriptionConverter {
            // Turns the description into a domain MediaItem and builds it through playerManager,
            // so items added by controllers go through the same source creation as prepared ones.
            override fun convert(description: MediaDescriptionCompat) =
                playerManager.createMediaSource(description.asMediaItem()).mediaItem
        })

        mediaSessionConnector.setQueueEditor(queueEditor)
        // For each window the navigator publishes, it rebuilds the description from the domain
        // MediaItem stored as that window's tag.
        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(mediaSession, MAX_QUEUE_LENGTH) {
            override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
                log.info("getMediaDescription() casting: ${player is CastPlayer} windowIndex: ${windowIndex}")
                val window = Timeline.Window()
                // A null tag or a tag of any other type reaches the throw below, so every item put
                // into the player needs a domain MediaItem tag.
                val tag = player.currentTimeline.getWindow(windowIndex, window, 0L).mediaItem.localConfiguration?.tag
                log.trace("got window: seekable:${window.isSeekable} durationMS: ${window.durationMs}")

                return tag.let {
                    if (it !is MediaItem) {
                        log.error("EXPECTING A MediaDescriptionCompat not $it")
                        throw RuntimeException("EXPECTING A MediaDescriptionCompat not $it")
                    }
                    it.asMediaDescription()
                }

            }
        })

        // Created last because it needs the connector.
        playerManager = PlayerManager(this, mediaSessionConnector)
        // From here on the connector forwards prepare and play-from requests to playerManager.
        mediaSessionConnector.setPlaybackPreparer(playerManager)


    }


    /**
     * Only ACTION_CLEAR_PLAYLIST succeeds; any other action gets sendError, so the client's error
     * callback runs.
     */
    override fun onCustomAction(action: String, extras: Bundle?, result: Result<Bundle>) {
        log.trace("onCustomAction() $action")
        when (action) {
            ACTION_CLEAR_PLAYLIST -> {
                playerManager.clearPlaylist()
                result.sendResult(null)
            }
            else -> result.sendError(null)
        }
    }


    override fun onDestroy() {
        log.warn("onDestroy()")
        super.onDestroy()

        // The job is cancelled and the receiver detached before the session is released, and
        // playerManager is closed last.
        serviceJob.cancel()
        becomingNoisyReceiver.unregister()
        mediaSession.isActive = false
        mediaSession.release()
        playerManager.close()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {

        // Every client, whatever its package or uid, gets the root "/" with no extras.
        return BrowserRoot("/", null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        TODO("not implemented")
    }

    companion object {


        /**
         * Optional extra used to specify the sleep time-out duration.
         */
        public const val EXTRA_SLEEP_TIMEOUT =
                "zalneren.media.EXTRA_SLEEP_TIMEOUT"

        /**
         * Command for the media controller to adjust the sleep time-out.
         */
        const val COMMAND_SET_SLEEP_TIMEOUT =
                "zalneren.media.COMMAND_SET_SLEEP_TIMEOUT"

        /** Event sent when the sleep timeout is reached. */
        const val EVENT_SLEEP_TIMEOUT =
                "zalneren.media.EVENT_SLEEP_TIMEOUT"


        /**
         * Custom action for the media controller to clear the playlist.
         */
        const val ACTION_CLEAR_PLAYLIST =
                "zalneren.media.ACTION_CLEAR_PLAYLIST"

        const val EVENT_SLEEP_TIMEOUT_PENDING =
                "zalneren.media.EVENT_SLEEP_TIMEOUT_PENDING"
        const val EXTRA_SLEEP_PENDING_DELAY =
                "zalneren.media.EXTRA_SLEEP_PENDING_DELAY"

        const val EXTRAS_MEDIA_ITEM =
                "zalneren.media.EXTRAS_MEDIA_ITEM"


        /**
         * Shared by the service and its anonymous session callbacks.
         */
        internal val log = LoggerFactory.getLogger(AudioService::class.java)

    }
}
