package zalneren.nzrp.utils

import android.content.Context

/**
 * A short readable duration, e.g. 45 → "45 s", 1800 → "30 min", 5400 → "1 h 30 min",
 * 100 → "1 min 40 s". Zero parts are left out; 0 gives "0 s".
 */
fun Context.formatDuration(seconds: Int): String {
  val hours = seconds / 3600
  val minutes = seconds % 3600 / 60
  val secs = seconds % 60

  val parts = mutableListOf<String>()
  if (hours != 0) parts += "$hours h"
  if (minutes != 0) parts += "$minutes min"
  if (secs != 0 || parts.isEmpty()) parts += "$secs s"

  return parts.joinToString(" ")
}
