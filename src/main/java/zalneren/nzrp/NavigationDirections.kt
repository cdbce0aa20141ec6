/*
 * Builds NavDirections for two global navigation actions. Each private data class pairs an action
 * id with a bundle carrying its mediaID under the key "mediaID". The companion factories are the
 * only way to create these classes from outside.
 */
package zalneren.nzrp

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections

/** safe arg wrapper for nav classes  */
class NavigationDirections private constructor() {
    /**
     * As a data class, two directions with the same mediaID compare equal.
     */
    private data class ActionGlobalNavigationMediaList(val mediaID: String = "/") :
        NavDirections {
        override fun getActionId() = R.id.action_global_navigation_media_list

        override fun getArguments() = bundleOf(
            "mediaID" to this.mediaID
        )
    }

    private data class ActionGlobalNavigationPlaylist(val mediaID: String = "nzrp://content/playlist") :
        NavDirections {
        override fun getActionId() = R.id.action_global_navigation_playlist

        override fun getArguments() = bundleOf(
            "mediaID" to this.mediaID
        )
    }

    companion object {
        fun actionGlobalNavigationMediaList(mediaID: String = "/"): NavDirections =
            ActionGlobalNavigationMediaList(
                mediaID
            )

        fun actionGlobalNavigationPlaylist(mediaID: String = "nzrp://content/playlist"): NavDirections =
            ActionGlobalNavigationPlaylist(
                mediaID
            )
    }
}
