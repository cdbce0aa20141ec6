/*
 * Exposes the two global navigation actions from the browser screen, each passing its media ID, or
 * the default shown, on to NavigationDirections.
 */
package zalneren.nzrp.ui.www

import androidx.navigation.NavDirections
import zalneren.nzrp.NavigationDirections

class BrowserFragmentDirections private constructor() {
  companion object {
    fun actionGlobalNavigationMediaList(mediaID: String = "/"): NavDirections =
      NavigationDirections.actionGlobalNavigationMediaList(mediaID)

    fun actionGlobalNavigationPlaylist(
      mediaID: String = "nzrp://content/playlist"
    ): NavDirections = NavigationDirections.actionGlobalNavigationPlaylist(mediaID)
  }
}
