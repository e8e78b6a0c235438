/*
 * Hosts one ExoDorisPlayerView inside a FrameLayout and ensures that only one player is live
 * across all instances, tracked by the companion's currentPlayerView. playVideo posts to the main
 * looper, releases whichever view currently owns a player, then builds a new ExoDoris, loads a
 * Source with a resume position and starts playback. Full screen moves the same playerView into a
 * DorisPlayerWrapperFullScreenView, and the dismiss lambda moves it back. releaseDoris reports the
 * final position, stops and releases the player, fires onPlaybackStopped and clears the shared
 * state. Player events drive keep-screen-on, and an error also releases the player.
 */
package expo.modules.dorisplayerwrapper

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.diceplatform.doris.ExoDoris
import com.diceplatform.doris.ExoDorisBuilder
import com.diceplatform.doris.entity.Source
import com.diceplatform.doris.entity.SourceBuilder
import com.diceplatform.doris.ui.ExoDorisPlayerView
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

@SuppressLint("ViewConstructor")
class DorisPlayerWrapperView(context: Context, private val callbacks: PlayerCallbacks) :
  FrameLayout(context) {
  /**
   * Set only by createDoris and cleared by releaseDoris, so emitCurrentPosition, stop and release
   * do nothing while it is null.
   */
  private var doris: ExoDoris? = null

  /**
   * Player view used when in full screen
   */
  private var fullScreenPlayerView: DorisPlayerWrapperFullScreenView? = null

  /**
   * Background color of the player.
   */
  var bgColor: Color? = null
    set(value) {
      field = value

      // A null color or an API level below 26 resolves to white, and the result is applied to both
      // the frame and the inner player view.
      val color = toColorInt(value)
      super.setBackgroundColor(color)

      playerView.setBackgroundColor(color)
    }

  /**
   * URL of the video currently opened by the user.
   */
  private var currentVideo: String? = null

  /**
   * Derived only from the reference, which is set in showFullScreenPlayer and set to null only
   * inside its dismiss lambda.
   */
  private val isPresentingFullScreen: Boolean
    get() = fullScreenPlayerView != null

  private val playerView: ExoDorisPlayerView

  init {
    playerView = ExoDorisPlayerView(context).apply {
      useController = true
      controllerHideOnTouch = true
      setShowNextButton(false)
      setShowPreviousButton(false)
      setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS)
      // Copies the frame's background at construction time; later bgColor assignments replace it.
      background = this@DorisPlayerWrapperView.background
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
      // Controller visibility is forwarded both to callbacks and, through
      // onControllerVisibilityChanged, to any full screen view.
      setControllerVisibilityListener(
        PlayerView.ControllerVisibilityListener { visibility -> onControllerVisibilityChanged(visibility) }
      )
    }
    this.addView(playerView)
  }

  /**
   * Open the given video.
   */
  fun playVideo(video: PlaybackLocation?) {
    if (video == null) {
      return
    }

    // Reopening the same URL is ignored; currentVideo is only updated once the posted block has
    // run.
    if (video.url == currentVideo) {
      return
    }

    // Runs on the main thread, so resignOtherPlayer inside it takes its direct branch instead of
    // blocking.
    Handler(Looper.getMainLooper()).post {
      // Releases the previous owner, which may be this view, before a new player is built.
      resignOtherPlayer()
      currentPlayerView = this

      val player = createDoris()
      player.load(createSource(video))
      player.prepare()
      player.play()

      currentVideo = video.url
    }
  }

  /**
   * Shows the player in full screen if isFullScreen is true, or release full screen player.
   */
  fun setFullScreen(isFullScreen: Boolean) {
    println("Doris player wrapper: set full screen $isFullScreen")

    // Acts only on a change of state, so repeating the current value does nothing.
    if (isFullScreen && !isPresentingFullScreen) {
      showFullScreenPlayer()
    } else if (!isFullScreen && isPresentingFullScreen) {
      dismissFullScreenPlayer()
    }
  }

  /**
   * Shows the player view in full screen.
   */
  private fun showFullScreenPlayer() {
    if (isPresentingFullScreen) {
      throw Error("Player was already full screen")
    }

    // Read before the view is detached so the full screen view starts with the same controller
    // visibility.
    val isVisible = playerView.isControllerFullyVisible
    this.removeView(playerView)
    playerView.setBackgroundColor(Color.BLACK)

    // The lambda reattaches playerView, restores the user color and notifies; it clears the
    // reference last, so isPresentingFullScreen stays true while it runs.
    fullScreenPlayerView = DorisPlayerWrapperFullScreenView(
      context,
      playerView,
      if (isVisible) View.VISIBLE else View.GONE,
    ) {
      it.removePlayerView()
      playerView.setBackgroundColor(toColorInt(this.bgColor))
      this.addView(playerView)
      callbacks.onFullScreenChanged(false)
      fullScreenPlayerView = null
    }

    callbacks.onFullScreenChanged(true)
  }

  private fun dismissFullScreenPlayer() {
    fullScreenPlayerView?.dismiss()
  }

  /**
   * Sends to callback the current playback position.
   */
  private fun emitCurrentPosition() {
    doris?.exoPlayer?.let {
      // currentPosition is in milliseconds and is truncated to Int.
      callbacks.onPositionChanged(it.currentPosition.toInt())
    }
  }

  /**
   * Release the player if this view is the one playing.
   */
  fun releaseIfPlaying() {
    if (currentPlayerView == this) {
      releaseDoris()
    }
  }

  private fun resignOtherPlayer() {
    val player = currentPlayerView
    if (player != null) {
      // Off the main thread, the release is posted to the main looper and the caller blocks on get
      // until it finishes.
      if (Looper.getMainLooper().thread.id == Thread.currentThread().id) {
        player.releaseDoris()
      } else {
        val futureTask = FutureTask<Unit>({
          player.releaseDoris()
        }, null)

        val executor = object : Executor {
          private val handler = Handler(Looper.getMainLooper())

          override fun execute(command: Runnable) {
            handler.post(command)
          }
        }

        executor.execute(futureTask)
        futureTask.get() // Wait for the task to complete
      }
    }
  }

  /**
   * Occurs when the player visibility changed.
   */
  private fun onControllerVisibilityChanged(visibility: Int) {
    callbacks.onControllerVisibilityChanged(visibility == View.VISIBLE)

    fullScreenPlayerView?.controllerVisibilityChanged(visibility)
  }

  /**
   * Release Doris.
   */
  private fun releaseDoris() {
    // Leaves full screen first so playerView is back in this frame before the player goes away.
    dismissFullScreenPlayer()

    // Taken before stop so it reflects where playback was.
    emitCurrentPosition()

    doris?.stop()
    doris?.release()

    callbacks.onPlaybackStopped()

    doris = null
    currentPlayerView = null
    currentVideo = null
  }

  /**
   * Create Doris player.
   */
  private fun createDoris(): ExoDoris {
    // Seek steps are FF_RW_SECONDS * 1000 = 10000 ms in each direction.
    val doris = ExoDorisBuilder(context.applicationContext)
      .setForwardIncrementMs(FF_RW_SECONDS * 1000L)
      .setRewindIncrementMs(FF_RW_SECONDS * 1000L)
      .build()
      .apply {
        // Stored before the listener is added, so listener callbacks can reach this instance.
        this@DorisPlayerWrapperView.doris = this

        addListener(playerListener)
      }

    playerView.player = doris.exoPlayer
    return doris
  }

  private fun createSource(video: PlaybackLocation): Source {
    return SourceBuilder()
      .setMediaItemBuilder(
        MediaItem.Builder()
          .setUri(video.url)
      )
      .setId("videoId")
      .setResumePosition(video.position.toLong())
      .build()
  }

  /**
   * Listen to the player event.
   */
  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      when (playbackState) {
        Player.STATE_READY -> {
          // The screen is kept on while ready or buffering and allowed to sleep when idle or
          // ended.
          playerView.keepScreenOn = true
        }

        Player.STATE_BUFFERING -> {
          playerView.keepScreenOn = true
        }

        Player.STATE_IDLE -> {
          playerView.keepScreenOn = false
        }

        // At the end, the final position is reported and full screen is left, but the player is
        // not released.
        Player.STATE_ENDED -> {
          emitCurrentPosition()

          dismissFullScreenPlayer()

          playerView.keepScreenOn = false
        }
      }
    }

    override fun onPlayerError(error: PlaybackException) {
      // Falls back to a fixed text when the exception has no message.
      callbacks.onPlaybackFailed(error.message ?: "Unknown error")

      emitCurrentPosition()

      dismissFullScreenPlayer()
      releaseDoris()
    }
  }

  /**
   * Callback interface used to notify about player event.
   */
  interface PlayerCallbacks {
    fun onPlaybackStopped()
    fun onPositionChanged(newPosition: Int)
    fun onControllerVisibilityChanged(isVisible: Boolean)
    fun onFullScreenChanged(isFullScreen: Boolean)
    fun onPlaybackFailed(reason: String)
  }

  /**
   * Return the corresponding color, white if not found.
   */
  private fun toColorInt(color: Color?): Int {
    // Color.toArgb requires API 26 (O).
    return if (color != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      color.toArgb()
    } else {
      Color.WHITE
    }
  }

  companion object {
    /**
     * Shared by every instance: the view that owns the live player, or null when none does.
     */
    private var currentPlayerView: DorisPlayerWrapperView? = null
    private const val FF_RW_SECONDS = 10

    /**
     * Release current player view.
     */
    fun stopPlayback() {
      // resignOtherPlayer releases currentPlayerView itself, so this stops whichever view is
      // playing.
      currentPlayerView?.resignOtherPlayer()
    }
  }
}
