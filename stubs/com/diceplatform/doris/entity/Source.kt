// Stand-in for the player SDK: a source to load, with its resume position (ms).
package com.diceplatform.doris.entity

import androidx.media3.common.MediaItem

class Source(val mediaItem: MediaItem, val id: String?, val resumePosition: Long)

class SourceBuilder {
  private var mediaItemBuilder = MediaItem.Builder()
  private var id: String? = null
  private var resumePosition = 0L

  fun setMediaItemBuilder(builder: MediaItem.Builder) = apply { mediaItemBuilder = builder }

  fun setId(id: String?) = apply { this.id = id }

  fun setResumePosition(position: Long) = apply { resumePosition = position }

  fun build() = Source(mediaItemBuilder.build(), id, resumePosition)
}
