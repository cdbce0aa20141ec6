/*
 * Builds a "Tests" submenu in the media item DSL, holding two debug actions followed by playable
 * test entries. The extension adds one child menu to the receiver, and each nested menu or
 * rnzProgramme call adds a child entry in the order written. Both click handlers cast the context
 * to MainActivity to show a snackbar. Local test entries derive their media IDs from
 * ID_TESTS_PREFIX.
 */
package zalneren.nzrp.content.tests

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL
import zalneren.media.content.menu
import zalneren.nzrp.R
import zalneren.nzrp.activities.MainActivity
import zalneren.nzrp.content.rnz.rnzProgramme
import zalneren.nzrp.help.TouchPrompt
import zalneren.nzrp.showSnackbar
import zalneren.nzrp.viewmodels.model
import org.slf4j.LoggerFactory

/**
 * Readable anywhere but assignable only within this file; entries below copy its value into their
 * IDs by string interpolation when the menu is built.
 */
var ID_TESTS_PREFIX = "nzrp://media/tests"
  private set

private val log = LoggerFactory.getLogger("zalneren.nzrp.content.tests")

/**
 * The menu containing test media items and debug actions
 */

@MediaItemDSL
fun MediaItemBuilder.testContent(): MediaItemBuilder {
  return menu {
    mediaID = "nzrp://content/tests"
    title = "Tests"
    subTitle = "Various test files"

    menu {
      title = "Reset Help"
      // Re-enables every help prompt, then confirms with a snackbar.
      clickHandler = {
        TouchPrompt.reshowAllHelp(context)
        (context as MainActivity).showSnackbar("Reset all help")
        false
      }
    }

    menu {
      title = "Close Connection"
      // Closes the player held by the view model for this context.
      clickHandler = {
        context.model().player.close()
        (context as MainActivity).showSnackbar("Connection closed")
        false
      }
    }

    // Builds the entry from a numeric programme ID through the RNZ programme builder.
    rnzProgramme {
      progID = 2018692632L
      title = "RNZ Programme 2018692632"
      subTitle = "Test RNZUtils Programme"
      imageID = R.drawable.ic_audiotrack_dark
    }

    menu {
      // Points at the same programme ID as above, but as a plain playable menu with a remote
      // image.
      mediaID = "nzrp://media/rnz/programme/2018692632"
      title = "Test Link"
      subTitleID = R.string.subtitle_national_radio_32
      playable = true
      imageURI = "https://www.rnz.co.nz/brand-images/rnz-national.jpg"
    }


    menu {
      mediaID = "$ID_TESTS_PREFIX/bbking"
      title = "Test MP3"
      subTitle = "BBKing Mp3"
      uri = "http://192.168.1.2/music/BB%20King/Why%20I%20Sing%20The%20Blues/B.B.%20King%20-%20Why%20I%20Sing%20The%20Blues.mp3"
      imageID = R.drawable.ic_radio
      playable = true
    }

    menu {
      mediaID = "$ID_TESTS_PREFIX/aldus"
      title = "Opus Test"
      subTitle = "Aldus Harding OPUS"
      playable = true
      uri =
        "http://192.168.1.2/music/Aldus%20Harding/2019%20Designer/02%20-%20Designer.opus"
      imageID = R.drawable.ic_audiotrack_dark
    }

    menu {
      mediaID = "$ID_TESTS_PREFIX/bluenile"
      title = "Flac Test"
      subTitle = "Blue Nile"
      playable = true
      uri =
        "http://192.168.1.2/music/Blue%20Nile%2CThe/1984%20A%20Walk%20Across%20The%20Rooftops/04%20-%20Stay.flac"
      imageID = R.drawable.ic_audiotrack_dark

    }

    menu {
      mediaID = "$ID_TESTS_PREFIX/shortoga"
      title = "Short OGA"
      subTitle = "Short oga file"
      playable = true
      uri = "https://files.example/media/tests/test.oga"
      imageID = R.drawable.ic_audiotrack_dark
    }

    menu {
      // Same URI as the previous entry under a different media ID, giving two distinct playable
      // items for one file.
      mediaID = "$ID_TESTS_PREFIX/shortoga2"
      title = "Short OGA2"
      subTitle = "Same oga file"
      playable = true
      uri = "https://files.example/media/tests/test.oga"
      imageID = R.drawable.ic_audiotrack_dark
    }
  }
}
