package zalneren.nzrp.ui.timers

import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import zalneren.nzrp.R
import zalneren.nzrp.utils.formatDuration
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger for this package, named after TimersFragment.
 */
internal val log: Logger = LoggerFactory.getLogger(TimersFragment::class.java)

class TimersFragment : PreferenceFragmentCompat() {


  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

    log.trace("onCreatePreferences()")

    setPreferencesFromResource(R.xml.timer_prefs, rootKey)


    val keySleepTimerDisplayDuration =
      getString(R.string.key_sleep_timer_display_duration)
    val keySleepTimerDuration = getString(R.string.key_sleep_timer_duration)


    val sleepTimerDisplayDuration =
      preferenceManager.findPreference<SeekBarPreference>(
        keySleepTimerDisplayDuration
      )!!

    var timerDuration =
      preferenceManager.sharedPreferences.getInt(keySleepTimerDuration, 0)

    fun saveTimerDuration() {

      preferenceManager.sharedPreferences.edit {
        putInt(keySleepTimerDuration, timerDuration)
      }

    }

    // A single Runnable instance lets removeCallbacks cancel the earlier pending save.
    val callback = Runnable {
      saveTimerDuration()
    }



    // A negative stored duration is made positive and copied into the slider, as the position that
    // gives it (the inverse of the mapping below), before the summary is drawn.
    if(timerDuration < 0){
      timerDuration = -timerDuration
      sleepTimerDisplayDuration.value = (Math.sqrt(timerDuration.toDouble()) * 10).toInt()
    }

    sleepTimerDisplayDuration.summary = context!!.formatDuration(timerDuration)

    sleepTimerDisplayDuration.setOnPreferenceChangeListener { preference, newValue ->

      // slider position maps quadratically to seconds
      val time = newValue as Int
      // Integer division truncates, so slider positions 30 to 39 all give 3, which is 9 seconds.
      val min = time / 10
      timerDuration = min * min

      preference.summary = context!!.formatDuration(timerDuration)

      // save once the slider has been still for a moment
      view?.handler?.let {
        // Each change cancels the pending save, so only the last value in a 1500 ms burst is
        // written. Nothing is saved while the view is gone.
        it.removeCallbacks(callback)
        it.postDelayed(callback, 1500)
      }

      // Returning true lets the slider keep its new position.
      true
    }


  }

}
