package zalneren.nzrp.viewmodels

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import zalneren.media.content.MediaItemBuilder
import zalneren.media.domain.MediaItem
import zalneren.nzrp.content.rootContent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(MediaItemViewModel::class.java)


class MediaItemViewModel(
  context: AppCompatActivity,
  val mediaID: String,
  val player: AudioPlayer
) : ViewModel() {

  internal var mediaItemBuilder: MediaItemBuilder? = null

  private var refreshJob: Job? = null

  /**
   * The activity of the view that shows this model: each new view hands in its own (a rotation
   * makes a new activity), and a destroyed view sets null. The builder and the load made with an
   * earlier activity hold it, so they go with it.
   */
  internal var context: AppCompatActivity? = context
    set(value) {
      if (value !== field) {
        refreshJob?.cancel()
        mediaItemBuilder = null
      }
      field = value
    }

  internal val _mediaItem = object : MutableLiveData<MediaItem>() {
    override fun onActive() {
      super.onActive()
      // Runs every time observer count goes from zero to one, so re-observing reloads.
      this@MediaItemViewModel.context?.let { refresh(it) }
    }
  }

  val mediaItem: LiveData<MediaItem> = _mediaItem

  private val _error = MutableLiveData<Exception>()
  val error: LiveData<Exception> = _error

  fun refresh(context: AppCompatActivity) {
    log.debug("refresh(): mediaID: $mediaID")

    //cancel a currently running refresh
    refreshJob?.cancel("Refreshing again")
    // Cancel first so only the newest load posts values.
    refreshJob = null

    val exceptionHandler = CoroutineExceptionHandler { _, exception ->
      log.error("refresh error: ${exception.message}", exception)
    }

    // Passing this Job makes it the coroutine's parent instead of viewModelScope's job, so
    // clearing the scope alone won't stop it.
    val job = Job()
    refreshJob = job

    //launch coroutine in our scope
    viewModelScope.launch(job + Dispatchers.Main + exceptionHandler) {

      // Lookup happens once for each activity; later refreshes reuse the builder.
      if (mediaItemBuilder == null) {
        mediaItemBuilder = rootContent(context).find(mediaID)
            ?: throw IllegalArgumentException("Invalid mediaID: $mediaID !")
      }

      mediaItemBuilder?.load(mediaID)?.collect {
        _mediaItem.postValue(it)
      }

    }.invokeOnCompletion { err ->
      when (err) {
        null -> log.trace("coroutine completed without an error")
        is CancellationException -> log.trace("coroutine was cancelled")
        is Exception -> {
          log.trace("posting error..")
          _error.postValue(err)
        }
        else -> log.error(err.message, err)
      }
    }
  }

  override fun onCleared() {
    log.debug("onCleared()")

    // Needed because the refresh job is not a child of viewModelScope.
    refreshJob?.cancel()
    refreshJob = null

  }

  class Factory(val fragment: Fragment, val mediaID: String) :
      ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return MediaItemViewModel(
          fragment.activity!! as AppCompatActivity,
          mediaID,
          fragment.activity!!.model().player
      ) as T
    }
  }
}
