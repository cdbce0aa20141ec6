/*
 * Builds and owns one ExoPlayer at a time, hands it to the media session connector and the
 * notification manager, and plays progressive streams from MediaItems that arrive in prepare
 * extras. Session calls such as onPrepareFromMediaId, onPrepare and onCommand go through the lazy
 * player getter, which builds the player on first use and wires it in through setPlayer. Stop,
 * error and dismissal paths all end in stopPlayback. The shared foreground flag is set by
 * notification callbacks and cleared by stopPlayback; those callbacks also rearm ServiceTimer. ICY
 * stream metadata is copied into the session's subtitle.
 */
package zalneren.nzrp.service

import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.os.bundleOf

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.Util

import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.service.extensions.stateName

import java.io.IOException

import kotlinx.coroutines.Job
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(PlayerManager::class.java)

/**
 * Base name that Util.getUserAgent extends with the app and library versions.
 */
const val NZRP_USER_AGENT = "nzrp"

/**
 * Serves as the session connector's playback preparer, so prepare actions and custom commands from
 * controllers arrive here.
 */
class PlayerManager(val service: AudioService,
                    val sessionConnector: MediaSessionConnector)
  :
    MediaSessionConnector.PlaybackPreparer {
  private val context = service


  val userAgent: String =
      Util.getUserAgent(service, NZRP_USER_AGENT)
  /**
   * Shared by createMediaSource and the player's own media source factory, so every queue item is
   * loaded through the same data sources and user agent.
   */
  val dataSourceFactory: DefaultDataSourceFactory =
      DefaultDataSourceFactory(service, userAgent, null)

  val mediaSession: MediaSessionCompat = sessionConnector.mediaSession
  // Built on first use, which comes once the player exists: the session connector drops commands
  // while it has no player, so the timer reads the stored timeout then.
  private val serviceTimer: ServiceTimer by lazy {
      ServiceTimer(service, object : ServiceTimer.ServiceTimerListener {
        override fun onSleepTimeoutPending(delayMillis: Long) {
          mediaSession.sendSessionEvent(
              AudioService.EVENT_SLEEP_TIMEOUT_PENDING, bundleOf(
              AudioService.EXTRA_SLEEP_PENDING_DELAY to delayMillis
          ))
        }

        override fun onSleepTimeout() {
          mediaSession.sendSessionEvent(
              AudioService.EVENT_SLEEP_TIMEOUT, null
          )
          stopPlayback(resetPlayer = true, releasePlayer = true)
        }
      })
  }


  private var parentJob: Job? = null

  /**
   * Set only by the notification listener when promoting, and cleared both there and in
   * stopPlayback, so the next ongoing notification promotes the service again.
   */
  var foreground: Boolean = false

  val notificationListener = object : PlayerNotificationManager.NotificationListener {

    // A user swipe stops playback but keeps the queue and the player, so a later prepare can
    // resume without rebuilding.
    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
      log.warn("onNotificationCancelled() byUser: $dismissedByUser")
      if (dismissedByUser) {
        stopPlayback(false, false)
      }
    }

    override fun onNotificationPosted(
        notificationId: Int,
        notification: Notification,
        ongoing: Boolean
    ) {
      // Read only for the log line below.
      val playbackState: PlaybackStateCompat = service.mediaController.playbackState

      log.info("onNotificationPosted() id:$notificationId ongoing: $ongoing playbackState:${playbackState.stateName}")

      // The foreground flag makes promotion and demotion happen once per transition. The service
      // is started before startForeground so it stays running as a started service. The sleep
      // timeout starts again each time playback starts, not on every repost (a new stream title).
      if (ongoing) {
        if (!foreground) {
          serviceTimer.scheduleSleepTimeout()
          log.warn("starting foreground ..")
          ContextCompat.startForegroundService(service.applicationContext,
                                               Intent(service.applicationContext,
                                                      service.javaClass))

          service.startForeground(notificationId, notification)
          foreground = true
          serviceTimer.scheduleKillService()
        }
      } else {
        if (foreground) {
          log.warn("stopping foreground ..")
          // Passing false keeps the notification visible while playback is paused.
          service.stopForeground(false)
          foreground = false
          serviceTimer.scheduleKillService()
        }
      }
    }
  }

  /**
   * Built on the first setPlayer call; notificationListener is passed in so that posted and
   * cancelled notifications drive foreground state.
   */
  val notificationManager by lazy {
    createNotificationManager(service, "NZRP",
                              123331, notificationListener)
  }


  val iconSize =
      context.resources.getDimension(R.dimen.media_item_icon_size)
  /**
   * One eighth of the icon size, truncated: a 100px icon gives a 12px radius.
   */
  val iconCornerRadius = (iconSize / 8).toInt()

  private val extractorsFactory = DefaultExtractorsFactory()

  /**
   * Attached by setPlayer to whichever player is current and removed from the old one when it is
   * replaced.
   */
  private val playerListener = object : Player.Listener {
    override fun onLoadingChanged(isLoading: Boolean) {
      log.error("onLoadingChanged() isLoading: $isLoading")
    }

    override fun onPlayerError(error: PlaybackException) {
      log.error("onPlayerError() ${error.message}", error)

      val sourceException = error.cause

      // A 404 response gives "HTTP error: 404:Not Found"; any other cause gives its localized
      // message, and a null cause yields the text "null".
      val errMsg = when (sourceException) {
        is HttpDataSource.InvalidResponseCodeException -> "HTTP error: ${sourceException.responseCode}:${sourceException.responseMessage}"
        else -> "Network error: ${sourceException?.localizedMessage}"

      }

      // Stopping without a reset keeps the queue. The session connector then reports the error
      // state (the player keeps its error) with this message.
      stopPlayback(resetPlayer = false, releasePlayer = false)
      // Replaced on each error, so the session shows the message of the latest failure.
      sessionConnector.setErrorMessageProvider(ErrorMessageProvider<PlaybackException> {
        android.util.Pair(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errMsg)
      })

    }




    // Only logs; state changes have no effect on playback here.
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

      val playbackStateString = when (playbackState) {
        Player.STATE_IDLE -> "Idle"
        Player.STATE_BUFFERING -> "Buffering"
        Player.STATE_READY -> "Ready"
        Player.STATE_ENDED -> "Ended"
        else -> "Invalid state: $playbackState"
      }
      log.info("onPlayerStateChanged() playWhenReady: $playWhenReady playbackState: $playbackStateString" + " #@##################################################################")
    }

  }

  private val handler = Handler(Looper.getMainLooper())
  /**
   * Also acts as the TransferListener the player uses, so it counts the bytes of each network
   * transfer.
   */
  var bandwidthMeter: BandwidthMeter = object : BandwidthMeter, TransferListener {

    var bytes = 0L
    var lastByteCount = 0L

    val collector = object : Runnable {
      override fun run() {
        log.trace(String.format("transferred: %d k ", (bytes / 1024)))
      }
    }

    override fun getBitrateEstimate(): Long {
      log.warn("getBitrateEstimate()")
      throw RuntimeException("Not expcting this")
    }

    override fun getTransferListener(): TransferListener? {
      return this
    }

    override fun addEventListener(
      eventHandler: Handler,
      eventListener: BandwidthMeter.EventListener
    ) {
      log.warn("addEventListener()")
    }

    override fun removeEventListener(eventListener: BandwidthMeter.EventListener) {
      log.warn("addEventListener()")
    }

    override fun onTransferInitializing(
      source: DataSource,
      dataSpec: DataSpec,
      isNetwork: Boolean
    ) {
      log.warn("onTransferInitializing(): $source isNetwork: $isNetwork")
    }

    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
      log.warn("onTransferStart() $source isNetwork: $isNetwork")
    }

    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
      log.warn("onTransferEnd() $source isNetwork: $isNetwork")
    }

    override fun onBytesTransferred(
      source: DataSource,
      dataSpec: DataSpec,
      isNetwork: Boolean,
      bytesTransferred: Int
    ) {
      if (isNetwork) {
        bytes += bytesTransferred

        // Moves the mark once more than 10 KiB has arrived since the last one: with the mark at 0,
        // a total of 10241 bytes moves it to 10241.
        if (bytes - lastByteCount > 10 * 1024) {
          lastByteCount = bytes
        }
      }
    }

  }


  /**
   * Both fields point to the same instance once built; setPlayer and stopPlayback clear them
   * together so that the next access builds a fresh player.
   */
  private var _player: Player? = null
  private var _exoPlayer: ExoPlayer? = null


  val loadControl = DefaultLoadControl.Builder()
      .build()

  /**
   * Handles only the sleep-timeout command and returns false for anything else, so the connector
   * treats other commands as unhandled.
   */
  override fun onCommand(
    player: Player,
    command: String,
    extras: Bundle?,
    cb: ResultReceiver?
  ): Boolean {
    log.warn("onCommand() $command extras:$extras")

    return when (command) {
      AudioService.COMMAND_SET_SLEEP_TIMEOUT -> {
        // A missing extras bundle gives a delay of 0.
        val delay = extras?.getInt(AudioService.EXTRA_SLEEP_TIMEOUT) ?: 0

        serviceTimer.setSleepTimeout(delay)
        // Result code 1 tells the caller the command was accepted.
        cb?.send(1, null)
        true
      }
      else -> false
    }
  }

  /**
   * Builds the player and attaches it on first access, and again after stopPlayback has released
   * the old one.
   */
  private val player: Player
    get() {
      var p = _player
      if (p == null) {
        p = exoPlayer
        setPlayer(p)
      }
      return p
    }

  /**
   * The two flags are distinct single bits, so xor gives the same result as or: both actions are
   * advertised.
   */
  override fun getSupportedPrepareActions(): Long =
      PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID xor
          PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID

  /**
   * Reads the MediaItem from extras and throws if it is absent. Returns quietly when the item has
   * no URI, so nothing is queued.
   */
  override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
    log.warn("onPrepareFromMediaId() $mediaId playWhenReady: $playWhenReady extras:$extras")

    val item = extras?.getParcelable<MediaItem>(AudioService.EXTRAS_MEDIA_ITEM)
        ?: throw IOException("No item:MediaItem found in extras")

    val uri = item.uri?.toUri()

    if (uri == null) {
      log.error("uri in item is null")
      return
    }

    log.trace("queue size is ${mediaSession.controller.queue?.size}")

    val player = this.player

    // Each call appends to the player's playlist, which is the session's queue, so the queue grows
    // with every prepared item and is only emptied by clearPlaylist.
    if (player is ExoPlayer) player.addMediaSource(createMediaSource(item))

    // A false value leaves an earlier true in place, so a player that is already playing keeps
    // playing.
    if (playWhenReady) {
      player.playWhenReady = true
    }


    if (player is ExoPlayer) {
      player.prepare()
    }
  }

  /**
   * Asserts a non-null URI, which onPrepareFromMediaId checks first.
   */
  fun createMediaSource(mediaItem: MediaItem): MediaSource {
    log.info("createMediaSource() $mediaItem uri:${mediaItem.uri}")

    // The MediaItem rides along as the tag, so the queue navigator and the notification read it
    // back from the player's media item.
    val mediaSource = ProgressiveMediaSource
        .Factory(dataSourceFactory, extractorsFactory)
        .createMediaSource(com.google.android.exoplayer2.MediaItem.Builder()
                               .setUri(Uri.parse(mediaItem.uri!!))
                               .setTag(mediaItem)
                               .build())

    // Artwork is fetched only once per item: the 144x144 bitmap arrives asynchronously and is
    // stored in extras, so later calls skip the load.
    if (mediaItem.extras == null && mediaItem.image != null) {
      val iconUri = mediaItem.image!!.toUri()
      Glide.with(service)
          .asBitmap()
          .load(iconUri)
          .diskCacheStrategy(DiskCacheStrategy.DATA)
          .into(object : CustomTarget<Bitmap>(144, 144) {
            override fun onLoadCleared(placeholder: Drawable?) {}

            override fun onResourceReady(
              resource: Bitmap,
              transition: Transition<in Bitmap>?
            ) {
              log.warn("loaded METADATA_KEY_DISPLAY_ICON $iconUri")
              mediaItem.extras = resource
            }
          })
    }

    return mediaSource
  }

  override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
    TODO("not implemented")
  }

  override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
    TODO("not implemented")
  }

  /**
   * Reapplies playWhenReady as given, so false pauses a playing queue.
   */
  override fun onPrepare(playWhenReady: Boolean) {
    log.error("onPrepare() playWhenReady: $playWhenReady")

    val player = this.player

    player.playWhenReady = playWhenReady

    if (player is ExoPlayer) {
      // Prepares the whole queue, which is the player's playlist.
      player.prepare()
    }
  }


  /**
   * Detaching through setPlayer(null) stops, clears and releases the player and unhooks the
   * notification. Touching serviceTimer here creates it if it was never used.
   */
  fun close() {
    log.info("close()")
    parentJob?.cancel()
    serviceTimer.close()
    setPlayer(null)
  }

  /**
   * Returns early when the player is unchanged, so repeated calls with the current player do
   * nothing. The old player is stopped, emptied and released before the new one is registered. The
   * session is marked active only for an ExoPlayer.
   */
  private fun setPlayer(newPlayer: Player?) {
    if (_player == newPlayer) return

    log.info("setPlayer() $newPlayer #######################################################")

    val oldPlayer = _player

    oldPlayer?.run {
      removeListener(playerListener)
      stop()
      clearMediaItems()
      if (this is ExoPlayer) {
        _exoPlayer = null
        release()
      }
    }

    _player = newPlayer
    notificationManager.setPlayer(_player)

    _player?.let {
      it.addListener(playerListener)
      sessionConnector.setPlayer(it)
      mediaSession.isActive = it is ExoPlayer
    }

  }

  /**
   * Caches the built player in _exoPlayer until setPlayer or stopPlayback clears it. With lazy
   * preparation, sources resolve only when the player prepares.
   */
  val exoPlayer: ExoPlayer
    get() {
      var p = _exoPlayer
      if (p == null) {
        p = SimpleExoPlayer.Builder(context,
                                    DefaultRenderersFactory(service)
                                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER))

            .setBandwidthMeter(bandwidthMeter)
            .setLoadControl(loadControl)
            .setTrackSelector(DefaultTrackSelector(context))
            .setUseLazyPreparation(true)
            // Queue items that the session adds come through the same kind of source.
            .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory))
            .build()

        log.debug("created exo player")
        // The true flag lets the player handle audio focus itself.
        p.setAudioAttributes(AudioAttributes.Builder()
                                 .setContentType(C.CONTENT_TYPE_MUSIC)
                                 .setUsage(C.USAGE_MEDIA)
                                 .build(), true)
        // Starts paused; onPrepareFromMediaId or onPrepare decides when to play.
        p.playWhenReady = false

        _exoPlayer = p


        // Stays on this player for its whole life, so it is never removed; a new player gets its
        // own copy.
        p.addListener(object : Player.Listener {
          override fun onMetadata(metadata: Metadata) {

            for (i in 0 until metadata.length()) {
              when (val md = metadata[i]) {

                is IcyInfo -> {
                  // Blank titles are skipped so a stream cannot clear the subtitle.
                  if (!md.title.isNullOrBlank()) {
                    log.trace("IcyInfo title:${md.title} url: ${md.url}")

                    mediaSession.apply {
                      // Copies the current session metadata so that only the subtitle and website
                      // keys change.
                      val builder = MediaMetadataCompat.Builder(controller.metadata)

                      builder.putString(
                          MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                          md.title
                      )
                      if (!md.url.isNullOrBlank()) builder.putString(
                          "zalneren.media.metadata.METADATA_KEY_MEDIA_WEBSITE",
                          md.url
                      )
                      setMetadata(builder.build())
                    }
                  }
                }
                else -> log.trace("METADATA: $md")
              }
            }

          }

        })

        p
      }

      return p
    }


  /**
   * Always leaves the foreground and removes the notification. resetPlayer empties the queue, and
   * releasePlayer drops both references so the next player access builds a new instance.
   */
  fun stopPlayback(resetPlayer: Boolean, releasePlayer: Boolean) {
    log.info("stopPlayback(): resetPlayer: $resetPlayer releasePlayer: $releasePlayer")

    service.stopForeground(true)
    foreground = false

    _player?.run {
      stop()
      if (resetPlayer) clearMediaItems()

      if (releasePlayer) {
        _exoPlayer = null
        release()
        _player = null
      }
    }
  }

  /**
   * Empties the queue first, then stops without releasing, so the same player serves the next
   * prepare.
   */
  fun clearPlaylist() {
    log.info("clearPlaylist()")
    _player?.clearMediaItems()
    stopPlayback(false, false)
  }
}
