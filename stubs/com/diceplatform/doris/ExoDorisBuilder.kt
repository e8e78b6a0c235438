// Stand-in for the player SDK: builds the player.
package com.diceplatform.doris

import android.content.Context

class ExoDorisBuilder(private val context: Context) {
  private var forwardIncrementMs = 0L
  private var rewindIncrementMs = 0L

  fun setForwardIncrementMs(ms: Long) = apply { forwardIncrementMs = ms }

  fun setRewindIncrementMs(ms: Long) = apply { rewindIncrementMs = ms }

  /**
   * The context is never used in this stub, while the SDK's builder needs one to build its player.
   */
  fun build() = ExoDoris(forwardIncrementMs, rewindIncrementMs)
}
