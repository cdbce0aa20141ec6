package zalneren.nzrp.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Menu
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import zalneren.nzrp.R
import zalneren.nzrp.showSnackbar
import zalneren.nzrp.content.URI_CONTENT_PLAYLIST
import zalneren.nzrp.help.helpPlaylistIcon
import zalneren.nzrp.service.AudioService
import zalneren.nzrp.service.extensions.isNone

import kotlinx.android.synthetic.main.activity_main.*
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for MainActivity's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(MainActivity::class.java)

class MainActivity : BaseActivity() {
  // Only navigation_home counts as top-level, so it alone shows no Up arrow; the fallback listener
  // just logs and returns false.
  private val appBarConfig: AppBarConfiguration =
    AppBarConfiguration.Builder(setOf(R.id.navigation_home))
        .setDrawerLayout(null)
        .setFallbackOnNavigateUpListener {
          log.error("FALLBACK NAV UP HANDLER")
          false
        }
        .build()

  // Yields null when there is no primary fragment or it has no "mediaID" argument; callers compare
  // the result with URI_CONTENT_PLAYLIST to tell whether the playlist is on screen.
  fun getDirectoryID() = nav_host_fragment
      .childFragmentManager.primaryNavigationFragment?.arguments?.getString("mediaID")


  override fun onCreate(savedInstanceState: Bundle?) {
    log.info("onCreate()")
    // The theme is set before super.onCreate so that the layout inflated below uses it.
    setTheme(R.style.AppTheme_NoActionBar)
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    setSupportActionBar(toolbar)

    setupActionBarWithNavController(
        navController, appBarConfig)

    model.player.error.observe(this, Observer {
      it?.let {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.title_error)
        dialog.setMessage(it.message)
        dialog.show()
      }
    })

    model.player.playlistEmpty.observe(this, Observer { empty ->
      log.trace("PLAYLIST EMPTY: $empty")
      // An emptied playlist that is still on screen is popped off the back stack; the menu is
      // invalidated in every case so the playlist icon's state is refreshed.
      if (empty && getDirectoryID() == URI_CONTENT_PLAYLIST)
        navController.popBackStack()
      invalidateOptionsMenu()
    })



    model.player.mediaConnection.sessionEvent.observe(this, Observer {
      log.trace("sessionEvent() ${it.first}:${it.second}")

      when (it.first) {
        AudioService.EVENT_SLEEP_TIMEOUT_PENDING -> {
          log.warn("AudioService.EVENT_SLEEP_TIMEOUT_PENDING received")
          this.showSnackbar(getString(R.string.msg_sleep_timeout_expected))
        }

        AudioService.EVENT_SLEEP_TIMEOUT -> {
          log.warn("AudioService.EVENT_SLEEP_TIMEOUT received")
          this.showSnackbar(getString(R.string.msg_sleep_timeout))
        }
      }

    })

    model.player.playbackState.observe(this, Observer {

      // Any other state, such as paused, leaves the panel where it is.
      if (it.state == PlaybackStateCompat.STATE_ERROR) {

        log.trace("PLAYBACKERROR: ${it.errorMessage}")

        AlertDialog.Builder(this)
            .setTitle(R.string.title_error)
            .setMessage(it.errorMessage)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()

      } else if (it.isNone) {
        sliding_layout.panelState = PanelState.HIDDEN
      } else if (it.state == PlaybackStateCompat.STATE_PLAYING) {

        // Only a hidden panel is revealed, so a panel the user expanded stays expanded.
        if (sliding_layout.panelState == PanelState.HIDDEN)
          sliding_layout.panelState = PanelState.COLLAPSED
      }

    })

    log.error("PANEL STATE: ${sliding_layout?.panelState}")


    sliding_layout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
      override fun onPanelSlide(panel: View?, slideOffset: Float) {
        model.windowColors.value?.let { colours ->
          if (colours.topColor != -1)
            this@MainActivity.colourWindowBars(
                slideOffset,
                colours.topColor,
                colours.bottomColor)
        }
      }

      override fun onPanelStateChanged(
          panel: View?,
          previousState: PanelState?,
          newState: PanelState?
      ) {
      }
    })

    model.windowColors.observe(this, Observer {
      if (it.topColor != -1) {
        // New colours are applied at the panel's current position, 1 if expanded and 0 otherwise.
        colourWindowBars(
            if (sliding_layout?.panelState == PanelState.EXPANDED) 1f else 0f,
            it.topColor, it.bottomColor)
      }
    })


    // A restored activity skips this, so the same intent is not handled a second time after
    // recreation.
    if (savedInstanceState == null)
      processIntent(intent)

  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    processIntent(intent)
  }

  private fun processIntent(intent: Intent?) {
    val uri = intent?.data

    log.info("processIntent() $uri")

    if (uri == null || (uri.scheme != "nzrp" && uri.host != "www.rnz.co.nz"))
      return

    if (!navController.graph.hasDeepLink(uri)) {
      var mediaID = uri.toString()
      try {
        if (mediaID.endsWith("/"))
          mediaID = mediaID.substring(0, mediaID.length - 1)
        //nzrp://content/playlist/898823e7-0a79-478d-820e-26e7a03f80e7
        if (mediaID.startsWith("nzrp://content")) {
          browseTo(mediaID)
        } else if (mediaID.startsWith("nzrp://media")) {
          log.trace("playing media $mediaID")
          model.player.play(mediaID, true)
        } else {
          log.error("Invalid uri: $mediaID")
        }
      } catch (err: Exception) {
        log.error(err.message, err)
      }
    } else if (intent !== this.intent) {
      // NavHostFragment already navigated to the launch intent's deep link as it set the graph.
      log.trace("using the navController for $uri")
      // Only intents other than the launch intent reach this branch, for example those arriving
      // through onNewIntent.
      navController.navigate(uri)
    }
  }


  override fun onCreateOptionsMenu(menu: Menu): Boolean {

    // An unknown playlist state counts as empty, so the icon starts disabled.
    val playlistEmpty = model.player.playlistEmpty.value ?: true
    val dirID = getDirectoryID()
    val displayingPlaylist = dirID == URI_CONTENT_PLAYLIST

    log.trace("onCreateOptionsMenu() playlistEmpty: $playlistEmpty dirID: $dirID")

    menuInflater.inflate(R.menu.menu_main, menu)

    menu.findItem(R.id.action_playlist)?.apply {
      // On the playlist screen the icon is hidden; elsewhere it stays visible but is disabled
      // while the playlist is empty, and the help hint is shown only when the icon is usable.
      if (displayingPlaylist)
        isVisible = false
      else
        isEnabled = !playlistEmpty

      if (this.isEnabled && this.isVisible)
        this@MainActivity.helpPlaylistIcon()

    }

    // only enable Sleep timer if the feature is enabled
    menu.findItem(R.id.action_sleep_timer)?.also {
      // A duration of zero hides the item, a negative duration shows the off icon, and a positive
      // one shows the active icon.
      it.isVisible = sleepTimerDuration != 0
      it.setIcon(
          if (sleepTimerDuration <= 0) R.drawable.ic_sleep_off else R.drawable.ic_sleep)
    }
    return true
  }

  override fun onBackPressed() {
    // Back first collapses an expanded panel and only leaves the screen when the panel is not
    // expanded.
    if (sliding_layout.panelState == PanelState.EXPANDED) {
      sliding_layout.panelState = PanelState.COLLAPSED
    }else {
      super.onBackPressed()
    }
  }

}
