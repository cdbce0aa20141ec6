/*
 * Answers whether a permission was granted by matching its position in permissions to results.
 */
package zalneren.util.permissions

/**
 * a container for multiple permission results.
 */
data class PermissionResult(
  val requestCode: Int,
  val permissions: Array<String>,
  val results: List<Boolean>
) {
  /**
   * A permission that was never requested counts as denied.
   */
  fun isGranted(permission: String): Boolean {
    val index = permissions.indexOf(permission)

    return if (index > -1) {
      results[index]
    } else {
      false
    }
  }
}
