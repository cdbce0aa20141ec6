/*
 * Shows a full-screen now-playing view: it wires buttons, swipe gestures and a seek bar to the
 * media controller's transport controls, and observes the player's playback state, metadata and
 * position to keep the view current. A skip request sets slideImageLeft or slideImageRight, and
 * the next artwork load reads and clears that flag to slide the blurred background in. imageUri
 * holds the last loaded icon, so metadata with the same icon skips reloading. The seek bar counts
 * whole seconds while the controller and metadata use milliseconds.
 */
package zalneren.nzrp.ui

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import zalneren.nzrp.R
import zalneren.nzrp.service.extensions.stateName
import zalneren.nzrp.viewmodels.AudioPlayer
import zalneren.nzrp.viewmodels.ControlsViewModel
import zalneren.nzrp.viewmodels.model
import zalneren.util.resource.toDisplayText

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.full_controls_fragment.*
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(FullControlsFragment::class.java)

class FullControlsFragment : Fragment() {

    // Filled by computeColours from each loaded artwork bitmap; its top and bottom colours are
    // then applied to the window and the container background.
    private val navBarColours = NavBarColours()

    private val controlsViewModel by viewModels<ControlsViewModel> { ControlsViewModel.Factory(this) }

    private val player: AudioPlayer by lazy { controlsViewModel.player }

    // Re-read on every access and may be null; every use goes through safe calls, so taps and
    // swipes do nothing while there is no controller.
    private val mediaController: MediaControllerCompat?
        get() = player.mediaConnection.mediaController

    // Icon of the artwork last loaded; onMetadataChanged compares against it to skip reloading the
    // same image.
    var imageUri: Uri? = null

    // Set just before a skip request and cleared after the next artwork load. A left slide starts
    // the background one container width to the right, a right slide one width to the left.
    var slideImageRight: Boolean = false
    var slideImageLeft: Boolean = false

    // While true, playback state and metadata updates are ignored; position updates still move the
    // seek bar.
    var frozen: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.full_controls_fragment, container, false)
    }


    // True while the user drags the seek bar, so updatePosition does not pull the thumb away from
    // the finger.
    private var seekBarDragging = false


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        log.trace("onViewCreated() ${activity?.model()}")

        // A new view has no image yet, so the next metadata loads it even when its icon is the same.
        imageUri = null

        favourites.visibility = View.GONE
        www.visibility = View.GONE

        // context!! requires the fragment to be attached when the view is created.
        container.setOnTouchListener(object : OnSwipeTouchListener(context!!) {


            override fun onSwipeRight() {
                // Returns when there is no controller or no playback state yet.
                val actions = mediaController?.playbackState?.actions ?: return

                // Skips only when the session advertises the action, so the slide flag is never
                // set for a skip that cannot happen.
                if (actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L) {
                    slideImageRight = true
                    mediaController?.transportControls?.skipToPrevious()
                }
            }

            override fun onSwipeLeft() {
                val actions = mediaController?.playbackState?.actions ?: return

                if (actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L) {
                    slideImageLeft = true
                    mediaController?.transportControls?.skipToNext()
                }
            }
        })


        // Controls start hidden until a playback state or metadata with a duration arrives.
        buttons.visibility = View.INVISIBLE
        seek_bar_container.visibility = View.INVISIBLE

        btn_next.visibility = View.GONE
        btn_previous.visibility = View.GONE
        btn_stop.visibility = View.GONE

        title.text = ""
        sub_title.text = ""
        sub_title.isSelected = true
        seek_start_text.text = ""
        seek_end_text.text = ""


        // Bound to the view lifecycle, so the observers stop when the view is destroyed and are
        // not added twice when it is recreated.
        player.playbackState.observe(viewLifecycleOwner, Observer { onPlaybackStateChanged(it) })
        player.metadata.observe(viewLifecycleOwner, Observer { onMetadataChanged(it) })
        player.playbackPosition.observe(viewLifecycleOwner, Observer { updatePosition(it) })


        btn_play_pause?.setOnClickListener { player.togglePlayback() }

        btn_stop.setOnClickListener { player.stopPlayback() }

        btn_previous.setOnClickListener {
            slideImageRight = true
            mediaController?.transportControls?.skipToPrevious()
        }

        btn_next.setOnClickListener {
            slideImageLeft = true
            mediaController?.transportControls?.skipToNext()
        }

        seek_bar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Minus one means the thumb has not moved during the current drag.
            var lastProgress: Long = -1

            override fun onProgressChanged(seekBar: SeekBar?, position: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress is in seconds, so dragging to 75 shows "01:15" before any seek is
                    // sent.
                    lastProgress = position.toLong()
                    seek_start_text?.text = DateUtils.formatElapsedTime(position.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBarDragging = true
                // Reset so a touch that never moves the thumb does not seek.
                lastProgress = -1
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBarDragging = false
                if (lastProgress != -1L) {
                    // Seconds back to milliseconds: 75 becomes 75000.
                    mediaController?.transportControls?.seekTo(lastProgress * 1000)
                }
            }
        })


        www?.setOnClickListener {
            log.trace("clicked www")
        }

        chevron_down?.setOnClickListener {
            log.trace("clicked chevron_down")
            activity?.onBackPressed()
        }


    }


    // A null state hides the buttons and returns; STATE_NONE hides them but still updates the skip
    // buttons and the play/pause icon.
    private fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

        log.error("onPlaybackStateChanged() $state")
        if (frozen) return

        when {
            state == null -> {
                buttons?.visibility = View.INVISIBLE
                return
            }

            state.state == PlaybackStateCompat.STATE_NONE -> {
                buttons?.visibility = View.INVISIBLE
            }

            else -> {
                buttons?.visibility = View.VISIBLE
            }
        }

        // State is non-null here, so this is the actions bitmask tested for the previous-skip bit.
        btn_previous.visibility =
                if (state?.actions?.and(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L)
                    View.VISIBLE
                else
                    View.GONE

        btn_next.visibility =
                if (state?.actions?.and(PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L)
                    View.VISIBLE
                else
                    View.GONE

        // Buffering counts as playing, so the pause icon shows while audio is loading.
        btn_play_pause?.setImageResource(
                if (state?.state == PlaybackStateCompat.STATE_PLAYING ||
                        state?.state == PlaybackStateCompat.STATE_BUFFERING
                )
                    R.drawable.ic_pause
                else
                    R.drawable.ic_play
        )
    }

    // Position is in milliseconds; the seek bar moves only when a duration is known and the
    // position is not negative. For example 125400 ms becomes 125 s and shows "02:05".
    private fun updatePosition(position: Long = 0L) {


        // Falls back to -1 when the connection has no metadata.
        val duration = player.mediaConnection.metadata.value?.getLong(
                MediaMetadataCompat.METADATA_KEY_DURATION
        ) ?: -1L

        val state = mediaController?.playbackState
        log.trace("updatePosition() state: ${state?.stateName} duration: $duration position: $position")

        if (seekBarDragging) return


        if (duration != -1L && position > -1) {
            val seconds = (position / 1000)
            seek_bar?.progress = seconds.toInt()
            seek_start_text?.text = DateUtils.formatElapsedTime(seconds)
        }

    }


    private fun onMetadataChanged(metadata: MediaMetadataCompat?) {

        log.warn("onMetadataChanged() id: ${metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)} duration:${metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)}")

        if (frozen) return

        if (metadata == null) {
            title.text = ""
            sub_title.text = ""
            description.visibility = View.GONE
            return
        }

        // getLong gives 0 for a missing duration, which hides the seek bar. A duration of 215000
        // ms sets max to 215 and the end text to "03:35".
        if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) > 0) {

            seek_bar_container.visibility = View.VISIBLE

            seek_end_text.text =
                    DateUtils.formatElapsedTime(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000)
            seek_bar.max = (metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 1000).toInt()


        } else {
            seek_bar_container.visibility = View.INVISIBLE

        }

        title.text = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE).toDisplayText(context!!)
        sub_title.text =
                metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                        .toDisplayText(context!!)

        val description = metadata.description

        // The description row is shown only for non-blank text.
        if (!description.description.isNullOrBlank()) {
            this.description.visibility = View.VISIBLE
            this.description.text = "${description.description}".toDisplayText(context!!)
        } else {
            this.description.visibility = View.GONE
        }

        val iconUri = description.iconUri

        // The same icon returns here, so artwork and colours are not reloaded and any pending
        // slide flag stays set until a load with a different icon finishes.
        if (iconUri == imageUri)
            return
        else
            imageUri = iconUri



        if (iconUri == null) {

            blurred_image.visibility = View.INVISIBLE
            image.visibility = View.INVISIBLE

        } else {

            blurred_image.visibility = View.VISIBLE
            image.visibility = View.VISIBLE


            // The bitmap is loaded first for colours and the blurred background; the same URI is
            // then loaded again into the foreground image with a crossfade and 8-pixel rounded
            // corners.
            Glide.with(this@FullControlsFragment)
                    .asBitmap()
                    .load(iconUri)
                    .into(object : CustomTarget<Bitmap>() {

                        // Nothing is kept from the bitmap outside onResourceReady, so there is
                        // nothing to release here.
                        override fun onLoadCleared(placeholder: Drawable?) {}

                        override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                        ) {
                            // activity!! requires the fragment to still be attached when the load
                            // completes.
                            navBarColours.computeColours(activity!!, resource)

                            activity?.model()?.setWindowColors(navBarColours.topColour, navBarColours.bottomColour)
                            container.setBackgroundColor(navBarColours.bottomColour)
                            // A 700-pixel-wide bitmap gives radius 10, a 140-pixel one gives 2,
                            // and any width of 70 or less falls back to 12.
                            val scale = 70
                            val w = resource.width

                            // blur radius scales with the image width
                            val radius = if (w > scale) w / scale else 12
                            // Sampling 2 halves the bitmap before blurring.
                            Blurry.with(context!!)
                                    .radius(radius)
                                    .sampling(2)
                                    .from(resource)
                                    .into(blurred_image)


                            Glide.with(this@FullControlsFragment)
                                    .load(iconUri)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .transform(RoundedCorners(8))
                                    .into(image)

                            // The background starts one container width off to the side and
                            // animates back to zero; clearing both flags means only this load
                            // slides.
                            if (slideImageLeft || slideImageRight) {
                                blurred_image.translationX =
                                        if (slideImageLeft) container.width.toFloat()
                                        else -container.width.toFloat()
                                blurred_image.animate().translationX(0f).start()
                                slideImageLeft = false
                                slideImageRight = false
                            }
                        }

                    })


        }

    }

}
