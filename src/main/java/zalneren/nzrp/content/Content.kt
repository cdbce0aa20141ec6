/*
 * Builds the app's browse tree with a nested builder DSL. rootContent runs with the activity as
 * receiver, so every builder below gets it as its context. Each nested call adds one child menu or
 * item under the builder it is called in. The root is the node given ID_MEDIA_ROOT.
 */
package zalneren.nzrp.content

import androidx.appcompat.app.AppCompatActivity
import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.menu
import zalneren.media.content.rootMenu
import zalneren.media.content.mediastore.mediaStore
import zalneren.nzrp.BuildConfig
import zalneren.nzrp.R
import zalneren.nzrp.content.rnz.rnzConcert128
import zalneren.nzrp.content.rnz.rnzConcert32
import zalneren.nzrp.content.rnz.rnzInternational32
import zalneren.nzrp.content.rnz.rnzInternational64
import zalneren.nzrp.content.rnz.rnzNational128
import zalneren.nzrp.content.rnz.rnzNational32
import zalneren.nzrp.content.rnz.rnzNational64
import zalneren.nzrp.content.rnz.rnzNews
import zalneren.nzrp.content.rnz.rnzPodcasts
import zalneren.nzrp.content.rnz.rnzProgrammeSupport
import zalneren.nzrp.content.rnz.rnzWebsite
import zalneren.nzrp.content.somafm.somafm
import zalneren.nzrp.content.tests.testContent

/**
 * Used as the mediaID of the root menu below.
 */
const val ID_MEDIA_ROOT = "/"

const val URI_HISTORY = "nzrp://content/history"

const val URI_PREFIX_MORE_STATIONS = "nzrp://media/morestations"

const val URI_PREFIX_NZ_STATIONS = "nzrp://media/nzstations"

const val URI_SETTINGS = "nzrp://content/settings"

/**
 * Inside run, this is the activity, so rootMenu(this) passes the activity on as the context of the
 * tree.
 */
fun rootContent(context: AppCompatActivity): MediaItemBuilder = context.run {

    rootMenu(this) {
        mediaID = ID_MEDIA_ROOT

        titleID = R.string.app_name

        menu {
            // The RNZ rows are grouped under this one browse id, and each rnz call adds one child
            // row to it.
            mediaID = "nzrp://content/rnz"
            titleID = R.string.title_rnz_content
            subTitleID = R.string.subtitle_rnz_content
            imageURI = "https://www.rnz.co.nz/brand-images/rnz-national.jpg"

            rnzWebsite()
            rnzNews()
            rnzPodcasts()
            rnzNational32()
            rnzInternational32()
            rnzConcert32()
            rnzNational64()
            rnzInternational64()
            rnzNational128()
            rnzConcert128()
            rnzProgrammeSupport()
        }

        // An empty block leaves every SomaFMBuilder setting at its default.
        somafm {  }

        nzStations()
        moreStations()

        // The titles here are literal strings rather than string resources like the rows above, so
        // they are not localised.
        menu {
            title = "Local Files"
            subTitle = "Audio content from your device"

            mediaStore {
                title = "Media Store"
                subTitle = "Organised collection of local audio"
                browsable = true
            }

            files {
                titleID = R.string.title_local_files
                subTitleID = R.string.subtitle_local_files
                // The files browser starts at this fixed path, and browsable marks the row as one
                // to open rather than play.
                path = "/sdcard/"
                browsable = true
            }

        }

        // Test content appears only in debug builds.
        if (BuildConfig.DEBUG) {
            testContent()
        }

        // The playlist is still built into the tree, with hidden set.
        playlist {
            hidden = true
        }
        // The history row gets the default empty block and shares this builder's context, as
        // History.kt defines.
        history()
        settings()


    }
}
