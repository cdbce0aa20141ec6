/*
 * Carries the url navigation argument. It writes the argument to a Bundle under the key "url" and
 * reads it back, using the default address when that key is absent.
 */
package zalneren.nzrp.ui.www

import android.os.Bundle
import androidx.navigation.NavArgs

data class BrowserFragmentArgs(
  val url: String = "https://www.rnz.co.nz"
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("url", this.url)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): BrowserFragmentArgs {
      bundle.classLoader =
          BrowserFragmentArgs::class.java.classLoader
      val __url : String?
      if (bundle.containsKey("url")) {
        __url = bundle.getString("url")
        // A key that is present but holds null raises an error instead of falling back to the
        // default.
        if (__url == null) {
          throw IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.")
        }
      } else {
        __url = "https://www.rnz.co.nz"
      }
      return BrowserFragmentArgs(__url)
    }
  }
}
