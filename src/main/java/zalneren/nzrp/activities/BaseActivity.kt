/*
 * Base activity that sends media item clicks to deep-link navigation, browsing or playback, pins
 * home-screen shortcuts, handles the toolbar menu and keeps the player's sleep timeout in step
 * with a stored preference. The theme colours read in onCreate are later blended into the system
 * bars. The activity listens for preference changes only between onResume and onPause. While it
 * listens, a change to the sleep timer key pushes the value to the player connection, shows a
 * snackbar and refreshes the menu.
 */
package zalneren.nzrp.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import zalneren.busapp.utils.HasPrefs
import zalneren.busapp.utils.IntPref
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.nzrp.debugToast
import zalneren.nzrp.showSnackbar
import zalneren.nzrp.ui.ActivityInterface
import zalneren.nzrp.ui.MediaListAdapter
import zalneren.nzrp.ui.MediaListFragmentDirections
import zalneren.nzrp.utils.formatDuration
import zalneren.nzrp.viewmodels.ActivityModel
import zalneren.util.permissions.processPermissionResult
import zalneren.util.resource.getThemeColour
import zalneren.util.resource.resolveDrawableURI
import zalneren.util.resource.resolveStringURI
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger for BaseActivity's code, named after it.
 */
private val log: Logger = LoggerFactory.getLogger(BaseActivity::class.java)

abstract class BaseActivity : AppCompatActivity(), HasPrefs, ActivityInterface,
  SharedPreferences.OnSharedPreferenceChangeListener {


  // Looked up again on each access rather than cached.
  override val prefs: SharedPreferences
    get() = PreferenceManager.getDefaultSharedPreferences(this)

  override val prefsContext: Context = this

  // Looked up on each access, so it relies on the layout already holding the view with the
  // nav_host_fragment id.
  protected val navController: NavController
    get() = this.findNavController(R.id.nav_host_fragment)

  // Stays 0 until onCreate reads the theme; colourWindowBars blends from this and
  // colorPrimaryDark.
  protected var colorPrimary: Int = 0

  protected var colorPrimaryDark: Int = 0

  override fun setToolbarTitle(title: CharSequence?) {
    supportActionBar?.title = title
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    colorPrimary = getThemeColour(this, R.attr.colorPrimary)
    colorPrimaryDark = getThemeColour(this, R.attr.colorPrimaryDark)
  }

  override fun browseTo(mediaID: String) {
    log.trace("browseTo() $mediaID")
    navController.navigate(MediaListFragmentDirections.actionGlobalNavigationMediaList(mediaID))
  }

  // Order matters: the sleep timeout is resent first, then a click handler may stop handling, then
  // a deep link, browsing and playing are tried in turn.
  override fun onMediaItemClicked(mediaItem: MediaItem) {
    log.trace("onMediaItemClicked() $mediaItem")

    model.player.mediaConnection.notifySetSleepTimeout(sleepTimerDuration)

    mediaItem.clickHandler?.let {
      // Only a false result stops handling; any other result lets the click fall through to
      // navigation.
      if (it.invoke() == false) {
        log.warn("click handler returned false")
        return
      }
    }

    // Any exception from parsing the ID or checking the graph is swallowed, so IDs that are not
    // URIs still reach browse or play.
    try {
      val uri = Uri.parse(mediaItem.mediaID)

      if (navController.graph.hasDeepLink(uri)) {
        navController.navigate(uri)
        return
      }
    } catch (e: Exception) {
      // not a navigable deep link; fall back to browse/play below
    }

    // Browsable is checked first, so an item that is both browsable and playable is browsed, not
    // played.
    if (mediaItem.browsable) {
      browseTo(mediaItem.mediaID)
      return
    }

    if (mediaItem.playable) {
      model.player.play(mediaItem.mediaID)
      return
    }

    log.warn("MediaItem is neither playable or browsable")
  }


  override fun clearPlaylist() {
    model.clearPlaylist()
  }

  override fun createShortcut(holder: MediaListAdapter.MediaItemViewHolder) {

    val mediaItem = holder.mediaItem

    log.info("createShortcut() $mediaItem")

    // The shortcut reopens ShortcutActivity with the media ID as its data URI; the ID also serves
    // as the shortcut's ID.
    val shortcutIntent = Intent(Intent.ACTION_VIEW)
      .setComponent(
        ComponentName(
          applicationContext,
          ShortcutActivity::class.java
        )
      )
      .setData(Uri.parse(mediaItem.mediaID))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)


    debugToast("Created intent for ${ShortcutActivity::class}")

    var icon: IconCompat? = null

    val iconRes = mediaItem.image.resolveDrawableURI(this)

    // A result of 0 is treated as no drawable resource, which sends creation down the bitmap path
    // below.
    if (iconRes != 0) {
      icon = IconCompat.createWithResource(this, iconRes)
    }

    // The lambda reads icon when it runs, so the bitmap callback must set icon before calling it.
    val createShortcut = {
      val si = ShortcutInfoCompat.Builder(
        this,
        mediaItem.mediaID
      ).apply {
        setShortLabel(mediaItem.title.resolveStringURI(this@BaseActivity).toString())
        icon?.let { setIcon(it) }
        setIntent(shortcutIntent)
      }.build()

      if (ShortcutManagerCompat.requestPinShortcut(this, si, null)) {
        showSnackbar(
          getString(R.string.msg_shortcut_created, mediaItem.title.resolveStringURI(this))
        )
      }
    }

    if (icon == null) {

      // Loads the row's image at 128x128. Only onResourceReady creates the shortcut, so if no
      // bitmap arrives, no shortcut is made.
      holder.loadBitmap()
        .into(object : CustomTarget<Bitmap>(128, 128) {
          override fun onLoadCleared(placeholder: Drawable?) {}

          override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            icon = IconCompat.createWithBitmap(resource)
            createShortcut()
          }
        })

    } else
      createShortcut()

  }

  // Navigation inside the graph is tried before the default up behaviour.
  override fun onSupportNavigateUp(): Boolean =
    navController.navigateUp() || super.onSupportNavigateUp()


  override fun onResume() {
    super.onResume()
    // Registration is paired with the unregister in onPause, so preference changes made while the
    // activity is paused are not reported to it.
    PreferenceManager.getDefaultSharedPreferences(this)
      .registerOnSharedPreferenceChangeListener(this)
  }

  override fun onPause() {
    super.onPause()
    PreferenceManager.getDefaultSharedPreferences(this)
      .unregisterOnSharedPreferenceChangeListener(this)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    log.warn("onOptionsItemSelected() ${item.title}")

    when (item.itemId) {

      R.id.action_sleep_timer -> {
        // Flipping the sign toggles the timer but keeps its length: 1800 becomes -1800 (off) and
        // back to 1800. A value of 0 stays 0. Writing the preference triggers
        // onSharedPreferenceChanged.
        sleepTimerDuration = -sleepTimerDuration
      }

      R.id.action_playlist -> {
        navController.navigate(MediaListFragmentDirections.actionGlobalNavigationPlaylist())
      }

      R.id.action_clear_playlist -> {
        AlertDialog.Builder(this)
          .setTitle(R.string.title_clear_playlist)
          .setMessage(R.string.msg_confirm_clear_playlist)
          .setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
          }.setPositiveButton(android.R.string.ok) { _, _ ->
            model.clearPlaylist()
          }.show()
      }

      else -> return super.onOptionsItemSelected(item)

    }
    // Every matched item reports itself handled; unmatched ones go to the superclass.
    return true
  }

  override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
    if (key == getString(R.string.key_sleep_timer_duration)) {
      log.trace("sending COMMAND_SET_SLEEP_TIMEOUT")
      model.player.mediaConnection.notifySetSleepTimeout(sleepTimerDuration)

      // Any value of zero or less counts as disabled.
      val msg = if (sleepTimerDuration > 0)
        getString(R.string.msg_sleep_timeout_changed, formatDuration(sleepTimerDuration))
      else
        getString(R.string.msg_sleep_timeout_disabled)

      showSnackbar(msg)

      // Rebuilds the options menu so it can reflect the new timer state.
      invalidateOptionsMenu()
    }
  }

  // Stored under the sleep timer key with a default of 0, which counts as off.
  var sleepTimerDuration: Int by IntPref(R.string.key_sleep_timer_duration, 0)


  // An opacity of 0 keeps the theme colours, and 1 uses topColor and bottomColor fully.
  protected fun colourWindowBars(opacity: Float, topColor: Int, bottomColor: Int) {

    @ColorInt
    fun mixColours(c1: Int, c2: Int, amount: Float): Int {

      fun shadeMap(v1: Int, v2: Int, amount: Float): Int {
        // Linear blend per channel: v1=200, v2=100, amount=0.25 gives 0.75*200+0.25*100 = 175.
        return ((1 - amount) * v1 + amount * v2).toInt()
      }

      val R = shadeMap(Color.red(c1), Color.red(c2), amount)
      val G = shadeMap(Color.green(c1), Color.green(c2), amount)
      val B = shadeMap(Color.blue(c1), Color.blue(c2), amount)
      // Alpha is dropped, so the mixed colour is always opaque.
      return Color.rgb(R, G, B)
    }

    if (Build.VERSION.SDK_INT >= 21) {

      // A value of -1 in either colour leaves both bars unchanged.
      if (topColor == -1 || bottomColor == -1) {
        return
      }

      window?.run {
        statusBarColor = mixColours(colorPrimaryDark, topColor, opacity)
        navigationBarColor = mixColours(colorPrimary, bottomColor, opacity)
      }

    }

  }


  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray
  ) {
    processPermissionResult(this, requestCode, permissions, grantResults)
  }


  // Created lazily through the factory and scoped to this activity, so it survives configuration
  // changes.
  val model: ActivityModel by viewModels {
    ActivityModel.Companion.Factory(this)
  }

}
