package zalneren.busapp.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Something that keeps its settings in [prefs]; [prefsContext] turns key resource ids into keys.
 */
interface HasPrefs {
  val prefs: SharedPreferences
  val prefsContext: Context
}
