/*
 * Runs a two-stage sleep timer on a Handler bound to the looper of the thread that builds it.
 * scheduleSleepTimeout posts the pending message after sleepTimeout seconds. On delivery, the
 * listener gets a warning and the final message is posted pendingDelayMillis later, which calls
 * listener.onSleepTimeout. Each stage fires only while sleepTimeout is above 0.
 */
package zalneren.nzrp.service

import android.content.SharedPreferences
import android.os.Handler
import android.support.v4.media.session.PlaybackStateCompat
import androidx.preference.PreferenceManager
import zalneren.nzrp.R
import zalneren.nzrp.debugToast
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for ServiceTimer's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(ServiceTimer::class.java)

/**
 * Runs the sleep timer: after the sleep timeout the listener is told that the timeout is pending,
 * and after a further [pendingDelayMillis] that it has expired.
 */
class ServiceTimer(val service: AudioService, val listener: ServiceTimerListener, var pendingDelayMillis: Long = 5000) {

    interface ServiceTimerListener {
        fun onSleepTimeout()
        fun onSleepTimeoutPending(delayMillis: Long)
    }

    private val messageHandler = Handler(Handler.Callback { msg ->

        when (msg.what) {
            MSG_SLEEP_TIMEOUT -> onSleepTimeout()
            MSG_SLEEP_TIMEOUT_PENDING -> onSleepTimeoutPending()
        }
        true
    })

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(service)


    private val playbackState: PlaybackStateCompat get() = service.mediaController.playbackState

    // Stored value is in seconds, with 0 (also the default) meaning no timer; apply returns the
    // int unchanged, so the toast is only a side effect.
    private var sleepTimeout: Int = prefs.getInt(service.getString(R.string.key_sleep_timer_duration), 0).apply {
        service.debugToast("ServiceTimer sleepTimeout: $this")
    }


    /**
     * Executed on MSG_SLEEP_TIMEOUT.
     */
    private fun onSleepTimeout() {
        // Rechecked at delivery, so a timeout cleared to 0 after posting gives no callback.
        if (sleepTimeout > 0)
            listener.onSleepTimeout()
    }

    private fun onSleepTimeoutPending() {
        if (sleepTimeout > 0) {
            listener.onSleepTimeoutPending(pendingDelayMillis)
            // Clearing both kinds before posting leaves exactly one final message queued; with the
            // default 5000, onSleepTimeout follows the warning by 5 s.
            messageHandler.removeMessages(MSG_SLEEP_TIMEOUT)
            messageHandler.removeMessages(MSG_SLEEP_TIMEOUT_PENDING)
            messageHandler.sendEmptyMessageDelayed(MSG_SLEEP_TIMEOUT, pendingDelayMillis)
        }
    }

    fun setSleepTimeout(timeoutSecs: Int) {
        log.trace("setSleepTimeout() $timeoutSecs")
        this.sleepTimeout = timeoutSecs

        scheduleSleepTimeout()
    }

    fun scheduleSleepTimeout() {
        // Cancelling first makes each call restart the countdown instead of queueing a second one.
        cancelSleepTimeout()
        if (sleepTimeout > 0) {
            service.debugToast("Sleep timeout started: for ${sleepTimeout * 1000L}")
            // The 1000L multiply is done in Long, so large second counts cannot overflow Int; 1800
            // s gives 1,800,000 ms.
            messageHandler.sendEmptyMessageDelayed(MSG_SLEEP_TIMEOUT_PENDING, sleepTimeout * 1000L)
        }
    }

    fun cancelSleepTimeout() {
        messageHandler.removeMessages(MSG_SLEEP_TIMEOUT)
        messageHandler.removeMessages(MSG_SLEEP_TIMEOUT_PENDING)
    }

    fun scheduleKillService() {}

    fun close() {
        log.info("close()")
        // A null token removes every message and callback this handler holds, not just the two
        // timer messages.
        messageHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val MSG_SLEEP_TIMEOUT = 1
        const val MSG_SLEEP_TIMEOUT_PENDING = 2

    }

}
