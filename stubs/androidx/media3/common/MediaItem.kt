// Stand-in for media3: a media item is the URI that it plays.
package androidx.media3.common

class MediaItem(val uri: String?) {
  class Builder {
    private var uri: String? = null

    fun setUri(uri: String?) = apply { this.uri = uri }

    fun build() = MediaItem(uri)
  }
}
