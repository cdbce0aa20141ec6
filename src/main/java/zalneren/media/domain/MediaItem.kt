/*
 * Defines the media record that is stored by Room, serialized by Gson and passed through Parcels.
 * Gson writes only @Expose fields, with mediaID under the JSON key "id". One int, flags, packs
 * four booleans as bits, and each boolean property reads or sets its own bit without touching the
 * others. children, clickHandler and extras are kept out of the table, and none of them is written
 * to a Parcel, but Gson still writes children.
 */
package zalneren.media.domain

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Shared with the DAO query strings, so a rename here renames the queries too.
 */
const val TABLE_MEDIA_ITEM = "media_item"

const val FLAG_DEFAULTS = 0
/**
 * Each flag is a distinct power of two, so the flags combine with or and no two overlap.
 */
const val FLAG_BROWSABLE = 1
const val FLAG_PLAYABLE = 2
const val FLAG_HIDDEN = 4
const val FLAG_EDITABLE = 8

@Entity(tableName = TABLE_MEDIA_ITEM)
data class MediaItem(
    @PrimaryKey @Expose @SerializedName("id") var mediaID: String = "",
    @Expose var title: String = "",
    @Expose var subTitle: String? = null,
    @Expose var uri: String? = null,
    @Expose var flags: Int = 0,
    @Expose var image: String? = null,
    @Expose var website: String? = null,
    @Expose var parentID: String = "",
    @Expose var modified: Long = 0

) : Parcelable {
    @Ignore
    @Expose
    var children: List<MediaItem>? = null


    /**
     * For example, flags 3 (browsable and playable) becomes 11 when editable is set, and goes back
     * to 3 when it is cleared.
     */
    @MediaItemFlag
    var editable: Boolean
        get() = flags.and(FLAG_EDITABLE) != 0
        set(value) {
            flags = if (value)
                flags.or(FLAG_EDITABLE)
            else
                flags.and(FLAG_EDITABLE.inv())
        }

    @MediaItemFlag
    var hidden: Boolean
        get() = flags.and(FLAG_HIDDEN) != 0
        set(value) {
            flags = if (value)
                flags.or(FLAG_HIDDEN)
            else
                flags.and(FLAG_HIDDEN.inv())
        }

    @MediaItemFlag
    var playable: Boolean
        get() = flags.and(FLAG_PLAYABLE) != 0
        set(value) {
            flags = if (value)
                flags.or(FLAG_PLAYABLE)
            else
                flags.and(FLAG_PLAYABLE.inv())
        }

    @MediaItemFlag
    var browsable: Boolean
        get() = flags.and(FLAG_BROWSABLE) != 0
        set(value) {
            flags = if (value)
                flags.or(FLAG_BROWSABLE)
            else
                flags.and(FLAG_BROWSABLE.inv())
        }



    @Ignore
    var clickHandler: (() -> Boolean)? = null

    @Ignore
    var extras: Any? = null


    override fun describeContents(): Int {
      // Zero means the Parcel holds no file descriptors.
      return 0
    }

    /**
     * The parameter flags holds the Parcel write flags, and this.flags holds the item's bit field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mediaID)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(uri)
        parcel.writeInt(this.flags)
        parcel.writeString(image)
        parcel.writeString(website)
        parcel.writeString(parentID)
        parcel.writeLong(modified)
    }

    class Creator : Parcelable.Creator<MediaItem> {
        override fun createFromParcel(parcel: Parcel): MediaItem {
            // Fields are read in the exact order writeToParcel wrote them, and the non-null ones
            // are asserted with !!.
            return MediaItem(parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readLong())
        }

        override fun newArray(size: Int): Array<MediaItem?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MediaItem> = Creator()
    }


}
