/*
 * Exposes the media list and playlist navigation actions, forwarding each mediaID with the same
 * defaults to NavigationDirections.
 */
package zalneren.nzrp

import androidx.navigation.NavDirections

/** deeplink support */
class DeeplinkAppDirections private constructor() {
    companion object {
        fun actionGlobalNavigationMediaList(mediaID: String = "/"): NavDirections =
            NavigationDirections.actionGlobalNavigationMediaList(mediaID)

        fun actionGlobalNavigationPlaylist(mediaID: String = "nzrp://content/playlist"): NavDirections =
            NavigationDirections.actionGlobalNavigationPlaylist(mediaID)
    }
}
