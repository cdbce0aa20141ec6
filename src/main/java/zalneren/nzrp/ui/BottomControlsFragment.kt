/*
 * Shows a bottom playback bar whose play, next and previous buttons forward clicks to the view
 * model's player. In onViewCreated it observes the player's playback state and metadata against
 * the view lifecycle. Each playback state update shows or hides the buttons from the state's
 * action bitmask and swaps the play/pause icon. Each metadata update fills or clears the title and
 * subtitle. The handlers call requireView(), so they depend on delivery being tied to the view
 * lifecycle rather than the fragment's.
 */
package zalneren.nzrp.ui

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import zalneren.nzrp.R
import zalneren.nzrp.viewmodels.ControlsViewModel
import zalneren.util.resource.toDisplayText
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for BottomControlsFragment's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(BottomControlsFragment::class.java)

class BottomControlsFragment : Fragment() {
  // Built lazily on first access through ControlsViewModel.Factory(this) and scoped to this
  // fragment by viewModels.
  val model: ControlsViewModel by viewModels {
    ControlsViewModel.Factory(this)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
                           ): View? {
    return inflater.inflate(R.layout.bottomcontrols_fragment, container, false)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    log.debug("onViewCreated()")

    val player = model.player

     // Observing with viewLifecycleOwner stops delivery once the view is destroyed, which keeps
     // requireView() in the handlers from throwing.
     player.playbackState.observe(viewLifecycleOwner, Observer(this::onPlaybackStateChanged))
     player.metadata.observe(viewLifecycleOwner, Observer(this::onMetadataChanged))



    requireView().findViewById<ImageButton>(R.id.action_play).setOnClickListener {
      player.togglePlayback()
    }
    requireView().findViewById<ImageButton>(R.id.action_skip_next)
        .setOnClickListener {
          player.skipToNext()
        }

    requireView().findViewById<ImageButton>(R.id.action_skip_previous)
        .setOnClickListener {
          player.skipToPrevious()
        }


    requireView().findViewById<TextView>(R.id.subtitle).isSelected = true

  }


  fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) {

    requireView().findViewById<ImageButton>(R.id.action_skip_previous).apply {

      // INVISIBLE rather than GONE keeps the button's space, so the other controls do not shift
      // when an action comes and goes.
      this.visibility = if (
          (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L)
        View.VISIBLE
      else
        View.INVISIBLE
    }

    requireView().findViewById<ImageButton>(R.id.action_skip_next).apply {

      this.visibility = if (
          (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L)
        View.VISIBLE
      else
        View.INVISIBLE
    }


    // Buffering counts as playing, so the button shows the pause icon while media loads.
    val isPlaying =
        playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING

    requireView().findViewById<ImageButton>(R.id.action_play).apply {

      // && binds tighter than ||: play is offered for ACTION_PLAY alone, or for ACTION_PLAY_PAUSE
      // only while paused; with only PLAY_PAUSE set and state STOPPED, neither flag holds and the
      // button is hidden.
      val playEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_PLAY) != 0L
          || (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L && playbackState.state == PlaybackStateCompat.STATE_PAUSED

      val pausedEnabled =
          (playbackState.actions and PlaybackStateCompat.ACTION_PAUSE) != 0L || (playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE) != 0L && (playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING)


      val visible = if (playEnabled || pausedEnabled) View.VISIBLE else View.INVISIBLE

      setVisibility(visible)


      // The icon follows isPlaying only, not which of the two flags enabled the button.
      setImageDrawable(
          ResourcesCompat.getDrawable(
              this@BottomControlsFragment.resources,
              if (isPlaying)
                R.drawable.ic_pause else
                R.drawable.ic_play, null
          )
      )
    }
  }

  fun onMetadataChanged(metadata: MediaMetadataCompat?) {
    log.trace("onMetadataChanged() $metadata")
    metadata?.let {

      // A missing title, or a null result from toDisplayText, falls back to an empty string.
      requireView().findViewById<TextView>(R.id.title).text = metadata.getString(
          MediaMetadataCompat.METADATA_KEY_TITLE).toDisplayText(requireContext()) ?: ""

      requireView().findViewById<TextView>(R.id.subtitle).text = metadata.getString(
          MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE).toDisplayText(requireContext()) ?: ""

    }

    // Null metadata clears both fields so text from the previous item does not linger.
    if (metadata == null) {
      requireView().findViewById<TextView>(R.id.title).text = ""
      requireView().findViewById<TextView>(R.id.subtitle).text = ""
    }

  }

}
