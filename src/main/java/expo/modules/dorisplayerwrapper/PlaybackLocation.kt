package expo.modules.dorisplayerwrapper

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The current playback location: URL of the video and playback position.
 */
class PlaybackLocation : Record {
  @Field
  val url: String = ""

  /**
   * Converted with toLong when loaded, so 12.9 resumes at 12.
   */
  @Field
  var position: Double = 0.0

  override fun toString(): String {
    return "URL $url position $position"
  }
}
