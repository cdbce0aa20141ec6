/*
 * Keeps a sliding panel's two child fragments, bottom controls and full controls, in line with the
 * SlidingUpPanelLayout's state. onActivityCreated registers this fragment as the panel's listener
 * and applies the current state once. After that, onPanelStateChanged creates or removes the
 * children, and onPanelSlide cross-fades their containers. Whether full controls existed is saved
 * with the instance state and restored in onViewCreated.
 */
package zalneren.nzrp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import zalneren.nzrp.R

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(SlidingPanelFragment::class.java)

class SlidingPanelFragment : Fragment(), SlidingUpPanelLayout.PanelSlideListener {
  /**
   * return the full controls fragment, or null if not found
   */
  val fullControls: FullControlsFragment?
    get() {
      // The as? cast yields null both when the container is empty and when it holds another
      // fragment type.
      return childFragmentManager.findFragmentById(R.id.full_controls) as? FullControlsFragment
    }

  val bottomControls: BottomControlsFragment?
    get() {
      return childFragmentManager.findFragmentById(R.id.bottom_controls) as? BottomControlsFragment
    }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    return inflater.inflate(R.layout.sliding_panel, container, false)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    log.error("onSaveInstanceState() fullControls: ${fullControls != null}")

    // This flag is read back in onViewCreated, and it is true only when a full controls fragment
    // sat in its container at save time.
    outState.putBoolean("fullScreen", fullControls != null)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    log.error("onViewCreated() state: $savedInstanceState")

    // A missing bundle or key counts as false, so on a fresh start the children are left to
    // onPanelStateChanged.
    if (savedInstanceState?.getBoolean("fullScreen") == true) {
      log.warn("found fullScreen in state")
      removeBottomControls()
      createFullControls()
    }

  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The panel is looked up in the activity's view tree, not this fragment's, and activity!!
    // throws if the fragment is detached.
    val slidingLayout = activity!!.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
    log.error("onActivityCreated() slidingLayout $slidingLayout")

    slidingLayout.addPanelSlideListener(this)

    // The listener only reports changes, so the current panel state is applied once here to match
    // the fragments to it; previousState is null. Posted, so that after a rotation it is the state
    // the layout restores (silently, after this) that is applied.
    slidingLayout.post {
      onPanelStateChanged(slidingLayout, null, slidingLayout.panelState)
    }
  }

  override fun onPanelSlide(panel: View?, slideOffset: Float) {
    // At offset 0 the alphas stay unchanged; an offset of 0.25 gives the bottom controls 0.75 and
    // the full controls 0.25.
    if (slideOffset > 0) {
      requireView().findViewById<FrameLayout>(R.id.bottom_controls).alpha = 1 - slideOffset
      requireView().findViewById<FrameLayout>(R.id.full_controls).alpha = slideOffset
    }
  }

  private fun createFullControls() {
    // A fragment is added only when none is found in the container, so repeated state callbacks
    // don't stack a second one.
    if (fullControls == null) {
      val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
      log.debug("created now playing fragment")
      transaction.replace(R.id.full_controls, FullControlsFragment())
      transaction.commit()
    }
  }

  private fun createBottomControls() {
    if (bottomControls == null) {
      val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
      log.debug("created bottom_controls fragment")
      transaction.replace(R.id.bottom_controls, BottomControlsFragment())
      transaction.commit()
    }
  }

  // COLLAPSED and HIDDEN keep only the bottom controls and EXPANDED keeps only the full controls,
  // while any other settled state changes nothing.
  override fun onPanelStateChanged(
    panel: View?,
    previousState: SlidingUpPanelLayout.PanelState?,
    newState: SlidingUpPanelLayout.PanelState
  ) {
    log.error("onPanelStateChanged() $previousState -> $newState")

    // On entering DRAGGING both children are made so the cross-fade has both to show, except that
    // a drag starting from HIDDEN skips the full controls.
    if (newState == SlidingUpPanelLayout.PanelState.DRAGGING && previousState != SlidingUpPanelLayout.PanelState.DRAGGING) {
      log.trace("started dragging")
      if (previousState != SlidingUpPanelLayout.PanelState.HIDDEN) {
        createFullControls()
      }
      createBottomControls()
    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
      removeFullControls()
      createBottomControls()
    } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
      createFullControls()
      removeBottomControls()
    } else if (newState == SlidingUpPanelLayout.PanelState.HIDDEN) {
      removeFullControls()
      createBottomControls()
    }
  }

  private fun removeFullControls() {
    // The let block runs only when the fragment is found, so removing an absent child does
    // nothing.
    fullControls?.let { fragment ->
      val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
      log.trace("removing full controls")
      transaction.remove(fragment)
      transaction.commit()
    }
  }

  private fun removeBottomControls() {
    bottomControls?.let { fragment ->
      val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
      log.trace("removing bottom controls")
      transaction.remove(fragment)
      transaction.commit()
    }
  }
}
