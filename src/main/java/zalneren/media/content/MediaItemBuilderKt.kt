@file:JvmName("MediaItemBuilderKt")

package zalneren.media.content

import androidx.appcompat.app.AppCompatActivity

/**
 * LOAD_DEFAULT has no bits set. LOAD_PLAYABLE is bit 0x1.
 */
const val LOAD_DEFAULT = 0
const val LOAD_PLAYABLE = 0x1

@MediaItemDSL
fun MediaItemBuilder.menu(block: MediaItemBuilder.() -> Unit) =
    menuItem(block = block)

/**
 * Returns the builder itself, not added as a child. Its mediaID stays "" unless the block sets it.
 */
@MediaItemDSL
fun rootMenu(
    context: AppCompatActivity,
    builder: MediaItemBuilder = MediaItemBuilder(context),
    block: MediaItemBuilder.() -> Unit
) =
    builder.apply(block)
