/*
 * Adds a timers settings menu with a fixed ID, title, subtitle and icon. The caller's optional
 * block then runs on the returned builder, so it can override those values.
 */
package zalneren.nzrp.content

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL
import zalneren.media.content.menu
import zalneren.nzrp.R

@MediaItemDSL
fun MediaItemBuilder.settings(block: MediaItemBuilder.() -> Unit = {}): MediaItemBuilder =
    menu {
        mediaID = "nzrp://content/settings/timers"
        titleID = R.string.title_timers
        subTitleID = R.string.subtitle_timers
        imageID = R.drawable.ic_timer
    }.also {
        it.block()
    }
