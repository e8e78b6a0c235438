/*
 * Hosts a DorisPlayerWrapperView inside an Expo view and turns the player's callbacks into
 * JavaScript events. The init block builds the player with the anonymous PlayerCallbacks object,
 * and each callback fires one EventDispatcher with a small map payload. The public playerView is
 * what the module's props write to. Every requestLayout also queues a runnable that measures and
 * lays out the container at its current bounds.
 */
package expo.modules.dorisplayerwrapper

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class DorisPlayerWrapperContainerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    val onPlaybackStopped by EventDispatcher()
    val onPositionChanged by EventDispatcher()
    val onPlaybackFailed by EventDispatcher()
    val onAndroidFullScreenChanged by EventDispatcher()
    val onAndroidControllerVisibilityChanged by EventDispatcher()
    /**
     * Payload keys are what JavaScript reads, e.g. onPositionChanged(42) emits {"position": 42},
     * while a stop emits an empty map. This property is declared above init, and Kotlin runs
     * initializers in declaration order, so it is already set when init passes it to the player.
     */
    private val callbacks = object: DorisPlayerWrapperView.PlayerCallbacks {
        override fun onPlaybackStopped() {
            this@DorisPlayerWrapperContainerView.onPlaybackStopped(emptyMap<String, Any>())
        }
        override fun onPositionChanged(newPosition: Int) {
            this@DorisPlayerWrapperContainerView.onPositionChanged(mapOf("position" to newPosition))
        }
        override fun onPlaybackFailed(reason: String) {
            this@DorisPlayerWrapperContainerView.onPlaybackFailed(mapOf("reason" to reason))
        }
        override fun onFullScreenChanged(isFullScreen: Boolean) {
            this@DorisPlayerWrapperContainerView.onAndroidFullScreenChanged(mapOf(
                "isFullScreen" to isFullScreen
            ))
        }
        override fun onControllerVisibilityChanged(isVisible: Boolean) {
            this@DorisPlayerWrapperContainerView.onAndroidControllerVisibilityChanged(mapOf(
                "isVisible" to isVisible
            ))
        }
    }
    public val playerView: DorisPlayerWrapperView

    /**
     * EXACTLY specs built from the current width and height force children to that size without
     * waiting on the parent. The layout then reuses the same left, top, right and bottom.
     */
    private val mLayoutRunnable = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    init {
        playerView = DorisPlayerWrapperView(context, callbacks)
        playerView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // MATCH_PARENT params make the player fill the container once the posted layout pass runs.
        addView(playerView)
    }

    override fun requestLayout() {
        super.requestLayout()

        // This view relies on a measure + layout pass happening after it calls requestLayout().
        this.post(mLayoutRunnable)
    }
}
