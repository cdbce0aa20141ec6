/*
 * Turns an RSS podcast feed into one browsable MediaItem whose children are the episodes.
 * parsePodcast makes two passes over one pull-parser stream. The first loop fills the channel's
 * title, description, link and image, and stops at the first item tag. The second loop creates a
 * playable child at each item tag and gives later tags to the most recent child. Children inherit
 * the channel's website and image, and the channel's modified time rises to the newest parsed
 * episode date.
 */
package zalneren.rnz.podcasts

import zalneren.media.domain.MediaItem
import org.xmlpull.v1.XmlPullParser
import java.io.Reader
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max

private val ATTR_DESCRIPTION = "description"
private val ATTR_ENCLOSURE = "enclosure"
private val ATTR_HREF = "href"
private val ATTR_ITEM = "item"
private val ATTR_ITUNES_IMAGE = "itunes:image"
private val ATTR_LINK = "link"
private val ATTR_PUB_DATE = "pubDate"
private val ATTR_TITLE = "title"
private val ATTR_URL = "url"

class RSSParser {
    /**
     * Expects RFC 822 style dates with English day and month names; the fixed locale keeps them
     * parseable whatever the device locale is.
     */
    val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZZZ", Locale.ENGLISH)

    fun parsePodcast(parser: XmlPullParser, reader: Reader): MediaItem {
        // Prefixed names stay intact, so itunes:image is matched as a literal tag name.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)

        parser.setInput(reader)

        val items = mutableListOf<MediaItem>()
        val media = MediaItem("", "").apply {
            children = items
            browsable = true
        }

        var currentItem: MediaItem? = null

        // channel header, up to the first item
        loop@ while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                parser.next()
                continue
            }

            when (parser.name) {
                ATTR_DESCRIPTION -> {
                    // Moves onto the tag's text event; the next() at the end of the loop then
                    // steps past it.
                    parser.next()
                    media.subTitle = parser.text
                }

                ATTR_TITLE -> {
                    parser.next()
                    media.title = parser.text!!
                }
                ATTR_LINK -> {
                    parser.next()
                    media.website = parser.text!!
                }
                // Drops any query string, so "a.jpg?w=300" is stored as "a.jpg".
                ATTR_URL -> {
                    parser.next()
                    val url = parser.text!!
                    val lastIndex = url.lastIndexOf('?')
                    media.image = if (lastIndex > -1) {
                        url.substring(0, lastIndex)
                    } else {
                        url
                    }
                }
                ATTR_ITUNES_IMAGE -> {
                    // A url tag seen earlier wins, but a url tag that comes later still overwrites
                    // this value.
                    if (media.image == null) {
                        //itunes:image href
                        val url = parser.getAttributeValue(null, ATTR_HREF)!!
                        val lastIndex = url.lastIndexOf('?')

                        media.image = if (lastIndex > -1) {
                            url.substring(0, lastIndex)
                        } else {
                            url
                        }
                    }
                }
                ATTR_ITEM -> {
                    // Leaves the parser on the item start tag, so the second loop handles it and
                    // creates the first episode.
                    break@loop
                }
                else -> {
                }
            }
            parser.next()
        }

        // From here, title, description and link tags belong to the most recently opened item, not
        // to the channel.
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                parser.next()
                continue
            }

            when (parser.name) {
                ATTR_ITEM -> {
                    // Each episode starts with the channel's website and image; a link tag inside
                    // the item replaces the website.
                    currentItem = MediaItem("", "").apply {
                        playable = true
                        website = media.website
                        image = media.image
                    }

                    items.add(currentItem)
                }

                ATTR_PUB_DATE -> {
                    parser.next()

                    // SimpleDateFormat.parse throws ParseException on text it cannot match, which
                    // ends the whole parse.
                    val date = dateFormat.parse(parser.text)
                    val time = date?.time
                    if (time != null) {
                        currentItem?.modified = time
                        // The channel's modified time ends as the largest episode time seen.
                        media.modified = max(media.modified, time)
                    }
                }
                ATTR_TITLE -> {
                    parser.next()
                    currentItem?.title = parser.text
                }
                ATTR_DESCRIPTION -> {
                    parser.next()
                    currentItem?.subTitle = parser.text?.trim()
                }
                ATTR_ENCLOSURE -> {
                    // The audio address is in an attribute rather than in text, so no next() is
                    // needed here.
                    val url = parser.getAttributeValue(null, ATTR_URL)
                    currentItem?.uri = url
                }
                ATTR_LINK -> {
                    parser.next()
                    if (currentItem != null) {
                        val href = parser.text!!

                        //try to find progID
                        for (part in href.split("/")) {
                            try {
                                // Takes the first path segment that parses as a Long, so
                                // ".../programmes/00123/x" gives mediaID "123" because leading
                                // zeros are lost. Segments that are not numbers throw and are
                                // skipped.
                                val progID = part.toLong()
                                currentItem.mediaID = progID.toString()
                                break
                            } catch (ignore: Exception) {
                            }
                        }
                        // Replaces the website inherited from the channel, even when no numeric
                        // segment was found.
                        currentItem.website = href
                    }
                }

                else -> {
                }
            }
            parser.next()
        }
        return media
    }
}
