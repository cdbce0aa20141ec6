/*
 * Wraps a MediaSessionConnection to play media items and exposes playback state, metadata, the
 * visible playlist, a polled position and errors as LiveData. play() resolves a media ID through
 * rootContent on a coroutine and records the item in history. Once the connection is up, it jumps
 * to the item in the queue, appends it, or starts it directly. A queued item named in playNowID
 * starts when the queue observer sees it arrive. Callers must call close() to drop the observers,
 * cancel a pending play job and close the connection.
 */
package zalneren.nzrp.viewmodels

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import zalneren.media.content.LOAD_PLAYABLE
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.content.addToHistory
import zalneren.nzrp.content.rootContent
import zalneren.nzrp.service.AudioService
import zalneren.nzrp.service.extensions.asMediaDescription
import zalneren.nzrp.service.extensions.asMediaItem
import zalneren.nzrp.utils.MediaItemUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import zalneren.nzrp.service.extensions.stateName
import java.util.concurrent.CancellationException

private val log = LoggerFactory.getLogger(AudioPlayer::class.java)

class AudioPlayer(context: AppCompatActivity) {
  // Keeps only the application context, not the activity passed in.
  val context: Context = context.applicationContext

  val mediaConnection: MediaSessionConnection

  // Null until the connection supplies a controller; the control helpers below use safe calls, so
  // they do nothing while it is null.
  val mediaController: MediaControllerCompat? get() = mediaConnection.mediaController

  val playbackState: LiveData<PlaybackStateCompat>
  val metadata: LiveData<MediaMetadataCompat?>
  val playlist: LiveData<List<MediaItem>>


  /**
   * position of the current item, refreshed every second while playing
   */
  val playbackPosition: LiveData<Long>

  private val _error = MutableLiveData<Exception>()
  val error: LiveData<Exception> = _error

  val transportControls: MediaControllerCompat.TransportControls? get() = mediaController?.transportControls

  val rootContent: MediaItemBuilder by lazy {
    rootContent(context)
  }

  val playlistEmpty: LiveData<Boolean>

  private var playJob: Job? = null

  // Cancels the previous play job first, so only the latest request keeps running. The coroutine
  // runs on the main dispatcher in GlobalScope rather than a lifecycle scope, so playJob is what
  // lets close() stop it.
  private fun runPlayJob(job: suspend () -> Unit) {
    playJob?.cancel("Playing something else")
    playJob = Job()

    val exceptionHandler =
        CoroutineExceptionHandler { _, e ->
          log.error("play error: ${e.message}", e)
        }

    GlobalScope.launch(Dispatchers.Main + exceptionHandler + Job().also { playJob = it }) {
      job()
    }.invokeOnCompletion {
      // The completion cause picks the outcome. Null means success. A CancellationException means
      // a newer play or close() stopped the job. Any other Exception goes to observers of error. A
      // Throwable that is not an Exception is only logged.
      when {
        it == null -> {
          log.trace("coroutine completed without an error")
        }
        it is CancellationException -> {
          log.trace("coroutine was cancelled")
        }
        it is Exception -> {
          log.trace("posting error..")
          _error.postValue(it)
        }
        else -> {
          log.error(it.message, it)
        }
      }
    }
  }


  /**
   * attempts to load a mediaSource from the mediaID
   *
   * @mediaID the media ID
   * @playNow if true will force item to play rather than queue
   */
  fun play(mediaID: String, playNow: Boolean = false) {
    log.trace("play() playNow: $playNow $mediaID")
    runPlayJob {
      // An unknown ID throws IllegalArgumentException, which reaches error through the completion
      // handler; first() takes only the first item the load emits.
      val item = (rootContent.find(mediaID) ?: throw IllegalArgumentException(
          "Invalid mediaID: $mediaID !")).load(mediaID, LOAD_PLAYABLE).first()

      // Every item played is listed under History.
      context.addToHistory(item)

      with(MediaItemUtils(context)) {
        // Only a non-null result from postProcess replaces the item's uri; null keeps the
        // original.
        postProcess(item)?.also { item.uri = it }
      }

      // playItem dereferences mediaController with !!, and this onConnect callback is the only
      // place it is called from.
      mediaConnection.onConnect {
        playItem(item, playNow)
      }
    }
  }


  // Picks one of three cases. An item already queued is skipped to and played. With a non-empty
  // queue the item is appended, and playNowID is set when playNow is true or nothing is playing or
  // buffering. An empty queue starts it through playFromMediaId. Example: with queue [A, B] and A
  // playing, play(C) appends C and leaves playNowID unchanged. If A is paused instead, playNowID
  // becomes C and queueObserver skips to C once it appears.
  private fun playItem(mediaItem: MediaItem, playNow: Boolean) {
    log.trace("playItem() $mediaItem now:$playNow")

    val controller = mediaController!!

    // Matches by media ID and returns on the first hit, so an item already in the queue is never
    // added twice.
    controller.queue?.find { it.description.mediaId == mediaItem.mediaID }?.let {
      log.warn("already in queue")
      controller.transportControls.skipToQueueItem(it.queueId)
      controller.transportControls.play()
      return
    }

    if (!controller.queue.isNullOrEmpty()) {
      log.warn("queue not empty .. adding to queue..")
      if (playNow) {
        playNowID = mediaItem.mediaID
      } else {
        val state = controller.playbackState.state
        if (state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_BUFFERING) {
          playNowID = mediaItem.mediaID
        }
      }
      controller.addQueueItem(mediaItem.asMediaDescription())
      return
    }

    log.warn("calling playFRomMediaId")
    // The loaded MediaItem travels in the extras under AudioService.EXTRAS_MEDIA_ITEM alongside
    // its ID.
    controller.transportControls.playFromMediaId(mediaItem.mediaID,
        bundleOf(AudioService.EXTRAS_MEDIA_ITEM to mediaItem))
  }


  private fun _play(mediaItem: MediaItem, playNow: Boolean) {
    log.warn("_play() $mediaItem playNow: $playNow")

    mediaConnection.mediaController!!.apply {

      queue?.run {
        find { it.description.mediaId == mediaItem.mediaID }?.let {
          log.trace("already in queue")
          transportControls?.skipToQueueItem(it.queueId)
          return
        }
      }


      if (queue.isNullOrEmpty()) {
        log.trace("queue is null or empty .. playing ${mediaItem.mediaID}")

        transportControls?.apply {
          prepareFromMediaId(mediaItem.mediaID, bundleOf(AudioService.EXTRAS_MEDIA_ITEM to mediaItem))
          play()
        } ?: run {
          log.warn("items in queue..setting playNowID to ${mediaItem.mediaID} ")
          addQueueItem(mediaItem.asMediaDescription())
          playNowID = mediaItem.mediaID
        }
      } else {
        log.trace("current playBackState: ${playbackState?.stateName}")

        playbackState?.run {
          // check first if we're currently playing.. if so, we probably don't need to set playNowID
          if (state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_BUFFERING) {
            log.trace("not currently playing so will set playNowID to ${mediaItem.mediaID}")
            playNowID = mediaItem.mediaID
          }
        }

        if (playNow) {
          log.warn("setting playNowID as playNow is true")
          playNowID = mediaItem.mediaID
        }

        log.trace("adding to queue..")
        val description = mediaItem.asMediaDescription()
        addQueueItem(description)
      }
    }
  }

  /**
   * media ID of a queued item that should start playing once it shows up in the queue
   */
  var playNowID: String? = null

  // Runs on every queue change. When the pending playNowID shows up, it clears the ID before
  // skipping, so a later queue update does not restart that item.
  private val queueObserver = Observer<List<MediaSessionCompat.QueueItem>> { queue ->
    log.trace("playlistChanged() ${queue.size}")
    playNowID?.let { mediaId ->
      queue.find { it.description.mediaId == mediaId }?.let { queueItem ->
        playNowID = null
        transportControls?.skipToQueueItem(queueItem.queueId)
        transportControls?.play()
      }
    }
  }


  init {
    mediaConnection = MediaSessionConnection(context.applicationContext)
    log.warn("CREATED MEDIASESSION CONNECTION")

    playbackState = mediaConnection.playBackState
    metadata = mediaConnection.metadata
    // Each queue entry is mapped back to a MediaItem and hidden ones are dropped, so playlist and
    // playlistEmpty can differ from the session queue; playlistEmpty only emits when emptiness
    // changes.
    playlist = mediaConnection.playbackQueue.map { list ->
      list.map { it.description.asMediaItem() }.filter { !it.hidden }
    }

    playlistEmpty = playlist.map { it.isEmpty() }.distinctUntilChanged()

    // observeForever has no lifecycle owner, so the observer stays registered until close()
    // removes it.
    mediaConnection.playbackQueue.observeForever(queueObserver)
  }


  /**
   * used to keep track of the playbackPosition of the currently playing item
   */
  private val handler = Handler(Looper.getMainLooper())

  // While observed, it follows playBackState and emits the controller's reported position, or -1
  // with no state. In STATE_PLAYING it reschedules itself after 1000 ms. Because playbackPosition
  // applies distinctUntilChanged, a tick only reaches observers when the reported position differs
  // from the last one.
  private val _playbackPosition = object : MediatorLiveData<Long>() {

    fun playbackPositionUpdate() {
      val state = mediaController?.playbackState
      log.trace("playbackPositionUpdate() state:${state?.stateName} position: ${state?.position}")

      // Clears pending ticks so state changes and timer ticks do not stack into several parallel
      // loops.
      handler.removeCallbacksAndMessages(null)

      if (state == null) {
        value = -1
      } else {
        value = state.position
        if (state.state == PlaybackStateCompat.STATE_PLAYING) {
          handler.postDelayed({
            playbackPositionUpdate()
          }, 1000)
        }

      }
    }


    override fun onActive() {
      super.onActive()
      // The source is added in onActive and removed in onInactive, so the subscription and the
      // one-second loop only run while something observes playbackPosition.
      addSource(mediaConnection.playBackState) {
        playbackPositionUpdate()
      }

    }

    override fun onInactive() {
      super.onInactive()
      handler.removeCallbacksAndMessages(null)
      removeSource(mediaConnection.playBackState)
    }
  }

  // Must come after _playbackPosition's declaration: initializers and init blocks run top to
  // bottom, and that field would not be set yet in the earlier init block.
  init {
    playbackPosition = _playbackPosition.distinctUntilChanged()
  }


  /**
   * Must be called to free up resources
   */
  fun close() {
    // Undoes what construction and play() set up: pending position ticks, the forever queue
    // observer, any running play job, then the connection itself.
    handler.removeCallbacksAndMessages(null)
    mediaConnection.playbackQueue.removeObserver(queueObserver)

    playJob?.let {
      it.cancel("AudioPlayer closed")
      playJob = null
    }


    mediaConnection.closeConnection()
  }

  // Pauses when playing or buffering and plays otherwise, also when no playback state exists;
  // without a controller nothing happens and the result is null.
  fun togglePlayback() =
      mediaController?.playbackState?.let { playbackState ->
        if (playbackState.state == PlaybackStateCompat.STATE_PLAYING || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)
          transportControls?.pause()
        else
          transportControls?.play()
      } ?: transportControls?.play()

  fun skipToPrevious() =
      transportControls?.skipToPrevious()


  fun skipToNext() =
      transportControls?.skipToNext()


  fun stopPlayback() =
      transportControls?.stop()

  fun clearPlaylist() {
    mediaConnection.clearPlaylist()
  }

  fun removeFromPlaylist(item: MediaItem) {
    log.warn("removeFromPlaylist(): $item")

    // Removal is delegated to the connection by item, not by queue ID.
    mediaConnection.removeQueueItem(item)
  }
}
