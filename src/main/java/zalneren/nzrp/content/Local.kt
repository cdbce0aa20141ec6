/*
 * Adds a files entry to the media item DSL and checks file names against known audio extensions.
 */
package zalneren.nzrp.content

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL

import java.util.Locale

const val URI_CONTENT_FILES = "nzrp://content/files"

@MediaItemDSL
fun MediaItemBuilder.files(block: LocalFilesItemBuilder.() -> Unit): LocalFilesItemBuilder {
    return menuItem(LocalFilesItemBuilder(context), block) as LocalFilesItemBuilder
}

/**
 * Null gives false; a name without a dot is checked whole.
 */
fun String?.isAudioFile() = LocalFilesItemBuilder.AUDIO_EXTENSIONS.contains(this?.substringAfterLast('.')?.toLowerCase(Locale.ENGLISH))
