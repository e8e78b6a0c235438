// Stand-in for media3: what the project reads of a player, and its listener.
package androidx.media3.common

interface Player {
  val currentPosition: Long

  interface Listener {
    fun onPlaybackStateChanged(playbackState: Int) {}
    fun onPlayerError(error: PlaybackException) {}
  }

  companion object {
    const val STATE_IDLE = 1
    const val STATE_BUFFERING = 2
    const val STATE_READY = 3
    const val STATE_ENDED = 4
  }
}
