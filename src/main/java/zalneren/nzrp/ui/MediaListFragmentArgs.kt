/*
 * Stores the mediaID navigation argument in a Bundle under the key "mediaID" and reads it back,
 * using "/" when no value is given.
 */
package zalneren.nzrp.ui

import android.os.Bundle
import androidx.navigation.NavArgs

data class MediaListFragmentArgs(
  val mediaID: String = "/"
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("mediaID", this.mediaID)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): MediaListFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.setClassLoader(MediaListFragmentArgs::class.java.classLoader)
      val __mediaID : String
      // A missing key falls back to "/", while a key whose value is null throws
      // IllegalArgumentException.
      if (bundle.containsKey("mediaID")) {
        __mediaID = bundle.getString("mediaID") ?:
            throw IllegalArgumentException("Argument \"mediaID\" is marked as non-null but was passed a null value.")
      } else {
        __mediaID = "/"
      }
      return MediaListFragmentArgs(__mediaID)
    }
  }
}
