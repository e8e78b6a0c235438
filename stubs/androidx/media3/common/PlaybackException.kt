// Stand-in for media3: the error that a player reports.
package androidx.media3.common

class PlaybackException(message: String?) : Exception(message)
