/*
 * Builds a tree of media-item builders through a DSL and turns its nodes into MediaItem objects.
 * rootMenu applies a block to a root builder, and menu or menuItem configure a child before
 * addChild appends it, marks the parent browsable and gives it a path ID when none is set.
 * Resource-ID setters fill the matching string fields with resource URIs, and the boolean
 * properties read and write bits of flags. find searches the tree by mediaID, and load emits one
 * item with its direct children built.
 */
package zalneren.media.content

import androidx.appcompat.app.AppCompatActivity
import zalneren.media.domain.FLAG_BROWSABLE
import zalneren.media.domain.FLAG_EDITABLE
import zalneren.media.domain.FLAG_HIDDEN
import zalneren.media.domain.FLAG_PLAYABLE
import zalneren.media.domain.MediaItem
import zalneren.util.resource.resolveStringURI
import zalneren.util.resource.toResourceURI
import kotlinx.coroutines.flow.flow
import kotlin.reflect.KProperty

/**
 * This class not only builds media items from meta data,
 * it also has to build menus
 */

@MediaItemDSL
open class MediaItemBuilder(val context: AppCompatActivity) {

  class BuilderException(msg: String) : Exception(msg)

  open var titleID: Int = 0
    set(value) {
      field = value
      // Setting the ID overwrites title, so whichever of titleID and title is assigned last wins.
      title = value.toResourceURI(context).toString()
    }

  open var title: String? = null

  open var subTitleID = 0
    set(value) {
      field = value
      subTitle = value.toResourceURI(context).toString()
    }

  open var subTitle: String? = null

  var imageID: Int = 0
    set(value) {
      field = value
      imageURI = value.toResourceURI(context).toString()
    }

  open var imageURI: String? = null
  open var uri: String? = null
  open var website: String? = null

  var flags: Int = 0

  private inner class FlagMask(val flagMask: Int) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
      // All bits of the mask must be set, so mask 0x6 with flags 0x2 reads false.
      return (flags and flagMask) == flagMask
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
      // Clears only this mask's bits and leaves the other flags as they are.
      flags = if (value) flags or flagMask else flags and flagMask.inv()
    }
  }

  var editable: Boolean by FlagMask(FLAG_EDITABLE)
  var hidden: Boolean by FlagMask(FLAG_HIDDEN)
  var playable: Boolean by FlagMask(FLAG_PLAYABLE)
  var browsable: Boolean by FlagMask(FLAG_BROWSABLE)


  open var clickHandler: (() -> Boolean)? = null

  open var deepLink: String? = null


  @MediaItemDSL
  var children: MutableList<MediaItemBuilder>? = null


  /**
   * The tree structure ID
   */
  open var mediaID: String = ""


  open fun find(mediaID: String): MediaItemBuilder? {
    // Pre-order search: this node first, then each child subtree in list order, returning the
    // first match.
    if (this.mediaID == mediaID)
      return this
    else
      children?.forEach {
        it.find(mediaID)?.let {
          return it
        }
      }
    return null
  }


  @Throws(BuilderException::class)
  open suspend fun buildItem(): MediaItem {
    return MediaItem(
        mediaID, title?.resolveStringURI(context) ?: ""
    ).also { item ->
      item.subTitle = subTitle.resolveStringURI(context)
      item.uri = uri
      item.flags = flags
      item.website = website
      item.image = imageURI
      item.extras = this@MediaItemBuilder
      item.clickHandler = clickHandler
    }
  }

  @Throws(BuilderException::class)
  suspend fun buildChildren(): List<MediaItem> {
    return children?.map { it.buildItem() } ?: emptyList()
  }

  @Throws(BuilderException::class)
  open fun load(id: String, loadFlags: Int = LOAD_DEFAULT) = flow {
    val item = buildItem()
    // Only direct children are built, and grandchildren stay as builders.
    item.children = buildChildren()
    emit(item)
  }

  protected fun <T : MediaItemBuilder> addChild(child: T): T {
    browsable = true
    if (children == null)
      children = mutableListOf()
    children!!.add(child)
    // An empty ID becomes the parent ID plus the 1-based position, taken after the add, so the
    // third child of "/root" gets "/root/3".
    if (child.mediaID == "")
      child.mediaID = "${mediaID}/${children!!.size}"

    return child
  }

  @Suppress("UNCHECKED_CAST")
  @MediaItemDSL
  fun <T : MediaItemBuilder> menuItem(
      builder: T = MediaItemBuilder(context) as T,
      block: T.() -> Unit
  ): T {
    // The block runs before addChild, so an ID set inside it is kept rather than generated.
    builder.apply(block)
    return addChild(builder)
  }
}

const val LOAD_DEFAULT = 0
const val LOAD_PLAYABLE = 0x1

@MediaItemDSL
fun MediaItemBuilder.menu(block: MediaItemBuilder.() -> Unit) =
    menuItem(block = block)

@MediaItemDSL
fun rootMenu(
    context: AppCompatActivity,
    builder: MediaItemBuilder = MediaItemBuilder(context),
    block: MediaItemBuilder.() -> Unit
) =
    builder.apply(block)
