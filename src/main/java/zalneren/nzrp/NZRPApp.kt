/*
 * Holds MediaDB and an HttpSupport with a 10 MiB cache in the app's cache directory, both created
 * lazily once per process. Context extensions reach them through applicationContext. UI helpers
 * show debug toasts and themed snackbars.
 */
package zalneren.nzrp

import androidx.multidex.MultiDexApplication

import zalneren.media.db.MediaDB
import zalneren.media.utils.HttpSupport
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import zalneren.util.resource.getThemeColour
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

class NZRPApp : MultiDexApplication() {

    val httpSupport  by lazy {
        HttpSupport(cacheDir, 10 * 1024 * 1024)
    }

    val db by lazy {
        MediaDB.getInstance(this)
    }
}

val log = LoggerFactory.getLogger(NZRPApp::class.java)

/**
 * The cast requires the running Application to be NZRPApp, and otherwise throws
 * ClassCastException.
 */
val Context.httpSupport: HttpSupport
    get() = (applicationContext as NZRPApp).httpSupport

val Context.db: MediaDB
    get() = (applicationContext as NZRPApp).db





/**
 * This does nothing in non-debug builds or on a null context. The toast is posted on the main
 * dispatcher, so it can be called from any thread.
 */
fun Context?.debugToast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    if (BuildConfig.DEBUG) {
        this ?: return
        log.info(msg)
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(this@debugToast, msg, length).show()

        }
    }
}

fun AppCompatActivity.showSnackbar(msg: String) {
    // The activity must contain a view with id coordinator. Text tinting is skipped if the
    // snackbar text view is not found.
    with(Snackbar.make(findViewById<View>(R.id.coordinator), msg, Snackbar.LENGTH_SHORT)) {
        view.findViewById<TextView>(R.id.snackbar_text)?.setTextColor(
            getThemeColour(
                this@showSnackbar,
                R.attr.colorAccent
            )
        )
        show()
    }
}
