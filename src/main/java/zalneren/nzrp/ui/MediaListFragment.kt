/*
 * Shows the children of one media ID as a list, loading them through a MediaItemViewModel built
 * from the navigation argument and redrawing each time its mediaItem LiveData emits. Row taps and
 * long-presses go from the adapter callbacks to the host activity when it implements
 * ActivityInterface, and a long-press can create a shortcut. Swiping is turned on per emitted
 * item, only for editable ones, and a swipe removes that row's item from the player's playlist.
 * The activity is handed to the view model in onViewCreated and cleared in onDestroyView, so the
 * model holds it only while a view exists.
 */
package zalneren.nzrp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zalneren.nzrp.R
import zalneren.nzrp.content.URI_CONTENT_PLAYLIST
import zalneren.nzrp.help.helpSwipeToRemove
import zalneren.nzrp.viewmodels.ActivityModel
import zalneren.nzrp.viewmodels.MediaItemViewModel
import zalneren.nzrp.viewmodels.model
import org.slf4j.LoggerFactory

class MediaListFragment : Fragment() {
  val args: MediaListFragmentArgs by navArgs()
  /**
   * The activity!! throws if this is first read while the fragment is detached;
   * onCreateOptionsMenu is where it is first read.
   */
  private val activityModel: ActivityModel by lazy { activity!!.model() }
  /**
   * Scoped to this fragment, so the model and its loaded item survive view recreation for the same
   * mediaID.
   */
  val model: MediaItemViewModel by viewModels {
    MediaItemViewModel.Factory(this, args.mediaID)
  }

  /**
   * Null when the host does not implement ActivityInterface, so every call made through it then
   * does nothing.
   */
  private val activityInterface: ActivityInterface?
    get() = activity as? ActivityInterface

  /**
   * Built once with the fragment, so the same adapter is attached again to each recreated
   * RecyclerView.
   */
  private val listAdapter = MediaListAdapter(object : MediaListAdapter.ItemCallbacks {
    override fun onItemClicked(holder: MediaListAdapter.MediaItemViewHolder) {
      activityInterface?.onMediaItemClicked(holder.mediaItem)
    }

    override fun onItemLongClicked(holder: MediaListAdapter.MediaItemViewHolder): Boolean {
      this@MediaListFragment.onItemLongClicked(holder)
      // Returning true consumes the long click, so it is not also handled as a plain click.
      return true
    }
  })

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.medialist_fragment, container, false)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this, onCreateOptionsMenu is never called for this fragment.
    setHasOptionsMenu(true)
  }


  private fun onItemLongClicked(holder: MediaListAdapter.MediaItemViewHolder) {
    log.trace("onItemLongCLicked() $holder")

    // The popup is anchored to the row's subtitle view; context!! throws if the fragment is
    // detached.
    val popupMenu = PopupMenu(context!!, holder.itemView.findViewById<TextView>(R.id.subtitle))
    popupMenu.inflate(R.menu.media_item_menu)
    popupMenu.setOnMenuItemClickListener {
      if (it.itemId == R.id.action_create_shortcut) {
        activityInterface?.createShortcut(holder)
      }
      // Every menu click is reported as handled, including items other than the shortcut action.
      true
    }
    popupMenu.show()

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    model.context = activity as AppCompatActivity
    requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
      layoutManager = LinearLayoutManager(this@MediaListFragment.context)
      adapter = listAdapter
    }

    val touchHelper = TouchHelperCallback()
    ItemTouchHelper(touchHelper).attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recycler_view))

    // A failed load is reported as MainActivity reports a failed play.
    model.error.observe(viewLifecycleOwner, Observer {
      AlertDialog.Builder(requireContext())
        .setTitle(R.string.title_error)
        .setMessage(it.message)
        .show()
    })

    // Null children mean the item is not loaded yet, so the progress bar stays shown until an
    // emission carries children.
    model.mediaItem.observe(viewLifecycleOwner, Observer { item ->

      log.warn("new menu $item child count: ${item.children?.size}")

      activityInterface?.setToolbarTitle(item.title)


      val children = item.children

      if (children != null) {
        // swipe to remove only for editable lists
        touchHelper.isEnabled = item.editable

        // Hidden children get no row, so three children with one hidden show two rows.
        listAdapter.submitList(children.toList().filter { !it.hidden })
        requireView().findViewById<LinearLayout>(R.id.progress_bar).visibility =
          View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility =
          View.VISIBLE

        // This checks the unfiltered children, so a list holding only hidden items still shows the
        // swipe hint.
        if (touchHelper.isEnabled && children.isNotEmpty()) {
          helpSwipeToRemove()
        }
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Drops the activity reference so the model keeps none once the view is gone.
    model.context = null
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    log.warn("onCreateOptionsMenu() playlistEmpty:${activityModel.player.playlistEmpty.value} mediaID: ${args.mediaID}")

    inflater.inflate(R.menu.medialist_fragment, menu)
    menu.findItem(R.id.action_clear_playlist)?.apply {
      // Clearing the playlist is offered only when this list is showing the playlist URI.
      isVisible = (args.mediaID == URI_CONTENT_PLAYLIST)
    }
    menu.findItem(R.id.action_refresh)?.apply {
      isVisible = false
    }
    super.onCreateOptionsMenu(menu, inflater)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {

      R.id.action_refresh -> {
        model.refresh(activity as AppCompatActivity)
        return true
      }

    }
    return super.onOptionsItemSelected(item)
  }


  /**
   * Drag directions are 0, so only horizontal swipes in either direction are set up.
   */
  inner class TouchHelperCallback :ItemTouchHelper.SimpleCallback(
    0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
  ){
     /**
      * Starts false so rows cannot be swiped before the first item with children arrives.
      */
     var isEnabled = false

    override fun isItemViewSwipeEnabled(): Boolean {
      return isEnabled
    }


    override fun onMove(
      recyclerView: RecyclerView,
      viewHolder: RecyclerView.ViewHolder,
      target: RecyclerView.ViewHolder
    ): Boolean {
      return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
      log.warn("onSwiped() $viewHolder")
      // The cast throws if the swiped holder is of any other type.
      val swipedItem =
        (viewHolder as MediaListAdapter.MediaItemViewHolder).mediaItem
      model.player.removeFromPlaylist(swipedItem)
    }
  }
}

private val log = LoggerFactory.getLogger(MediaListFragment::class.java)
