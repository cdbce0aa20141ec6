/*
 * Reads a PlaybackStateCompat through extension properties that classify its state code and action
 * bitmask as booleans, name the state and estimate the live position. EMPTY_PLAYBACK_STATE is a
 * STATE_NONE placeholder, which isNone also accepts along with null.
 */
package zalneren.nzrp.service.extensions

import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat

val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()

/**
 * Paused counts as prepared, while isPlaying treats only buffering and playing as playing.
 */
val PlaybackStateCompat.isPrepared
    get() = when (state) {
        PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED -> true
        else -> false
    }

val PlaybackStateCompat.isPlaying: Boolean
    get() = state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING

/**
 * Infix and binds tighter than != and && tighter than ||, so ACTION_PLAY alone suffices. For
 * example, a state offering only ACTION_PLAY_PAUSE while playing gives isPlayEnabled false and
 * isPauseEnabled true.
 */
val PlaybackStateCompat.isPlayEnabled: Boolean
    get() = actions and PlaybackStateCompat.ACTION_PLAY != 0L ||
        actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L && state == PlaybackStateCompat.STATE_PAUSED

val PlaybackStateCompat.isPauseEnabled: Boolean
    get() = actions and PlaybackStateCompat.ACTION_PAUSE != 0L ||
        actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L &&
        (state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_PLAYING)

val PlaybackStateCompat.isSkipToNextEnabled: Boolean
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L

val PlaybackStateCompat.isSkipToPreviousEnabled: Boolean
    get() = actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS != 0L

/**
 * Any code not listed, including ones added later, maps to UNKNOWN_STATE.
 */
val PlaybackStateCompat.stateName: String
    get() = when (state) {
        PlaybackStateCompat.STATE_NONE -> "STATE_NONE"
        PlaybackStateCompat.STATE_STOPPED -> "STATE_STOPPED"
        PlaybackStateCompat.STATE_PAUSED -> "STATE_PAUSED"
        PlaybackStateCompat.STATE_PLAYING -> "STATE_PLAYING"
        PlaybackStateCompat.STATE_FAST_FORWARDING -> "STATE_FAST_FORWARDING"
        PlaybackStateCompat.STATE_REWINDING -> "STATE_REWINDING"
        PlaybackStateCompat.STATE_BUFFERING -> "STATE_BUFFERING"
        PlaybackStateCompat.STATE_ERROR -> "STATE_ERROR"
        PlaybackStateCompat.STATE_CONNECTING -> "STATE_CONNECTING"
        PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS -> "STATE_SKIPPING_TO_PREVIOUS"
        PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> "STATE_SKIPPING_TO_NEXT"
        PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM -> "STATE_SKIPPING_TO_QUEUE_ITEM"
        else -> "UNKNOWN_STATE"
    }

/**
 * Returns the [position][PlaybackStateCompat.getPosition] in the playback state
 * with the time interval since the last update added while the media is playing;
 * otherwise the unchanged position is returned.
 */
val PlaybackStateCompat.currentPlayBackPosition: Long
    get() {

        // Only STATE_PLAYING extrapolates, so buffering returns the stored position. For example,
        // position 10000, last update 2000 ms ago and speed 1.5 give 10000 + 3000 = 13000.
        return if (state == PlaybackStateCompat.STATE_PLAYING) {
            val timeDelta = SystemClock.elapsedRealtime() - lastPositionUpdateTime
            (position + timeDelta * playbackSpeed).toLong()
        } else position

    }

/**
 * The nullable receiver lets this be called directly on a state that may be null.
 */
val PlaybackStateCompat?.isNone: Boolean get() = this == null || state == PlaybackStateCompat.STATE_NONE
