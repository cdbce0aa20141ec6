/*
 * Gives a fragment's controls a ViewModel holding the activity-wide AudioPlayer from
 * ActivityModel, so controls in any fragment drive the same player.
 */
package zalneren.nzrp.viewmodels

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(ControlsViewModel::class.java)


class ControlsViewModel(context: Context, val player: AudioPlayer) : ViewModel() {

  class Factory(val fragment: Fragment) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      // Both !! throw if the fragment is not attached when the model is created.
      val context = fragment.context!!
      val activity = fragment.activity!!
      val player = activity.model().player

      @Suppress("UNCHECKED_CAST")
      return ControlsViewModel(
        context,
        player
      ) as T
    }
  }
}
