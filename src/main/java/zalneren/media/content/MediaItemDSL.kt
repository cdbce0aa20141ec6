package zalneren.media.content

/**
 * Marks DSL scopes so nested blocks can't implicitly call outer builders.
 */
@DslMarker
annotation class MediaItemDSL
