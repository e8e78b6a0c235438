/*
 * Registers the DorisPlayerWrapper Expo module. It has a JavaScript stop function and a native
 * view backed by DorisPlayerWrapperContainerView. The view's props are forwarded to the
 * container's playerView. Its five events match the container's dispatcher properties. Lifecycle
 * hooks release a destroyed view's player and stop playback when the activity is destroyed.
 */
package expo.modules.dorisplayerwrapper

import android.graphics.Color
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorisPlayerWrapperModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("DorisPlayerWrapper")

        Function("stop") {
            println("Forcing stop player")
            // stopPlayback is called on the class itself, so it acts without a reference to any
            // view instance.
            DorisPlayerWrapperView.stopPlayback()
        }

        View(DorisPlayerWrapperContainerView::class) {
            // Each name must match an EventDispatcher property on the container for the event to
            // reach JavaScript.
            Events("onPlaybackStopped", "onPositionChanged", "onPlaybackFailed", "onAndroidFullScreenChanged", "onAndroidControllerVisibilityChanged")

            Prop("backgroundColor") { container: DorisPlayerWrapperContainerView, backgroundColor: Color ->
                container.playerView.bgColor = backgroundColor
            }

            // A null location is passed through unchanged to playVideo.
            Prop("video") { container: DorisPlayerWrapperContainerView, location: PlaybackLocation? ->
                container.playerView.playVideo(location)
            }

            Prop("showFullScreen") { container: DorisPlayerWrapperContainerView, show: Boolean? ->
                if (show != null) {
                    container.playerView.setFullScreen(show)
                }
            }

            // An unmounted view releases its player if it is the one playing.
            OnViewDestroys { container: DorisPlayerWrapperContainerView ->
                container.playerView.releaseIfPlaying()
            }
        }

        // Stops playback through the class-level call when the hosting activity is destroyed.
        OnActivityDestroys {
            DorisPlayerWrapperView.stopPlayback()
        }
    }
}
