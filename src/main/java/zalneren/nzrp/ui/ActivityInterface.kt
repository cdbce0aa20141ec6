/*
 * Callbacks a host supplies for browsing, shortcuts, clearing the playlist, toolbar titles and
 * item clicks.
 */
package zalneren.nzrp.ui

import zalneren.media.domain.MediaItem

interface ActivityInterface {

  fun browseTo(mediaID: String)
  fun createShortcut(holder: MediaListAdapter.MediaItemViewHolder)
  fun clearPlaylist()
  fun setToolbarTitle(title: CharSequence?)
  fun onMediaItemClicked(mediaItem: MediaItem)
  }
