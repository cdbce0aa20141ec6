/*
 * Routes a deep-link intent by the prefix of its URI. Content and http links are forwarded
 * unchanged to MainActivity, and this activity then finishes. Media links are played in place:
 * play() shows a small layout, restarts the player on the URI, and observes playback state,
 * metadata and errors. The activity closes once the player reports playing and the current item's
 * media ID equals the URI, whichever observer sees both hold.
 */
package zalneren.nzrp.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.observe
import zalneren.nzrp.R
import zalneren.nzrp.service.extensions.asMediaItem
import zalneren.nzrp.viewmodels.AudioPlayer
import zalneren.nzrp.viewmodels.model
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for ShortcutActivity's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(ShortcutActivity::class.java)

class ShortcutActivity : AppCompatActivity() {

    // Assigned only in play(), so reading it before a media link has been handled throws
    // UninitializedPropertyAccessException.
    lateinit var player: AudioPlayer


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data?.toString()
        when {
            uri == null -> return
            uri.startsWith("nzrp://content") -> {
                log.trace("loading content..")
                // The original URI is passed on as intent data, so MainActivity does the loading
                // itself.
                startActivity(Intent(applicationContext, MainActivity::class.java).apply {
                    data = intent.data
                })
                finish()
            }
            uri.startsWith("http") -> {
                log.trace("loading content..")
                startActivity(Intent(applicationContext, MainActivity::class.java).apply {
                    data = intent.data
                })
                finish()
            }

            uri.startsWith("nzrp://media") -> {
                play()
            }

        }


    }

    fun play() {


        val uri = intent.data!!.toString()

        log.debug("play() $uri")


        // Finishes the activity after a short delay
        fun closeActivity() {
            log.warn("CLOSE ACTIVITY")
            // Runs in lifecycleScope, so the delayed finish is dropped if the activity is
            // destroyed first; both observers can call this, which may queue more than one finish.
            lifecycleScope.launch {
                delay(800)
                log.warn("CALLING FINISH")
                finish()
            }
        }

        setContentView(R.layout.activity_shortcut)

        player = model().player

        findViewById<Button>(R.id.btn_cancel).apply {
            setOnClickListener {
                finish()
            }
        }

            player.stopPlayback()

            player.play(intent.data!!.toString(), true)

        player.playbackState.observe(this) {
            if (it.state == PlaybackStateCompat.STATE_PLAYING) {
                log.error("PLAYING ${player.metadata.value?.asMediaItem()}")
                findViewById<TextView>(R.id.message).text = getString(R.string.msg_playing)
                // A playing state alone could belong to another item, so the media ID must also
                // match the URI.
                if (player.mediaConnection.metadata.value?.asMediaItem()?.mediaID == uri) {
                    closeActivity()
                }
            } else if (it.state == PlaybackStateCompat.STATE_BUFFERING) {
                findViewById<TextView>(R.id.message).text = getString(R.string.msg_buffering)
            }
        }

        // Covers the other order, where matching metadata arrives after playback already reports
        // playing.
        player.mediaConnection.metadata.observe(this) {
            val meta = it?.asMediaItem()
            if (meta != null) {
                log.error("METADATA: $meta")
                if (meta.mediaID == uri) {
                    if (player.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING) {
                        closeActivity()
                    }
                }
            }
        }

        // Null errors are ignored and the last message stays shown; the activity stays open until
        // the user cancels.
        player.error.observe(this){
            if (it != null) {
                findViewById<TextView>(R.id.message).text = it.message
            }

        }
    }


}
