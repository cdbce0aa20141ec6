/*
 * Shows MediaItem rows in a RecyclerView and sends row clicks and long clicks to the ItemCallbacks
 * passed in. DIFF_CALLBACK matches items by mediaID and sends a TEXT_CHANGED payload when the
 * title or subtitle differs, so the holder refreshes only its text views. A full bind sets the
 * text, hides and tints the playlist state view, then picks an icon. The icon is a resource
 * drawable when one is resolved; otherwise Glide loads the image over a folder or radio
 * placeholder.
 */
package zalneren.nzrp.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import zalneren.media.domain.MediaItem
import zalneren.nzrp.R
import zalneren.util.resource.resolveDrawableURI
import zalneren.util.resource.toDisplayText
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger(MediaListAdapter::class.java)

class MediaListAdapter(
  val itemCallbacks: ItemCallbacks
) : ListAdapter<MediaItem, MediaListAdapter.MediaItemViewHolder>(DIFF_CALLBACK) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaItemViewHolder {
    val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.mediaitem_fragment, parent, false) as ViewGroup

    return MediaItemViewHolder(view, itemCallbacks)
  }

  // Replace the contents of a view (invoked by the layout manager)
  override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
    // Delegates with an empty payload list, which makes the holder do a full bind.
    onBindViewHolder(holder, position, mutableListOf())
  }

  override fun onBindViewHolder(holder: MediaItemViewHolder,
                                position: Int,
                                payloads: MutableList<Any>) {

    holder.onBind(getItem(position), payloads)
  }


  interface ItemCallbacks {

    fun onItemClicked(holder: MediaItemViewHolder)
    fun onItemLongClicked(holder: MediaItemViewHolder): Boolean
  }

  class MediaItemViewHolder(itemView: ViewGroup, itemCallbacks: ItemCallbacks) :
      RecyclerView.ViewHolder(itemView) {

    val context = itemView.context
    val iconSize = context.resources.getDimension(R.dimen.media_item_icon_size)
    /**
     * Rounds toward zero: a 48px icon gives a 6px corner radius.
     */
    val iconCornerRadius = (iconSize / 8).toInt()
    /**
     * Set at the start of each non-null bind; every set helper, setIcon and the load builders read
     * it, so calling them before the first bind throws.
     */
    lateinit var mediaItem: MediaItem

    init {
      itemView.setOnClickListener {
        itemCallbacks.onItemClicked(this)
      }
      itemView.setOnLongClickListener {
        // The returned Boolean tells the view whether the long click was consumed.
        itemCallbacks.onItemLongClicked(this)
      }
    }

    private fun setPlaying() {
      itemView.findViewById<ImageView>(R.id.state_in_playlist).let { imageView ->
        imageView.setTint(android.R.color.white)
      }
    }

    private fun setTitle() {

      // A null display text becomes empty, so a recycled row never keeps the previous item's
      // title.
      itemView.findViewById<TextView>(R.id.title).let { textView ->
        textView.text = mediaItem.title.toDisplayText(context) ?: ""
      }
    }

    private fun setSubtitle() {

      itemView.findViewById<TextView>(R.id.subtitle).let { textView ->
        textView.text = mediaItem.subTitle.toDisplayText(context) ?: ""
      }
    }

    private fun setInPlaylist() {
      itemView.findViewById<ImageView>(R.id.state_in_playlist).let { imageView ->
        imageView.visibility = View.GONE
      }
    }

    fun onBind(item: MediaItem?, payloads: MutableList<Any>) {

      // A null item clears only the title and leaves mediaItem, the subtitle and the icon as they
      // were.
      if (item == null) {
        itemView.findViewById<TextView>(R.id.title).let { textView ->
          textView.text = ""
        }
        return
      }

      this.mediaItem = item

      // Partial bind: only the sections named in the payloads are refreshed and the icon is not
      // reloaded, so text edits do not restart an image load.
      if (payloads.isNotEmpty()) {
        log.trace("binding ${item.mediaID} with payloads $payloads")
        if (payloads.contains(Payload.TEXT_CHANGED)) {
          setTitle()
          setSubtitle()
        }
        if (payloads.contains(Payload.STATE_CHANGED)) {
          setPlaying()
          setInPlaylist()
        }
        return
      }
      // setPlaying runs after setInPlaylist; both act on the same state view, which ends up hidden
      // and tinted white.
      setTitle()
      setSubtitle()
      setInPlaylist()
      setPlaying()
      setIcon()
    }


    fun setIcon() {
      val image = mediaItem.image
      val resolvedDrawable =
          if (image == null)
            // With no image a nonzero resource id is chosen, so the resource branch below is
            // always taken.
            if (mediaItem.browsable) R.drawable.ic_folder else R.drawable.ic_radio
          else {
            image.resolveDrawableURI(context)
          }


      // Shown while Glide loads; the !! throws if the drawable cannot be loaded.
      val placeholder = ResourcesCompat.getDrawable(context.resources,
          if (mediaItem.browsable) R.drawable.ic_folder else R.drawable.ic_radio, context.theme)!!


      // Nonzero is a drawable resource id; 0 means the image must be fetched through Glide.
      if (resolvedDrawable != 0) {
        itemView.findViewById<ImageView>(R.id.icon).let { imageView ->
          imageView.setTint(R.color.colorPrimaryLight)
          imageView.setImageDrawable(
              ResourcesCompat.getDrawable(context.resources, resolvedDrawable, context.theme))
        }
      } else {
        // Clears any tint left by a resource icon so the loaded picture keeps its own colors.
        itemView.findViewById<ImageView>(R.id.icon).let { imageView ->
          imageView.setTint(0)
        }

        loadImage()
            .placeholder(placeholder)
            .into(itemView.findViewById<ImageView>(R.id.icon))
      }
    }

    /**
     * Returns an unstarted request; the caller adds the placeholder and target. DATA caches the
     * source data, so the rounded-corner transform is applied again when the image is read from
     * cache.
     */
    fun loadImage() =
        Glide.with(itemView.context)
            .load(mediaItem.image)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(RoundedCorners(iconCornerRadius))

    fun loadBitmap() =
        Glide.with(itemView.context)
            .asBitmap()
            .load(mediaItem.image)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(RoundedCorners(iconCornerRadius))

  }


  companion object {

    enum class Payload {
      TEXT_CHANGED,
      STATE_CHANGED
    }

    val DIFF_CALLBACK: DiffUtil.ItemCallback<MediaItem> =
        object : DiffUtil.ItemCallback<MediaItem>() {
          // Identity is the mediaID alone; other fields decide only whether the row is rebound.
          override fun areItemsTheSame(oldItem: MediaItem, newItem: MediaItem): Boolean {
            return oldItem.mediaID == newItem.mediaID
          }

          // DiffUtil calls this only for the same mediaID with differing contents. Contents
          // compare only the title and subtitle, so in practice this returns TEXT_CHANGED.
          override fun getChangePayload(oldItem: MediaItem, newItem: MediaItem): Any? {
            return if (oldItem.title != newItem.title || oldItem.subTitle != newItem.subTitle) {
              Payload.TEXT_CHANGED
            } else {
              null
            }
          }

          // Changes to the image or browsable flag alone do not rebind the row.
          override fun areContentsTheSame(oldItem: MediaItem,
                                          newItem: MediaItem): Boolean {
            return oldItem.title == newItem.title
                && oldItem.subTitle == newItem.subTitle

          }
        }
  }

}


/**
 * tint is a color resource id, resolved against the context theme.
 */
fun Drawable.setTint(context: Context, tint: Int) {
  DrawableCompat.setTintList(this, ColorStateList.valueOf(
      ResourcesCompat.getColor(context.resources, tint, context.theme)
  ))
}


fun ImageView.setTint(tint: Int) {

  // 0 removes the tint list entirely instead of resolving a color.
  val list = if (tint != 0)
    ColorStateList.valueOf(ResourcesCompat.getColor(context.resources, tint,
        context.theme))
  else null
  ImageViewCompat.setImageTintList(this, list)
}
