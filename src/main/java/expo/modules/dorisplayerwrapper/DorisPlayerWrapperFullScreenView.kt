/*
 * Shows a black full-screen dialog that hosts a player view it is given, with an exit button in
 * the top-end corner. Construction builds the layout, adds the button and the player, and shows
 * the dialog at once. Any dismissal, including the exit button, calls onFullScreenEnd with this
 * dialog. removePlayerView detaches the player from the dialog's layout.
 * controllerVisibilityChanged copies the controller's visibility onto the exit button, so both
 * show and hide together.
 */
package expo.modules.dorisplayerwrapper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.setPadding

class DorisPlayerWrapperFullScreenView(private val context: Context, private val playerView: View,
                                       controllerVisibility: Int,
                                       onFullScreenEnd: (view: DorisPlayerWrapperFullScreenView) -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    private val containerLayout: FrameLayout
    private val exitFullScreen: Button

    @Suppress("DEPRECATION")
    private fun px(dimension: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension.toFloat(), context.resources.displayMetrics).toInt();
    }

    init {
        containerLayout = FrameLayout(context)
        this.setContentView(containerLayout, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        containerLayout.setBackgroundColor(Color.BLACK)

        exitFullScreen = Button(context)
        val buttonSize = px(40)
        val params = FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.END)
        // These margins are raw pixels, unlike the button size, which is converted from dp.
        params.setMargins(30, 30, 30, 30)
        exitFullScreen.layoutParams = params
        val drawable = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.ic_fullscreen_exit_32dp,
            context.theme
        )
        // The !! throws if the icon resource cannot be loaded. Explicit bounds are needed because
        // setCompoundDrawables draws with the drawable's own bounds, here matching the button
        // size.
        drawable!!.setTint(Color.WHITE)
        drawable.bounds = Rect(0, 0, buttonSize, buttonSize)
        // Zero padding lets the icon, sized to the button, fill it without being shifted.
        exitFullScreen.setPadding(0)
        exitFullScreen.setCompoundDrawables(drawable, null, null, null)
        exitFullScreen.setBackgroundResource(R.drawable.fullscreen_exit_background)
        exitFullScreen.setOnClickListener {
            dismiss()
        }
        // controllerVisibility is a View visibility constant, so the button starts out matching
        // the controller.
        exitFullScreen.visibility = controllerVisibility

        containerLayout.addView(exitFullScreen)

        containerLayout.addView(playerView)

        // The listener is set before show() so it covers every later dismissal, such as a back
        // press.
        setOnDismissListener {
            onFullScreenEnd(this)
        }

        show()
    }

    fun removePlayerView() {
        containerLayout.removeView(playerView)
    }

    fun controllerVisibilityChanged(visibility: Int) {
        exitFullScreen.visibility = visibility
    }
}
