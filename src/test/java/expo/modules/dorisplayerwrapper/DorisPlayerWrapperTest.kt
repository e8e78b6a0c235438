/*
 * Drives the module's view definition as the Expo host would, in a Robolectric activity, and
 * checks the events each view sends. Every view gets an AppContext that appends each event as
 * "name body" to a list. Tests set props through the definition, run the main looper so that the
 * player's posted work happens, and then compare the list. For the stubbed player, a clip's byte
 * count is its length in milliseconds, and every test ends with stop.
 */
package expo.modules.dorisplayerwrapper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.AppContext
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DorisPlayerWrapperTest {
  @get:Rule
  val folder = TemporaryFolder()
  /**
   * JUnit makes a new instance for each test, so each test gets its own activity, module, view and
   * event list.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = DorisPlayerWrapperModule().definition()
  private val definition = module.view!!
  private val looper = shadowOf(Looper.getMainLooper())
  private val events = mutableListOf<String>()
  private val view = newView(events)
  /**
   * The PlayerView starts as the playerView's first child; the full-screen tests check whether it
   * has left that parent.
   */
  private val player = view.playerView.getChildAt(0) as PlayerView

  private fun newView(log: MutableList<String>) =
    definition.createView(activity, AppContext { _, name, body -> log += "$name $body" }) as DorisPlayerWrapperContainerView

  /**
   * A file of that many zero bytes; clip(10_000) lasts 10 seconds, longer than any test idles.
   */
  private fun clip(bytes: Int) = folder.newFile().apply { writeBytes(ByteArray(bytes)) }.toURI().toString()

  /**
   * Idling once after setting the prop lets the player's posted opening of the source run.
   */
  private fun play(url: String, position: Double = 0.0, view: DorisPlayerWrapperContainerView = this.view) {
    definition.setProp(view, "video", mapOf("url" to url, "position" to position))
    looper.idle()
  }

  private fun stop() = module.functions.getValue("stop")()

  private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

  private fun exitButton() = (dialog().requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)

  private fun background(view: View) = (view.background as ColorDrawable).color

  @After
  fun release() {
    stop()
  }

  @Test
  fun hostReadsTheDefinition() {
    assertEquals("DorisPlayerWrapper", module.name)
    assertEquals(setOf("stop"), module.functions.keys)
    assertEquals(DorisPlayerWrapperContainerView::class, definition.type)
    assertEquals(listOf("onPlaybackStopped", "onPositionChanged", "onPlaybackFailed", "onAndroidFullScreenChanged",
      "onAndroidControllerVisibilityChanged"), definition.events)
    assertEquals(setOf("backgroundColor", "video", "showFullScreen"), definition.props.keys)
    assertEquals(1, module.activityDestroyHandlers.size)
  }

  @Test
  fun videoPlaysFromItsResumePositionUntilStopped() {
    // The test expects 1000.9 plus 500 ms of looper time to report 1500, so the fraction is
    // dropped.
    play(clip(10_000), 1000.9)
    looper.idleFor(Duration.ofMillis(500))
    assertTrue(player.keepScreenOn)
    stop()
    assertEquals(listOf("onPositionChanged {position=1500}", "onPlaybackStopped {}"), events)
  }

  @Test
  fun nullVideoAndTheUrlAlreadyPlayingAreIgnored() {
    val url = clip(10_000)
    play(url)
    val playing = player.player
    // The same URL with a new position, and then a null video, must keep the same Player and send
    // nothing.
    play(url, 2000.0)
    definition.setProp(view, "video", null)
    looper.idle()
    assertSame(playing, player.player)
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun videoInAnotherViewReleasesTheFirst() {
    val otherEvents = mutableListOf<String>()
    val other = newView(otherEvents)
    // Playing in the other view stops the first, which reports 300 and a stop; the other view
    // reports only when stop ends it at 0.
    play(clip(10_000), 300.0)
    play(clip(10_000), view = other)
    assertEquals(listOf("onPositionChanged {position=300}", "onPlaybackStopped {}"), events)
    assertEquals(emptyList<String>(), otherEvents)
    stop()
    assertEquals(listOf("onPositionChanged {position=0}", "onPlaybackStopped {}"), otherEvents)
  }

  @Test
  fun backgroundColorColorsViewAndPlayerAndIsWhiteWithoutOne() {
    // Full screen on and off with no color set leaves the player white; once a color is set, it
    // reaches both the container and the player.
    definition.setProp(view, "showFullScreen", true)
    definition.setProp(view, "showFullScreen", false)
    looper.idle()
    assertEquals(Color.WHITE, background(player))
    definition.setProp(view, "backgroundColor", Color.valueOf(Color.RED))
    assertEquals(Color.RED, background(view.playerView))
    assertEquals(Color.RED, background(player))
  }

  @Test
  fun fullScreenPropMovesThePlayerIntoADialogAndBack() {
    definition.setProp(view, "backgroundColor", Color.valueOf(Color.RED))
    // In full screen the player is black; a null prop leaves the dialog open, and only false
    // closes it and restores red.
    definition.setProp(view, "showFullScreen", true)
    assertTrue(dialog().isShowing)
    assertNotSame(view.playerView, player.parent)
    assertEquals(Color.BLACK, background(player))
    definition.setProp(view, "showFullScreen", null)
    looper.idle()
    assertTrue(dialog().isShowing)
    definition.setProp(view, "showFullScreen", false)
    looper.idle()
    assertFalse(dialog().isShowing)
    assertSame(view.playerView, player.parent)
    assertEquals(Color.RED, background(player))
    assertEquals(listOf("onAndroidFullScreenChanged {isFullScreen=true}", "onAndroidFullScreenChanged {isFullScreen=false}"), events)
  }

  @Test
  fun tapShowsAndHidesTheController() {
    player.performClick()
    player.performClick()
    assertEquals(listOf("onAndroidControllerVisibilityChanged {isVisible=true}",
      "onAndroidControllerVisibilityChanged {isVisible=false}"), events)
  }

  @Test
  fun exitButtonFollowsTheControllerAndEndsFullScreen() {
    definition.setProp(view, "showFullScreen", true)
    assertEquals(View.GONE, exitButton().visibility)
    // The exit button shows and hides with the controller; the third tap shows it again, so
    // clicking it ends full screen.
    player.performClick()
    assertEquals(View.VISIBLE, exitButton().visibility)
    player.performClick()
    assertEquals(View.GONE, exitButton().visibility)
    player.performClick()
    exitButton().performClick()
    looper.idle()
    assertSame(view.playerView, player.parent)
    assertEquals("onAndroidFullScreenChanged {isFullScreen=false}", events.last())
  }

  @Test
  fun sourceThatCannotBeOpenedFailsAndReleasesThePlayer() {
    // The file is opened on the looper, so full screen is reported first; the reason is the
    // IOException message, the position stays at 700, and full screen closes after the stop.
    definition.setProp(view, "video", mapOf("url" to "file:/missing/clip.bin", "position" to 700.0))
    definition.setProp(view, "showFullScreen", true)
    looper.idle()
    assertFalse(dialog().isShowing)
    assertEquals(listOf("onAndroidFullScreenChanged {isFullScreen=true}",
      "onPlaybackFailed {reason=/missing/clip.bin (No such file or directory)}", "onPositionChanged {position=700}",
      "onPositionChanged {position=700}", "onPlaybackStopped {}", "onAndroidFullScreenChanged {isFullScreen=false}"), events)
    events.clear()
    // The failed player was already released, so stop sends nothing more.
    stop()
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun mediaEndGivesItsFinalPositionAndClosesFullScreen() {
    // The 300-byte clip started at 100 ms ends 200 ms in, inside the 1000 ms idled, so the last
    // position is 300 and the screen isn't kept on.
    play(clip(300), 100.0)
    definition.setProp(view, "showFullScreen", true)
    looper.idleFor(Duration.ofMillis(1000))
    assertFalse(dialog().isShowing)
    assertFalse(player.keepScreenOn)
    assertEquals(listOf("onAndroidFullScreenChanged {isFullScreen=true}", "onPositionChanged {position=300}",
      "onAndroidFullScreenChanged {isFullScreen=false}"), events)
  }

  @Test
  fun stopFromAnotherThreadWaitsForTheMainThreadRelease() {
    play(clip(10_000), 400.0)
    // The main looper is idled until the stopping thread ends, so the release that stop leaves to
    // the main thread can run.
    val stopping = thread { stop() }
    while (stopping.isAlive) {
      looper.idle()
    }
    assertEquals(listOf("onPositionChanged {position=400}", "onPlaybackStopped {}"), events)
  }

  @Test
  fun stopWithNothingPlayingSendsNothing() {
    stop()
    assertEquals(emptyList<String>(), events)
  }

  @Test
  fun unmountingReleasesOnlyThePlayingView() {
    val other = newView(mutableListOf())
    play(clip(10_000), 400.0)
    // Destroying a view that isn't playing sends nothing; destroying the playing one stops it at
    // 400.
    definition.destroyView(other)
    assertEquals(emptyList<String>(), events)
    definition.destroyView(view)
    assertEquals(listOf("onPositionChanged {position=400}", "onPlaybackStopped {}"), events)
  }

  @Test
  fun activityDestroyReleasesThePlayer() {
    play(clip(10_000), 400.0)
    module.activityDestroyHandlers.forEach { it() }
    assertEquals(listOf("onPositionChanged {position=400}", "onPlaybackStopped {}"), events)
  }
}
