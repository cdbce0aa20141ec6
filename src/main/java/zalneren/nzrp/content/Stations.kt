/*
 * Declares two browsable station groups as extension functions on MediaItemBuilder. Each function
 * calls menu once for the group and once more inside it for every station. Each group block sets
 * an identifier under the content path and takes its title, subtitle and icon from Android
 * resources. Each station block sets literal text, a website, artwork, a stream uri and an
 * identifier under the media path. A caller adds a group by invoking nzStations or moreStations
 * inside its own builder scope, and the two functions share no state.
 */
package zalneren.nzrp.content

import zalneren.media.content.MediaItemBuilder
import zalneren.media.content.MediaItemDSL
import zalneren.media.content.menu
import zalneren.nzrp.R

/**
 * Builds the New Zealand stations menu inside the receiver builder. Each nested menu block with
 * playable = true is a station entry, not a submenu.
 */
@MediaItemDSL
fun MediaItemBuilder.nzStations() =
  menu {
    // The content segment marks this as a group. Station identifiers below use the media segment
    // followed by this group's name and then the station's own name. A new entry should follow
    // that form with a name that no other entry in the file uses; every identifier here is
    // currently distinct.
    mediaID = "nzrp://content/nzstations"
    // Group labels and icons are resource IDs, so they resolve through Android resources. Station
    // names, by contrast, are plain strings assigned to title and subTitle.
    titleID = R.string.title_nz_stations
    subTitleID = R.string.subtitle_nz_stations
    imageID = R.drawable.ic_kiwi

    // This is the first of nine station entries in the New Zealand group. Each sets playable =
    // true, which the KDoc above treats as the mark of a station rather than a submenu.
    menu {
      mediaID = "nzrp://media/nzstations/metalradio"
      website = "http://www.metalradio.co.nz/"
      title = "Metal Radio"
      subTitle = "New Zealand's Premiere Metal Radio Station, on the (digital) air since 2011!"
      uri = "http://curiosity.shoutca.st:9073/stream"
      imageURI = "https://media.example/nzrp/metalradio.png"
      playable = true
    }


    menu {
      mediaID = "nzrp://media/nzstations/andhowfm"
      website = "https://andhow.fm/"
      title = "andHow.FM"
      subTitle = "GotIndie?"
      // Some uri values name playlist files ending in .m3u or .pls rather than an audio stream,
      // here and in several entries of the second group. Whatever reads uri therefore receives
      // both kinds.
      uri = "http://www.andhow.fm/playlists/andhow.m3u"
      imageURI = "https://media.example/nzrp/andhowheader1.png"
      playable = true
    }


    menu {
      mediaID = "nzrp://media/nzstations/95bfm"
      website = "http://95bfm.com/"
      title = "95bFM"
      subTitle = "Auckland's loudest charity"
      uri = "http://streams.95bfm.com/stream95"
      imageURI = "http://www.95bfm.co.nz/sites/all/themes/bfm_ui/favicons/favicon-196x196.png"
      playable = true
    }

    menu {
      mediaID = "nzrp://media/nzstations/RadioActive"
      website = "http://www.radioactive.fm/"
      title = "RADIOACTIVE"
      subTitle = "88.6 FM FCKN@"
      uri = "http://stream.radioactive.fm:8000/ractive"
      imageURI =
        "http://www.radioactive.fm/wp-content/uploads/2013/12/RadioActive-Header-Logo.jpg"
      playable = true
    }
    menu {
      mediaID = "nzrp://media/nzstations/radioone"
      website = "http://www.r1.co.nz"
      title = "Radio One"
      subTitle = "91FM in Dunedin"
      uri = "http://stream.r1.co.nz:8090/r1-high.mp3"
      imageURI =
        "http://www.r1.co.nz/images/favicons/apple-touch-icon-57x57.png"
      playable = true
    }

    // Property order varies between blocks. Every station block in the file assigns the same seven
    // properties: mediaID, website, title, subTitle, uri, imageURI and playable.
    menu {
      mediaID = "nzrp://media/nzstations/tarana"
      playable = true
      website = "http://tarana.co.nz"
      subTitle = "Your Indian Radio"
      title = "Radio Tarana"
      uri = "http://peridot.streamguys.com:7150/Tarana.aac"
      imageURI =
        "https://www.stuff.co.nz/tarana/_jcr_content/section-logo/logo-image.img.png/1539036926568.png"
    }

    menu {
      playable = true
      mediaID = "nzrp://media/nzstations/sleepradio"
      website = "https://www.sleepradio.co.nz/"
      subTitle = "Broadcasting live from Te Aroha in New Zealand to the whole world"
      title = "Sleep Radio"
      uri = "http://203.0.113.138:8169"
      imageURI = "https://media.example/media/nzrp/sleepradio.png"
    }

    menu {
      playable = true
      mediaID = "nzrp://media/nzstations/eastfm"
      website = "http://www.eastfm.nz/"
      subTitle = "We've got you covered!"
      title = "East FM NZ"
      uri = "http://listen.eastfm.nz/stream.mp3"
      imageURI = "https://cdn-radiotime-logos.tunein.com/s155609q.png"
    }


    menu {
      playable = true
      mediaID = "nzrp://media/nzstations/maifm"
      website = "http://www.maifm.co.nz"
      subTitle = "The Hottest Hip Hop & RnB"
      title = "Mai"
      uri = "http://tunein-icecast.mediaworks.nz/maifm_128kbps"
      imageURI = "https://media.example/nzrp/mai.png"
    }
  }


/**
 * Builds a second group of six playable stations in the same shape as nzStations, with identifiers
 * under the morestations segment.
 */
@MediaItemDSL
fun MediaItemBuilder.moreStations() =
  menu {
    mediaID = "nzrp://content/morestations"
    titleID = R.string.title_more_stations
    subTitleID = R.string.subtitle_more_stations
    // This group uses a different drawable from the first so that the two groups show distinct
    // icons.
    imageID = R.drawable.ic_radio

    menu {
      mediaID = "nzrp://media/morestations/radioshe"
      title = "SHE Radio"
      subTitle = "Classic Rock Florida"
      website = "http://www.radioshe.com/"
      imageURI = "http://shemiamiradio.com/graphics/WSHE-she-radio-logo.png"
      uri = "http://sheradio1055.com/ListenLive.m3u"
      playable = true
    }

    menu {
      mediaID = "nzrp://media/morestations/wruv"
      title = "WRUV"
      subTitle = "90.1 fm Burlington VT"
      website = "http://wruv.org"
      imageURI = "http://wruv.org/wp-content/uploads/2015/01/wruv-logo-300-1.png"
      uri = "http://icecast.uvm.edu:8005/wruv_fm_128"
      playable = true
    }

    menu {
      mediaID = "nzrp://media/morestations/wfuv"
      title = "WFUV"
      subTitle = "Music discovery starts here"
      website = "http://wfuv.org"
      imageURI = "http://www.wfuv.org/sites/default/files/logo_0.png"
      uri = "http://onair.wfuv.org/onair-hi"
      playable = true
    }

    menu {
      mediaID = "nzrp://media/morestations/kexp"
      title = "KEXP"
      subTitle = "KEXP 90.3 FM Seattle"
      website = "http://kexp.org"
      imageURI = "https://media.example/nzrp/kexp.png"
      uri = "http://live-aacplus-64.kexp.org/kexp64.aac"
      playable = true
    }

    menu {
      mediaID = "nzrp://media/morestations/wcpe"
      playable = true
      website = "http://theclassicalstation.org"
      subTitle = "Great Classical Music 24 Hours a Day"
      title = "WCPE"
      uri = "http://www.theclassicalstation.org/audio/wcpe.pls"
      imageURI = "https://media.example/nzrp/wcpe.jpg"
    }

    menu {
      // This is the last entry of the second group. Its uri, like the WCPE entry's above, points
      // at a .pls playlist rather than a direct stream.
      mediaID = "nzrp://media/morestations/irishpubradio"
      playable = true
      website = "http://www.irishpubradio.com/"
      subTitle = "A reliable source of craic"
      title = "Irish Pub Radio"
      uri = "http://www.irishpubradio.com/streams1/listen.pls"
      imageURI = "http://www.irishpubradio.com/images/logo.png"
    }

  }
