// Stand-in for media3: a player's view. It draws no controls; a tap shows or hides the controller.
package androidx.media3.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

open class PlayerView(context: Context) : FrameLayout(context) {
  /**
   * Both start false here, while media3's PlayerView starts with useController and
   * controllerHideOnTouch true.
   */
  var useController = false
  var controllerHideOnTouch = false
  var player: Player? = null
  var isControllerFullyVisible = false
    private set
  private var controllerVisibilityListener: ControllerVisibilityListener? = null

  fun interface ControllerVisibilityListener {
    fun onVisibilityChanged(visibility: Int)
  }

  fun setShowNextButton(show: Boolean) {}

  fun setShowPreviousButton(show: Boolean) {}

  fun setShowBuffering(showBuffering: Int) {}

  fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
    controllerVisibilityListener = listener
  }

  override fun performClick(): Boolean {
    if (useController && (!isControllerFullyVisible || controllerHideOnTouch)) {
      isControllerFullyVisible = !isControllerFullyVisible
      controllerVisibilityListener?.onVisibilityChanged(if (isControllerFullyVisible) View.VISIBLE else View.GONE)
    }
    return super.performClick()
  }

  companion object {
    const val SHOW_BUFFERING_ALWAYS = 2
  }
}
