// Stand-in for the phone's speaker (robolectric.properties): Robolectric's AudioTrack takes any
// amount of data at once and counts it as played, so every item "ends" as soon as it is decoded.
package zalneren.stubs

import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** An AudioTrack (16-bit PCM) that takes no more than its buffer holds and plays it out at its
 *  sample rate by the looper clock, which moves only as the test advances it. */
@Implements(AudioTrack::class)
class HostAudioTrack : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var written = 0L
  private var played = 0L
  private var startedAt = -1L

  private fun head() = if (startedAt < 0) played
      else minOf(written, played + (SystemClock.uptimeMillis() - startedAt) * track.sampleRate / 1000)

  private fun take(size: Int): Int {
    val frame = 2 * track.channelCount
    val room = (native_get_buffer_size_frames() - written + head()).coerceAtLeast(0) * frame
    return (minOf(size.toLong(), room).toInt() / frame).also { written += it } * frame
  }

  @Implementation override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) = take(size)
  @Implementation override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) = take(size)
  @Implementation override fun getPlaybackHeadPosition() = head().toInt()
  @Implementation override fun play() { super.play(); if (startedAt < 0) startedAt = SystemClock.uptimeMillis() }
  @Implementation fun native_pause() { played = head(); startedAt = -1 }
  @Implementation override fun flush() { super.flush(); written = 0; played = 0; if (startedAt >= 0) startedAt = SystemClock.uptimeMillis() }
}
