/*
 * Exposes the two global navigation actions from the timers screen, each passing its media ID, or
 * the default shown, on to NavigationDirections.
 */
package zalneren.nzrp.ui.timers

import androidx.navigation.NavDirections
import zalneren.nzrp.NavigationDirections

class TimersFragmentDirections private constructor() {
  companion object {
    fun actionGlobalNavigationMediaList(mediaID: String = "/"): NavDirections =
      NavigationDirections.actionGlobalNavigationMediaList(mediaID)

    fun actionGlobalNavigationPlaylist(
      mediaID: String = "nzrp://content/playlist"
    ): NavDirections = NavigationDirections.actionGlobalNavigationPlaylist(mediaID)
  }
}
