/*
 * Wraps a MaterialTapTargetPrompt builder so a prompt can be set up through properties, tied to an
 * activity or fragment lifecycle, and shown once per key. The showPrompt extensions check the
 * show-once preference, run the configuration lambda, then call show. show registers this object
 * as a lifecycle observer. Once the lifecycle is started, it waits initialDelay, runs initializer
 * and shows the prompt. Dismissal writes the key to the help_prompts preferences so later checks
 * reject it, and ON_STOP dismisses any open prompt.
 */
package zalneren.nzrp.help

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.delay
import org.slf4j.LoggerFactory
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt

private val log = LoggerFactory.getLogger(TouchPrompt::class.java)

class TouchPrompt : LifecycleObserver {

    constructor(activity: AppCompatActivity) {
        builder = MaterialTapTargetPrompt.Builder(activity)
        context = activity
        lifecycle = activity.lifecycle
        initialize()
    }

    constructor(fragment: Fragment) {
        builder = MaterialTapTargetPrompt.Builder(fragment)

        context = fragment.context!!
        lifecycle = fragment.lifecycle
        initialize()
    }

    // Reached on ON_STOP through the observer added in show, and from the dismissed callback.
    // Nulling prompt makes a repeated call do nothing.
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun close() {
        log.warn("onClose()")
        prompt?.let {
            log.warn("DISMISSING PROMPT")
            it.dismiss()
            prompt = null
        }
    }


    fun show() {
        if (!shouldShow(context, showOnceID)) {
            return
        }

        lifecycle.addObserver(this)
        // launchWhenStarted suspends this block whenever the lifecycle drops below STARTED, so the
        // delay and showing happen only while started.
        lifecycle.coroutineScope.launchWhenStarted {
            log.error("SHOWING PROMPT!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!")

            if (initialDelay > 0)
                delay(initialDelay)

            // Any exception from initializer is logged and sets cancelPrompt, so the prompt is
            // skipped instead of the coroutine failing.
            try {
                initializer?.invoke(this@TouchPrompt)
            } catch (err: Exception) {
                log.error(err.message, err)
                cancelPrompt = true
            }

            if (!cancelPrompt)
                // With showFor set, builder.showFor is used, and it falls back to builder.show
                // when that returns null. Without showFor, builder.show is called directly.
                prompt = showFor?.let {
                    builder.showFor(it) ?: builder.show()
                } ?: builder.show()
        }
    }


    var prompt: MaterialTapTargetPrompt? = null

    val builder: MaterialTapTargetPrompt.Builder
    private val context: Context
    private val lifecycle: Lifecycle
    // In milliseconds, and read only when the coroutine runs, so a value set in the configuration
    // lambda takes effect.
    var initialDelay: Long = DEFAULT_PROMPT_DELAY
    var cancelPrompt = false
    var onFocalPressed: ((TouchPrompt) -> Unit)? = null
    var onDismissed: ((TouchPrompt) -> Unit)? = null
    var initializer: (TouchPrompt.() -> Unit)? = null
    var targetID: Int = 0
        set(value) {
            builder.setTarget(value)
        }

    // Its toString is the preference key. With null, nothing is recorded and shouldShow always
    // passes.
    var showOnceID: Any? = null
    var showFor: Long? = null

    var target: View? = null
        set(value) {
            builder.setTarget(value)
        }

    @StringRes
    var primaryText: Int = 0
        set(value) {
            builder.setPrimaryText(value)
        }

    @StringRes
    var secondaryText: Int = 0
        set(value) {
            builder.setSecondaryText(value)
        }

    private fun initialize() {
        builder.setPromptStateChangeListener(object : MaterialTapTargetPrompt.PromptStateChangeListener {
            override fun onPromptStateChanged(prompt: MaterialTapTargetPrompt, state: Int) {
                when (state) {
                    // Once dismissed, remember that the prompt was shown
                    MaterialTapTargetPrompt.STATE_DISMISSED -> {
                        onDismissed?.invoke(this@TouchPrompt)
                        markShown(context, showOnceID)
                        close()
                    }

                    MaterialTapTargetPrompt.STATE_FOCAL_PRESSED -> {
                        onFocalPressed?.invoke(this@TouchPrompt)
                    }
                }
            }
        })
    }


    companion object {
        var DEFAULT_PROMPT_DELAY = 500L
        val ALWAYS_SHOW = false
        /**
         * Clearing the whole preference file lets every show-once prompt pass shouldShow again.
         */
        fun reshowAllHelp(context: Context) {
            getHelpPrefs(context).edit().clear().apply()
        }

        const val PREFS_NAME = "help_prompts"
        fun getHelpPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /**
         * Example: after markShown with HelpID.PLAYLIST_ICON stores the key "PLAYLIST_ICON", this
         * returns false while ALWAYS_SHOW is false.
         */
        fun shouldShow(context: Context, id: Any?): Boolean =
            id == null || ALWAYS_SHOW || !getHelpPrefs(context).contains(id.toString())

        fun markShown(context: Context, id: Any?) {
            if (id != null)
                getHelpPrefs(context).edit().putBoolean(id.toString(), true).apply()
        }
    }

}

/**
 * showOnceID is assigned before builder runs, so the lambda can replace it. show then checks the
 * key again.
 */
fun AppCompatActivity.showPrompt(showOnceID: Any? = null, builder: TouchPrompt.() -> Unit) {
    if (TouchPrompt.shouldShow(this, showOnceID)) {
        val prompt = TouchPrompt(this)
        prompt.showOnceID = showOnceID
        builder(prompt)
        prompt.show()
    }
}

/**
 * This works like the activity form, except that context!! throws when the fragment has no
 * context.
 */
fun Fragment.showPrompt(showOnceID: Any? = null, builder: TouchPrompt.() -> Unit) {
    val context = this.context!!

    if (TouchPrompt.shouldShow(context, showOnceID)) {
        val prompt = TouchPrompt(this)
        prompt.showOnceID = showOnceID
        builder(prompt)
        prompt.show()
    }
}
