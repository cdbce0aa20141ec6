package zalneren.nzrp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.RemoteException
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

/**
 * Helper class to listen for when the outputs are about to become 'noisy' due to a change
 * in audio outputs - i.e. when earphones are disconnected and audio is now coming from
 * device speakers. Typically, the application should pause playback when this happens.
 */
internal class BecomingNoisyReceiver
/**
 * Constructs an instance to listen for 'noisy' audio events that will be routed to the
 * session's media button session callback.
 *
 * @param context The client context, for registering the receiver.
 * @param sessionToken The token for the session that will receive noisy audio events.
 */
@Throws(RemoteException::class)
constructor(private val context: Context, sessionToken: MediaSessionCompat.Token) : BroadcastReceiver() {

    // Tracks registration so repeated register() or unregister() calls are no-ops; unregistering a
    // receiver that is not registered throws IllegalArgumentException.
    private var registered = false
    private val noisyIntentFilter: IntentFilter
    private val controller: MediaControllerCompat

    init {
        this.noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // Pausing through a controller sends the pause through the session's callbacks like any
        // other transport command. Building it can throw RemoteException.
        this.controller = MediaControllerCompat(this.context, sessionToken)
    }

    /** Enables the receiver to start listening for 'noisy' audio events.  */
    fun register() {
        if (!registered) {
            context.registerReceiver(this, noisyIntentFilter)
            registered = true
        }
    }

    /** Disables the receiver from listening for 'noisy' audio events.  */
    fun unregister() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Checked again because onReceive runs for any intent delivered to this receiver.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            controller.transportControls.pause()
        }
    }
}
