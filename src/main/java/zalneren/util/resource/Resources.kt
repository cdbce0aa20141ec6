package zalneren.util.resource

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

/**
 * The resource as android.resource://package/type/entryname, e.g.
 * android.resource://zalneren.nzrp/string/title_history.
 */
fun Int.toResourceURI(context: Context): Uri = with(context.resources) {
  Uri.Builder()
    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
    .authority(getResourcePackageName(this@toResourceURI))
    .appendPath(getResourceTypeName(this@toResourceURI))
    .appendPath(getResourceEntryName(this@toResourceURI))
    .build()
}

/**
 * The id of the resource named by an android.resource://package/type/entryname URI when its type
 * is one of [types]; 0 for any other text or an unknown resource.
 */
private fun String.resourceID(context: Context, vararg types: String): Int {
  if (!startsWith(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"))
    return 0

  val uri = Uri.parse(this)
  val segments = uri.pathSegments
  if (segments.size != 2 || segments[0] !in types)
    return 0

  return context.resources.getIdentifier(segments[1], segments[0], uri.authority)
}

/**
 * The text of a string resource URI; any other text is returned as it is, and null stays null.
 */
fun String?.resolveStringURI(context: Context): String? {
  this ?: return null
  val id = resourceID(context, "string")
  return if (id != 0) context.getString(id) else this
}

/**
 * The drawable id of a drawable resource URI, or 0 for anything else (null included).
 */
fun String?.resolveDrawableURI(context: Context): Int =
  this?.resourceID(context, "drawable", "mipmap") ?: 0

/**
 * Resolved like [resolveStringURI], then HTML markup (RSS descriptions) turned into display text.
 */
fun String?.toDisplayText(context: Context): CharSequence? =
  resolveStringURI(context)?.let {
    HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
  }

/**
 * The colour a theme attribute such as R.attr.colorPrimary resolves to; 0 if the theme lacks it.
 */
@ColorInt
fun getThemeColour(context: Context, @AttrRes attrId: Int): Int {
  val value = TypedValue()
  if (!context.theme.resolveAttribute(attrId, value, true))
    return 0

  return if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT)
    value.data
  else
    ContextCompat.getColor(context, value.resourceId)
}
