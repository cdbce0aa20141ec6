package zalneren.util.permissions

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

private val log = LoggerFactory.getLogger(PermissionResult::class.java)

/**
 * Requests waiting for their answer, by request code. Kept apart from any activity, so an answer
 * delivered to a re-created activity still reaches the request.
 */
private val pendingRequests = ConcurrentHashMap<Int, CancellableContinuation<PermissionResult>>()

/**
 * Request codes must fit in the lower 16 bits.
 */
private val nextRequestCode = AtomicInteger(0x5000)

/**
 * Calls [block] with true at once when [permission] is granted; otherwise asks for it and
 * suspends until the answer arrives through [processPermissionResult]. The block runs in the
 * caller's coroutine, so it may emit from a flow.
 */
suspend fun AppCompatActivity.withPermission(permission: String, block: suspend (Boolean) -> Unit) {
  if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
    block(true)
    return
  }

  val result = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine<PermissionResult> { continuation ->
      val requestCode = nextRequestCode.getAndIncrement() and 0xffff
      pendingRequests[requestCode] = continuation
      continuation.invokeOnCancellation { pendingRequests.remove(requestCode) }

      log.trace("requesting {} with code {}", permission, requestCode)
      ActivityCompat.requestPermissions(this@withPermission, arrayOf(permission), requestCode)
    }
  }

  block(result.isGranted(permission))
}

/**
 * Hands the answer of a request (Activity.onRequestPermissionsResult) to the withPermission call
 * waiting for it; answers to other requests are ignored.
 */
fun processPermissionResult(
  activity: AppCompatActivity,
  requestCode: Int,
  permissions: Array<String>,
  grantResults: IntArray
) {
  log.trace("processPermissionResult() {} {} {}", activity, requestCode, permissions.joinToString())

  val result = PermissionResult(
    requestCode,
    permissions,
    grantResults.map { it == PackageManager.PERMISSION_GRANTED }
  )

  pendingRequests.remove(requestCode)?.resume(result)
}
