package zalneren.busapp.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * An Int stored in [HasPrefs.prefs] under the key string of [keyResId], [default] while unset.
 */
class IntPref(private val keyResId: Int, private val default: Int) : ReadWriteProperty<HasPrefs, Int> {

  override fun getValue(thisRef: HasPrefs, property: KProperty<*>): Int =
    thisRef.prefs.getInt(thisRef.prefsContext.getString(keyResId), default)

  override fun setValue(thisRef: HasPrefs, property: KProperty<*>, value: Int) {
    thisRef.prefs.edit().putInt(thisRef.prefsContext.getString(keyResId), value).apply()
  }
}
