/*
 * Holds the state that an activity's fragments share: one AudioPlayer and the window colors. It
 * lives in a ViewModel scoped to the AppCompatActivity and is built through the companion Factory.
 * That lets it outlive configuration changes, and the player is closed when the ViewModel is
 * cleared.
 */
package zalneren.nzrp.viewmodels

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(ActivityModel::class.java)

/**
 * The cast means calling this on an Activity that is not an AppCompatActivity throws
 * ClassCastException.
 */
fun Activity.model(): ActivityModel {
  return ActivityModel.getViewModel(this as AppCompatActivity)
}

class ActivityModel(
  activity: AppCompatActivity
) : ViewModel() {

  /**
   * Stores the application context rather than the activity itself.
   */
  val context = activity.applicationContext

  data class WindowColors(var topColor: Int, var bottomColor: Int)

  val windowColors = MutableLiveData<WindowColors>()

  init {
    log.warn("ACTIVITYVIEWMODEL CREATED!!!!!!!!!!!!!")
  }

  //keeping audio player here allows us to have one audioplayer for multiple fragments
  val player = AudioPlayer(activity)

  override fun onCleared() {
    log.debug("onCleared()")
    log.warn("ACTIVITYVIEWMODEL CLEARED!!!!!!!!!!!!!")
    player.close()
  }

  fun clearPlaylist() {
    player.clearPlaylist()
  }

  fun setWindowColors(topColour: Int, bottomColour: Int) {
    // postValue lets callers set the colors from any thread, and observers receive the last posted
    // pair on the main thread.
    windowColors.postValue(WindowColors(topColour, bottomColour))
  }

  companion object {
    fun getViewModel(activity: AppCompatActivity): ActivityModel {
      // ViewModelProvider returns the instance already in this activity's store, so the Factory
      // only runs when none exists yet.
      return ViewModelProvider(activity, Factory(activity)).get(ActivityModel::class.java)
    }

    class Factory(val activity: AppCompatActivity) : ViewModelProvider.NewInstanceFactory() {
      override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return ActivityModel(activity) as T
      }
    }
  }
}
