/*
 * Drives BelDurableRecorder through RecorderHost, calling module functions by name, advancing the
 * clock and pressing notification buttons. It then checks the results through status, the
 * service's foreground notification and the piece files under pieces/<owner>/<recordingId>. Two
 * owner ids are used, so a call for one owner can be shown to leave the other's state alone. The
 * microphone is MicrophoneShadow, whose flags make starting fail, raise errors or silence the
 * client. The @After step ends any session and clears the static state of the service and the
 * shadow, which would otherwise carry over into the next test.
 */
package ai.fennelor.recorder

import ai.fennelor.RecorderHost
import android.net.Uri
import java.io.File
import java.util.UUID
import microphone.MicrophoneShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BelDurableRecorderTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh host and a freshly
   * launched activity.
   */
  private val host = RecorderHost()
  private val a = "3f0c8c52-5b1e-4d5e-9a43-6f1f7d3b2a10"
  private val b = "9d7a4b21-0c3e-4f55-8e2a-1b2c3d4e5f60"

  @After
  fun end() {
    // Ends a session left running and lets the host deliver the service's stop, before the static
    // fields below are cleared.
    BelRecordingService.active?.finish()
    host.run()
    BelRecordingService.failedOwner = null
    BelRecordingService.stoppedFromNotificationOwner = null
    BelRecordingService.stoppedFromNotificationId = null
    BelRecordingService.onChange = null
    MicrophoneShadow.forget()
  }

  private fun start(owner: String = a) = host.call("start", owner)
  private fun status(owner: String = a) = host.call("status", owner).value as Map<*, *>
  /**
   * Only works for owner a, and uses the recordingId that status reports at the time of the call.
   */
  private fun session() = File(host.pieces, "$a/${status()["recordingId"]}")
  /**
   * list() gives null for a missing directory, so this throws there.
   */
  private fun names(dir: File) = dir.list()!!.sorted()

  @Test
  fun hasSpaceOnThisDisk() {
    assertEquals(true, host.call("hasSpace").value)
  }

  @Test
  fun startRecordsInTheForeground() {
    assertNull(start().code)
    val service = shadowOf(host.running)
    assertEquals(7714, service.lastForegroundNotificationId)
    assertEquals("bel-recording", service.lastForegroundNotification.channelId)
    // The open piece has a six-digit index and the .partial suffix until it is sealed.
    assertEquals(listOf("piece-000000.partial"), names(session()))
  }

  @Test
  fun startRefusals() {
    MicrophoneShadow.available = false
    assertEquals("ERR_BEL_MIC" to "The microphone could not start.", start().run { code to message })
    // The failed start marks writeFailed for owner a only.
    assertEquals(true to false, status()["writeFailed"] to status(b)["writeFailed"])
    MicrophoneShadow.available = true
    start()
    assertEquals("A recording is already running.", start(b).message)
    host.call("stop")
    // Refused because the owner is malformed, and no service is left running afterwards.
    assertNotNull(start("not-an-owner").code)
    assertNull(host.running)
  }

  @Test
  fun pauseSealsAndResumeStartsTheNextPiece() {
    start()
    val dir = session()
    host.call("pause")
    // Pausing seals the open piece, renaming it from .partial to .m4a.
    assertEquals(listOf("piece-000000.m4a"), names(dir))
    assertNotNull(host.button("Resume"))
    host.call("resume")
    assertEquals(listOf("piece-000000.m4a", "piece-000001.partial"), names(dir))
  }

  @Test
  fun resumeAndStripRules() {
    start()
    // A strip pause sent for b has no effect on a's running session.
    host.call("setPausedFromStrip", b, true)
    assertEquals(true, status()["isRecording"])
    host.call("setPausedFromStrip", a, true)
    assertEquals(false, status()["isRecording"])
    host.call("setPausedFromStrip", a, false)
    assertEquals(true, status()["isRecording"])
    host.call("pause")
    MicrophoneShadow.available = false
    assertEquals("The microphone is not available.", host.call("resume").message)
  }

  @Test
  fun stopEndsTheSessionOfItsOwner() {
    start()
    val dir = session()
    // Stopping for another owner keeps a's session open.
    host.call("stopForOwner", b)
    assertEquals(true, status()["isSessionOpen"])
    host.call("stop")
    assertNull(host.running)
    assertEquals(false, status()["isSessionOpen"])
    assertEquals(listOf("piece-000000.m4a"), names(dir))
  }

  @Test
  fun statusFollowsTheClockAndTheNotificationStop() {
    start()
    host.advance(1_900)
    val id = session().name
    assertEquals(listOf(true, id, 2_000.0), status().run { listOf(get("isRecording"), get("recordingId"), get("durationMillis")) })
    assertEquals(false, status(b)["isSessionOpen"])
    // A stop from the notification ends the service and leaves a marker that status reports, with
    // the same recordingId, for owner a only.
    host.press("Stop")
    assertNull(host.running)
    assertEquals(true to id, status().run { get("stoppedByActivity") to get("recordingId") })
    assertEquals(false, status(b)["stoppedByActivity"])
  }

  @Test
  fun savedRecordingsListsTheOwnersFinishedSessions() {
    start()
    val finished = session()
    host.call("stop")
    start()
    host.call("pause")
    // An empty session directory and the paused current session are both left out of the list.
    // Only the stopped first session appears, with savedAt taken from its directory's lastModified
    // as a Double.
    assertTrue(File(host.pieces, "$a/${UUID.randomUUID()}").mkdirs())
    val saved = host.call("savedRecordings", a).value as List<*>
    assertEquals(listOf(mapOf("id" to finished.name, "savedAt" to finished.lastModified().toDouble())), saved)
    assertEquals(emptyList<Any>(), host.call("savedRecordings", b).value)
  }

  @Test
  fun assembleJoinsTheRecordedPieces() {
    start()
    // 64,900 ms of clock time leads to a joined file reporting 65,000 ms.
    host.advance(64_900)
    val dir = session()
    host.call("stop")
    val joined = mapOf("id" to dir.name, "uri" to Uri.fromFile(File(dir, "protected-recording.m4a")).toString(),
      "durationMillis" to 65_000.0)
    assertEquals(joined, host.call("assemble", a, dir.name).value)
  }

  @Test
  fun assembleRefusesTheActiveAndAnEmptyRecording() {
    start()
    assertEquals("Stop the recording before saving it.", host.call("assemble", a, session().name).message)
    // A random id has no directory, so no pieces are found.
    assertEquals("No completed recording pieces were found.", host.call("assemble", a, "${UUID.randomUUID()}").message)
  }

  @Test
  fun clearRemovesAStoppedRecordingAndItsStopMarker() {
    start()
    val dir = session()
    assertEquals("Stop the recording before removing it.", host.call("clear", a, dir.name).message)
    host.press("Stop")
    host.call("clear", a, dir.name)
    assertFalse(dir.exists())
    assertEquals(false to null, status().run { get("stoppedByActivity") to get("recordingId") })
  }

  @Test
  fun wipeDeletedAccountRemovesOnlyThatOwner() {
    // b's session is stopped before a starts. Wiping a then ends a's running service and deletes
    // only a's folder.
    start(b)
    host.call("stop")
    start(a)
    host.call("wipeDeletedAccount", a)
    assertNull(host.running)
    assertFalse(File(host.pieces, a).exists())
    assertTrue(File(host.pieces, b).exists())
  }

  @Test
  fun eventsReachOnlyAnAddedListener() {
    var events = 0
    val listener = { events += 1 }
    host.module.addListener("onRecordingStateChange", listener)
    start()
    assertTrue(events > 0)
    // Removing the only listener stops observation, so the pause below adds no events.
    host.module.removeListener("onRecordingStateChange", listener)
    val seen = events
    host.call("pause")
    assertEquals(seen, events)
  }

  @Test
  fun notificationActionsActOnTheCurrentSessionOnly() {
    start()
    // This PendingIntent belongs to the first session. Sending it after a new session has started
    // leaves the new session recording.
    val stale = host.button("Pause")!!
    host.call("stop")
    start()
    stale.send()
    host.run()
    assertEquals(true, status()["isRecording"])
    host.press("Pause")
    assertEquals(false, status()["isRecording"])
    // While the device is locked, Resume leaves the session paused.
    host.lock(true)
    host.press("Resume")
    assertEquals(false, status()["isRecording"])
    host.lock(false)
    host.press("Resume")
    assertEquals(true, status()["isRecording"])
  }

  @Test
  fun rotationSealsNumberedPiecesEvery30Seconds() {
    start()
    host.advance(60_000)
    val dir = session()
    assertEquals(listOf("piece-000000.m4a", "piece-000001.m4a", "piece-000002.partial"), names(dir))
    // The shadow writes elapsed × bit rate / 8,000 bytes on stop, so 30,000 ms at 64,000 bits per
    // second gives 240,000 bytes.
    assertEquals(240_000L, File(dir, "piece-000001.m4a").length())
  }

  @Test
  fun recorderErrorEndsCaptureAndKeepsOnlyStop() {
    start()
    // The error reaches the service through the recorder's error listener. Capture ends,
    // writeFailed is set, and Stop is the only action left in the notification.
    MicrophoneShadow.error()
    host.run()
    assertEquals(true to false, status().run { get("writeFailed") to get("isRecording") })
    assertEquals(listOf("Stop"), host.notification()!!.actions.map { it.title })
  }

  @Test
  fun silencedClientPauses() {
    start()
    // A silenced client pauses the recording but keeps the session open.
    MicrophoneShadow.silence()
    host.run()
    assertEquals(true to false, status().run { get("isSessionOpen") to get("isRecording") })
  }

  @Test
  fun lostPieces() {
    start()
    val dir = session()
    host.call("pause")
    host.call("resume")
    // No clock time passes since the resume, so the shadow's stop throws "no data was captured".
    // The empty piece is dropped without setting writeFailed.
    host.call("pause")
    assertEquals(false, status()["writeFailed"])
    assertEquals(listOf("piece-000000.m4a"), names(dir))
    host.call("resume")
    host.advance(1_000)
    // With the directory gone, stop cannot write the piece. The write's IOException is turned into
    // a RuntimeException, and writeFailed becomes true.
    dir.deleteRecursively()
    host.call("pause")
    assertEquals(true, status()["writeFailed"])
  }
}
