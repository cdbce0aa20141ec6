/*
 * Defines two help prompts as extension functions. One points at the first row of the media list
 * fragment's recycler view after 3000 ms. The other points at the main activity's playlist action.
 * Both are keyed by a HelpID, so each shows only until it has been dismissed once.
 */
package zalneren.nzrp.help

import androidx.recyclerview.widget.RecyclerView
import zalneren.nzrp.R
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.ui.MediaListFragment
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(TouchPrompt::class.java)

fun MediaListFragment.helpSwipeToRemove() {
    showPrompt(HelpID.LIST_ITEM_SWIPE_TO_REMOVE) {
        showOnceID = HelpID.LIST_ITEM_SWIPE_TO_REMOVE
        primaryText = R.string.help_list_item_swipe_to_remove
        initialDelay = 3000
        // This runs inside the prompt's coroutine after the delay. If the fragment has no view,
        // view!! throws, and show catches that and cancels the prompt.
        initializer = {
            val view = this@helpSwipeToRemove.view!!.findViewById<RecyclerView>(R.id.recycler_view)
            log.warn("SETTING TARGET itemCount = ${view.adapter?.itemCount}")
            target = view.getChildAt(0)
        }
    }
}

fun MainActivity.helpPlaylistIcon() {
    showPrompt(HelpID.PLAYLIST_ICON) {
        primaryText = R.string.help_playlist_icon
        targetID = R.id.action_playlist

    }
}
