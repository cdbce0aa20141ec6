/*
 * Source-only lint constraint limiting values to the four MediaItem flag constants.
 */
package zalneren.media.domain

import androidx.annotation.IntDef

@IntDef(FLAG_HIDDEN, FLAG_PLAYABLE, FLAG_BROWSABLE, FLAG_EDITABLE)
@Retention(AnnotationRetention.SOURCE)
annotation class MediaItemFlag
