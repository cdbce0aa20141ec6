/*
 * Keys for show-once prompts; each constant's name becomes its preference key.
 */
package zalneren.nzrp.help

enum class HelpID {
    LIST_ITEM_SWIPE_TO_REMOVE,
    PLAYLIST_ICON
}
