package zalneren.nzrp

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, failing after [seconds]. */
fun waitFor(seconds: Int = 10, done: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000L
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (done()) return
    if (System.currentTimeMillis() > end) throw AssertionError("timed out")
    Thread.sleep(20)
  }
}

/** The titles of the rows the list on screen shows. */
fun Activity.rows(): List<String> {
  val list = findViewById<RecyclerView>(R.id.recycler_view) ?: return emptyList()
  list.measure(0, 0)
  list.layout(0, 0, 1080, 4000)
  return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
}
