package zalneren.media.content

/**
 * Source-only marker annotation for load flag values, discarded at compile time.
 */
@kotlin.annotation.Retention(AnnotationRetention.SOURCE)
annotation class MediaItemLoadFlag
