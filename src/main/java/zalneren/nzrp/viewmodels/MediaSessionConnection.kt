/*
 * Binds to the media browser service, builds a MediaControllerCompat for its session once
 * connected, and republishes the session's state as LiveData for the UI: connection flag,
 * metadata, playback state, queue and session events. Connecting starts during construction, and
 * onConnected creates the controller, registers the callback, seeds the LiveData from the
 * controller's current values, sends the stored sleep timeout, then runs the jobs queued by
 * onConnect. A failure, a suspension or a destroyed session drops the controller, posts false,
 * disconnects the browser and discards queued jobs. Commands go through the controller, while
 * custom actions go through the browser.
 */
package zalneren.nzrp.viewmodels

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import zalneren.media.domain.MediaItem
import zalneren.nzrp.BuildConfig
import zalneren.nzrp.R
import zalneren.nzrp.service.AudioService
import zalneren.nzrp.service.extensions.EMPTY_PLAYBACK_STATE
import zalneren.nzrp.service.extensions.asMediaDescription
import zalneren.nzrp.service.extensions.stateName
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for MediaSessionConnection's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(MediaSessionConnection::class.java)

class MediaSessionConnection(
  context: Context,
  serviceComponent: ComponentName = ComponentName(context, AudioService::class.java)
) {

  // Set only in onConnected and reset to null in closeConnection and onConnectFailed; calls made
  // through it while null are skipped without error.
  var mediaController: MediaControllerCompat? = null

  private val mediaControllerCallback = MediaControllerCallback()

  private val _connected = MutableLiveData<Boolean>(false)
  val connected: LiveData<Boolean> = _connected

  private val _sessionEvent = MutableLiveData<Pair<String, Bundle?>>()
  val sessionEvent: LiveData<Pair<String, Bundle?>> = _sessionEvent

  private val mediaBrowserConnectionCallback = MediaBrowserConnectionCallback(context)

  // Jobs waiting for onConnected; they run once in the order queued and are then cleared, or
  // dropped unqueued if the connection fails.
  private val connectJobs = mutableListOf<() -> Unit>()

  // Declared after the callback and the job list because it is passed the callback and connects as
  // soon as it is built.
  val mediaBrowser = MediaBrowserCompat(
      context,
      serviceComponent,
      mediaBrowserConnectionCallback, null
  ).apply {
    connect()
  }

  //Command results are only written to the log
  private val defaultResultReceiver: ResultReceiver = object : ResultReceiver(Handler()) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
      log.error("onReceiveResult() $resultCode data: $resultData")
    }
  }


  private val _metadata = MutableLiveData<MediaMetadataCompat?>(null)
  val metadata: LiveData<MediaMetadataCompat?> = _metadata

  // Starts with EMPTY_PLAYBACK_STATE so observers never receive null before the first real state.
  private val _playBackState: MutableLiveData<PlaybackStateCompat> =
      MutableLiveData(EMPTY_PLAYBACK_STATE)
  val playBackState: LiveData<PlaybackStateCompat> = _playBackState


  private val _playbackQueue: MutableLiveData<List<MediaSessionCompat.QueueItem>> =
      MutableLiveData(
          emptyList()
      )
  val playbackQueue: LiveData<List<MediaSessionCompat.QueueItem>> = _playbackQueue


  fun closeConnection() {
    log.info("closeConnection()")
    if (mediaBrowser.isConnected) {
      mediaBrowser.disconnect()
    }
    mediaController?.unregisterCallback(mediaControllerCallback)
    mediaController = null
  }

  // Runs the job at once when connected, otherwise queues it; for example, two calls before
  // connecting finish queue two jobs that onConnected runs in order.
  fun onConnect(job: () -> Unit) {
    if (mediaBrowser.isConnected) {
      job()
      return
    }
    log.warn("calling connect on mediaBrowser")

    connectJobs += job
    // connect() throws while the first connection (made at construction) is still on its way;
    // onConnected runs the queued job then.
    try {
      mediaBrowser.connect()
    } catch (e: IllegalStateException) {
      log.warn(e.message)
    }
  }


  // With no controller yet the command is dropped, and the default receiver only logs the result.
  private fun sendCommand(
    cmd: String,
    params: Bundle = bundleOf(),
    resultReceiver: ResultReceiver? = defaultResultReceiver
  ) {
    mediaController?.sendCommand(cmd, params, resultReceiver)
  }

  fun notifySetSleepTimeout(sleepTimeout: Int) {
    sendCommand(
        AudioService.COMMAND_SET_SLEEP_TIMEOUT,
        bundleOf(AudioService.EXTRA_SLEEP_TIMEOUT to sleepTimeout)
    )
  }

  // Sent through the browser rather than the controller, so it works without a controller, and by
  // default no callback hears the outcome.
  private fun sendAction(
    action: String,
    extras: Bundle = bundleOf(),
    callback: MediaBrowserCompat.CustomActionCallback? = null
  ) {
    mediaBrowser.sendCustomAction(action, extras, callback)
  }

  fun clearPlaylist() {
    sendAction(AudioService.ACTION_CLEAR_PLAYLIST)
  }

  // Removes locally first so the UI updates at once; every queued item sharing the media id goes,
  // so queue [a, b, c] minus b becomes [a, c] until onQueueChanged posts the service's own queue.
  fun removeQueueItem(item: MediaItem) {
    val description = item.asMediaDescription()

    _playbackQueue.value?.let { queue ->
      _playbackQueue.value = queue.filter {
        it.description.mediaId != description.mediaId
      }
    }

    mediaController?.removeQueueItem(description)
  }


  /**
   * Define a [MediaControllerCompat.Callback] that listens for changes to
   * the [android.support.v4.media.session.MediaSessionCompat], then translates
   * those callbacks into [LiveData] objects that the UI can observe.
   */

  private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
    override fun onSessionEvent(event: String, extras: Bundle?) {
      // postValue is used throughout so callbacks may arrive on any thread.
      _sessionEvent.postValue(event to extras)
    }

    override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
      log.trace("onPlaybackStateChanged() ${state.stateName} -> $state")

      _playBackState.postValue(state)
    }

    override fun onMetadataChanged(metadata: MediaMetadataCompat) {
      log.trace(
          "onMetadataChanged()  id:${metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)} title:${metadata.getString(
              MediaMetadataCompat.METADATA_KEY_TITLE
          )} bundle:${metadata.bundle}"
      )

      // Metadata with no media id is published as null, so observers see no current item rather
      // than an empty entry.
      _metadata.postValue(metadata.takeIf {
        metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null
      })
    }

    override fun onSessionDestroyed() {
      // A destroyed session is handled like a suspended connection, tearing down the controller
      // and browser.
      mediaBrowserConnectionCallback.onConnectionSuspended()
    }

    /**
     * Only logs the new queue title.
     */
    override fun onQueueTitleChanged(title: CharSequence) {
      log.trace("onQueueTitleChanged() :$title")
    }

    /**
     * Publishes the new queue, logging each item in debug builds.
     */
    override fun onQueueChanged(newQueue: List<MediaSessionCompat.QueueItem>) {
      log.trace("onQueueChanged() length: ${newQueue.size}")

      if (BuildConfig.DEBUG) {
        newQueue.forEach {
          log.error("QUEUE ITEM queueID:${it.queueId} mediaID:${it.description.mediaId} description:${it.description} EXTRAS: ${it.description.extras}")
        }
      }
      _playbackQueue.postValue(newQueue)
    }
  }

  /**
   * Define a [MediaBrowserCompat.ConnectionCallback] that creates the media controller
   * once [MediaBrowserConnectionCallback.onConnected] is called.
   */
  private inner class MediaBrowserConnectionCallback(val context: Context) :
      MediaBrowserCompat.ConnectionCallback() {

    /**
     * Invoked after [MediaBrowserCompat.connect] when the request
     * has successfully completed.
     */
    override fun onConnected() {
      log.trace("onConnected()")

      // Get a MediaController for the MediaSession.
      if (mediaController != null) throw RuntimeException("Found existing controller")
      // Requires a connected browser for its session token, and the controller's callback feeds
      // all later LiveData updates.
      mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
        registerCallback(mediaControllerCallback)
      }
      _connected.postValue(true)

      // The callback only reports later changes, so the current queue, state and metadata are
      // copied in here.
      mediaController?.queue?.let { newQueue ->
        log.trace("updating _playbackQueue with list of size ${newQueue.size}")
        _playbackQueue.postValue(newQueue)
      }
      mediaController?.playbackState?.let {
        _playBackState.postValue(it)
      }

      mediaController?.metadata?.let { metadata ->
        log.trace("updating _metadata with $metadata")
        _metadata.postValue(metadata)
      }

      // Reads the saved sleep timer duration, defaulting to 0 when unset, and sends it to the
      // service.
      notifySetSleepTimeout(
          PreferenceManager.getDefaultSharedPreferences(context).let {
            it.getInt(context.getString(R.string.key_sleep_timer_duration), 0)
          }
      )

      // Jobs run only after the controller exists so they can use it; clearing afterward keeps
      // each from running twice.
      connectJobs.forEach { it() }
      connectJobs.clear()
    }

    /**
     * Invoked when the client is disconnected from the media browser.
     */
    override fun onConnectionSuspended() {
      log.error("onConnectionSuspended()")
      onConnectFailed()
    }

    /**
     * Invoked when the connection to the media browser failed.
     */
    override fun onConnectionFailed() {
      log.error("onConnectionFailed()")
      onConnectFailed()
    }

    /**
     * Shared teardown for suspension, failure and a destroyed session.
     */
    fun onConnectFailed() {
      log.error("onConnectFailed()")
      mediaController?.unregisterCallback(mediaControllerCallback)
      mediaController = null
      _connected.postValue(false)

      // Disconnecting resets the browser so a later onConnect can call connect() again.
      mediaBrowser.disconnect()

      // clear any pending jobs
      connectJobs.clear()
    }
  }
}
