// Stand-in for the phone's system server, which Robolectric (the app's host here) lacks: it binds
// AudioService for MediaBrowserCompat and carries media-session calls between controllers and the
// session, as the system does on a phone. Used by the start and the tests (robolectric.properties).
package zalneren.stubs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.ParcelableListBinder
import android.os.Bundle
import android.os.Parcel
import androidx.media.MediaBrowserServiceCompat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import zalneren.media.db.MediaDB
import zalneren.nzrp.service.AudioService

/** Creates AudioService and lets bindService hand out its browser binder; returns the service. */
fun bindAudioService(): AudioService {
  // Each start is a new process: the database instance of the last one (a static) goes with it.
  ReflectionHelpers.setStaticField(MediaDB::class.java, "instance", null)
  val service = Robolectric.buildService(AudioService::class.java).create().get()
  val app = RuntimeEnvironment.getApplication()
  shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, AudioService::class.java),
      service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
  return service
}

private val controllers = mutableListOf<MediaController>()

/** Keeps every controller, so that the session can reach those of its token. */
@Implements(MediaController::class)
class HostMediaController : ShadowMediaController() {
  @RealObject private lateinit var controller: MediaController

  @Implementation
  override fun __constructor__(context: Context, token: MediaSession.Token) {
    super.__constructor__(context, token)
    controllers += controller
  }
}

/** Routes a new session's controller calls to its callbacks, and its updates to its controllers. */
@Implements(MediaSession::class)
class HostMediaSession {
  @RealObject private lateinit var session: MediaSession

  @Implementation
  fun __constructor__(context: Context, tag: String, sessionInfo: Bundle?) {
    Shadow.invokeConstructor(MediaSession::class.java, session, ClassParameter.from(Context::class.java, context),
        ClassParameter.from(String::class.java, tag), ClassParameter.from(Bundle::class.java, sessionInfo))
    val token = session.sessionToken
    val callbackStub: Any = ReflectionHelpers.getField(session, "mCbStub")
    val sessionBinder: ISession = ReflectionHelpers.getField(session, "mBinder")
    val controllerBinder: ISessionController = ReflectionHelpers.getField(token, "mBinder")
    var queue: List<MediaSession.QueueItem>? = null
    var flags = 0L
    fun attached() = controllers.filter { it.sessionToken == token }.map { Shadow.extract<ShadowMediaController>(it) }

    ReflectionHelpers.setField(token, "mBinder", proxy(controllerBinder) { name, args ->
      when (name) {
        "getQueue" -> queue?.let { ParceledListSlice(it) }
        "getFlags" -> flags
        else -> {
          // A transport call from package P becomes the session callback's onX(P, pid, uid, …).
          val callback = when (name) {
            "sendCommand" -> "onCommand"
            "skipToQueueItem" -> "onSkipToTrack"
            "sendCustomAction" -> "onCustomAction"
            else -> "on" + name.replaceFirstChar { it.uppercase() }
          }
          val method = callbackStub.javaClass.methods.firstOrNull { it.name == callback } ?: return@proxy NOT_ROUTED
          // A Bundle crosses the binder as a parcel: the session gets a copy of it and its items.
          method.invoke(callbackStub, args[0], 0, 0, *args.drop(1).map { if (it is Bundle) it.copied() else it }.toTypedArray())
        }
      }
    })
    ReflectionHelpers.setField(session, "mBinder", proxy(sessionBinder) { name, args ->
      when (name) {
        "setMetadata" -> attached().forEach {
          it.setMetadata(args[0] as android.media.MediaMetadata?)
          it.executeOnMetadataChanged(args[0] as android.media.MediaMetadata?)
        }
        "sendEvent" -> attached().forEach { c -> c.callbacks.forEach { it.onSessionEvent(args[0] as String, args[1] as Bundle?) } }
        "setFlags" -> { flags = (args[0] as Int).toLong() }
        "getBinderForSetQueue" -> ParcelableListBinder(MediaSession.QueueItem::class.java) { list ->
          queue = list
          attached().forEach { c -> c.callbacks.forEach { it.onQueueChanged(list) } }
        }
        else -> NOT_ROUTED
      }
    })
  }
}

private val NOT_ROUTED = Any()

private fun Bundle.copied(): Bundle {
  val parcel = Parcel.obtain()
  parcel.writeBundle(this)
  parcel.setDataPosition(0)
  return parcel.readBundle(HostMediaSession::class.java.classLoader)!!.also { parcel.recycle() }
}

/** A proxy of [binder]'s interface that tries [route] first and falls back to [binder]. */
private inline fun <reified T : Any> proxy(binder: T, crossinline route: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
      val routed = route(method.name, args ?: emptyArray())
      try {
        if (routed === NOT_ROUTED) method.invoke(binder, *(args ?: emptyArray())) else routed
      } catch (e: InvocationTargetException) {
        throw e.targetException
      }
    } as T
