/*
 * Exposes two global navigation actions that delegate to NavigationDirections, defaulting to "/"
 * for the media list and the playlist URI for the playlist.
 */
package zalneren.nzrp.ui

import androidx.navigation.NavDirections
import zalneren.nzrp.NavigationDirections

/**
 * The private constructor means it is used only through its companion.
 */
class MediaListFragmentDirections private constructor() {
  companion object {
    fun actionGlobalNavigationMediaList(mediaID: String = "/"): NavDirections =
        NavigationDirections.actionGlobalNavigationMediaList(mediaID)

    fun actionGlobalNavigationPlaylist(mediaID: String =
        "nzrp://content/playlist"): NavDirections =
        NavigationDirections.actionGlobalNavigationPlaylist(mediaID)
  }
}
