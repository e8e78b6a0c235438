package expo.modules.dorisplayerwrapper

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part, which the Expo runtime does in an app, and prints the events
 * that come back. It asserts nothing. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
class DorisPlayerWrapperExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = DorisPlayerWrapperModule().definition()
    println("Module ${module.name}")
    val definition = module.view!!
    val view = definition.createView(activity, AppContext { _, name, body -> println("Event $name $body") })
    activity.setContentView(view)
    definition.setProp(view, "backgroundColor", Color.valueOf(Color.DKGRAY))
    definition.setProp(view, "video", mapOf(
      "url" to System.getProperty("video.url"),
      "position" to System.getProperty("video.position", "0").toDouble()
    ))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.getProperty("play.ms", "2000").toLong()))
    definition.setProp(view, "showFullScreen", true)
    definition.setProp(view, "showFullScreen", false)
    shadowOf(Looper.getMainLooper()).idle()
    module.functions.getValue("stop")()
    module.activityDestroyHandlers.forEach { it() }
  }
}
