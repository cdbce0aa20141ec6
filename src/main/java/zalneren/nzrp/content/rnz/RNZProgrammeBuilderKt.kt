@file:JvmName("RNZProgrammeBuilderKt")

package zalneren.nzrp.content.rnz

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

/**
 * Adds the hidden programme builder, so find() can resolve programme IDs. The block may be
 * omitted.
 */
@MediaItemDSL
fun MediaItemBuilder.rnzProgrammeSupport(block: RNZProgrammeSupport.() -> Unit = {}): RNZProgrammeSupport {
  return menuItem(RNZProgrammeSupport(context), block)
}

@MediaItemDSL
fun MediaItemBuilder.rnzProgramme(block: RNZProgrammeBuilder.() -> Unit): RNZProgrammeBuilder {
  return menuItem(RNZProgrammeBuilder(context), block)
}
