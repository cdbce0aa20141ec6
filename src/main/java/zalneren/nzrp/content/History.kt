/*
 * Hands menuItem a HistoryItemBuilder built on the receiver's context, along with the caller's
 * configuration block.
 */
package zalneren.nzrp.content

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

@MediaItemDSL
fun MediaItemBuilder.history(block: HistoryItemBuilder.() -> Unit = {}) =
  menuItem(HistoryItemBuilder(context), block)
