// Stand-in for the player SDK's player, which renders nothing. It opens the source's URI with
// java.net.URL and plays one millisecond per byte, on the main looper's clock, reporting there
// after each call has returned.
package com.diceplatform.doris

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.diceplatform.doris.entity.Source
import java.io.IOException
import java.net.URL

class ExoDoris(val forwardIncrementMs: Long, val rewindIncrementMs: Long) : Player {
  val exoPlayer: Player = this
  private val handler = Handler(Looper.getMainLooper())
  private val listeners = mutableListOf<Player.Listener>()
  private var source: Source? = null
  private var duration = 0L
  private var position = 0L
  private var ready = false
  private var playWhenReady = false

  /**
   * Uptime at which the position was last saved while playing, or -1 when not playing.
   */
  private var playingSince = -1L

  override val currentPosition: Long
    get() = if (playingSince < 0) position else minOf(duration, position + SystemClock.uptimeMillis() - playingSince)

  fun addListener(listener: Player.Listener) {
    listeners += listener
  }

  fun load(source: Source) {
    this.source = source
    position = source.resumePosition
  }

  fun prepare() {
    val uri = source?.mediaItem?.uri
    handler.post {
      report { it.onPlaybackStateChanged(Player.STATE_BUFFERING) }
      try {
        // Here the whole stream is read on the main looper before STATE_READY is reported, while
        // media3 loads and buffers media on its own background threads.
        duration = URL(uri).openStream().use { it.readBytes().size.toLong() }
      } catch (e: IOException) {
        report { it.onPlayerError(PlaybackException(e.message)) }
        report { it.onPlaybackStateChanged(Player.STATE_IDLE) }
        return@post
      }
      ready = true
      report { it.onPlaybackStateChanged(Player.STATE_READY) }
      start()
    }
  }

  fun play() {
    playWhenReady = true
    start()
  }

  fun stop() {
    position = currentPosition
    playingSince = -1
    ready = false
    handler.removeCallbacksAndMessages(null)
    handler.post { report { it.onPlaybackStateChanged(Player.STATE_IDLE) } }
  }

  fun release() {
    listeners.clear()
    handler.removeCallbacksAndMessages(null)
  }

  private fun start() {
    if (!ready || !playWhenReady || playingSince >= 0) {
      return
    }
    playingSince = SystemClock.uptimeMillis()
    handler.postDelayed({
      position = duration
      playingSince = -1
      report { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }, duration - position)
  }

  private fun report(event: (Player.Listener) -> Unit) = listeners.toList().forEach(event)
}
