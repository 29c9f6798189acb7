/*
 * Exposes an Expo module that lets JavaScript start, pause, resume, stop and query a recording run
 * by BelRecordingService, and list, assemble or delete each owner's saved recordings. Control
 * calls run on the main queue and read the service's shared static state: active, failedOwner and
 * the stoppedFromNotification fields. Start sends a foreground-service intent and then polls until
 * the service reports recording or failure. File work goes through RecordingPieces under fileLock
 * and refuses to touch the recording that is still active. Events are routed to JavaScript only
 * while it observes them.
 */
package ai.fennelor.recorder

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.UUID

class BelDurableRecorderModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private val fileLock = Any()
  /**
   * One lambda instance is kept so OnStopObserving can compare by identity and clear the service
   * callback only if it still points at this module.
   */
  private val publish = { sendEvent("onRecordingStateChange") }

  /**
   * True from sending the start intent until awaitStart settles, so a second start is rejected
   * before the service has set active.
   */
  private var starting = false
  private val context: Context get() = requireNotNull(appContext.reactContext).applicationContext
  /**
   * Each access builds a new RecordingPieces from the current application context.
   */
  private val files get() = RecordingPieces(context)

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("BelDurableRecorder")
    Events("onRecordingStateChange")

    OnStartObserving { BelRecordingService.onChange = publish }
    OnStopObserving {
      if (BelRecordingService.onChange == publish) BelRecordingService.onChange = null
    }

    AsyncFunction("hasSpace") {
      // Returns true when the usable space in the no-backup directory is at least the fixed byte
      // threshold.
      context.noBackupFilesDir.usableSpace >= BelRecordingService.MIN_FREE_BYTES
    }

    AsyncFunction("start") { owner: String, promise: Promise ->
      files.ownerDirectory(owner)
      check(!starting && BelRecordingService.active == null) { "A recording is already running." }
      starting = true
      try {
        val intent = Intent(context, BelRecordingService::class.java)
          .setAction(BelRecordingService.START)
          .putExtra(BelRecordingService.OWNER, owner)
        // A failure left from an earlier attempt for the same owner would otherwise make
        // awaitStart reject on its first check.
        BelRecordingService.failedOwner = null
        ContextCompat.startForegroundService(context, intent)
        // Thirty-five attempts at 100 ms allow about 3.5 seconds; the promise is settled later by
        // awaitStart, not by this lambda returning.
        awaitStart(owner, promise, 35)
      } catch (error: Exception) {
        starting = false
        throw error
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("pause") { BelRecordingService.active?.pause() }.runOnQueue(Queues.MAIN)
    AsyncFunction("resume") {
      val active = checkNotNull(BelRecordingService.active)
      active.resume()
      // resume can leave recording false, so the call rejects instead of reporting success.
      check(active.recording) { "The microphone is not available." }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stop") { BelRecordingService.active?.finish() }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopForOwner") { owner: String ->
      BelRecordingService.active?.takeIf { it.owner == owner }?.finish()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setPausedFromStrip") { owner: String, paused: Boolean ->
      BelRecordingService.active?.takeIf { it.owner == owner }?.run {
        if (paused) pause() else resume()
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("status") { owner: String ->
      val active = BelRecordingService.active?.takeIf { it.owner == owner }
      // A recording stopped from the notification is reported only to its own owner, and only as a
      // fallback when no session is open.
      val stoppedRecording = if (BelRecordingService.stoppedFromNotificationOwner == owner) {
        BelRecordingService.stoppedFromNotificationId
      } else {
        null
      }
      mapOf(
        "isSessionOpen" to (active != null),
        "recordingId" to (active?.recordingId ?: stoppedRecording),
        "isRecording" to (active?.recording == true),
        "durationMillis" to (active?.durationMillis?.toDouble() ?: 0.0),
        "stoppedByActivity" to (BelRecordingService.stoppedFromNotificationOwner == owner),
        "writeFailed" to (BelRecordingService.failedOwner == owner),
      )
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("savedRecordings") { owner: String ->
      val activeId = BelRecordingService.active?.takeIf { it.owner == owner }?.recordingId
      files.saved(owner, activeId).map {
        // lastModified milliseconds become a Double for JavaScript.
        mapOf("id" to it.name, "savedAt" to it.lastModified().toDouble())
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("assemble") { ownerID: String, id: String ->
      val recording = File(files.ownerDirectory(ownerID), UUID.fromString(id).toString())
      // fileLock keeps assemble, clear and wipe from working on the same files at once.
      synchronized(fileLock) {
        check(BelRecordingService.active?.recordingId != recording.name) {
          "Stop the recording before saving it."
        }
        val (outputFile, durationMillis) = files.assemble(recording)
        mapOf(
          "id" to recording.name,
          "uri" to Uri.fromFile(outputFile).toString(),
          "durationMillis" to durationMillis.toDouble(),
        )
      }
    }

    AsyncFunction("clear") { ownerID: String, id: String ->
      val recording = File(files.ownerDirectory(ownerID), UUID.fromString(id).toString())
      synchronized(fileLock) {
        check(BelRecordingService.active?.recordingId != recording.name) {
          "Stop the recording before removing it."
        }
        check(!recording.exists() || recording.deleteRecursively()) {
          "The saved recording could not be removed."
        }
      }
      // The notification-stop markers are dropped after deletion so status no longer reports the
      // removed recording.
      if (BelRecordingService.stoppedFromNotificationOwner == ownerID &&
        BelRecordingService.stoppedFromNotificationId == recording.name
      ) {
        BelRecordingService.stoppedFromNotificationOwner = null
        BelRecordingService.stoppedFromNotificationId = null
      }
    }

    AsyncFunction("wipeDeletedAccount") { owner: String ->
      BelRecordingService.active?.takeIf { it.owner == owner }?.finish()
      synchronized(fileLock) {
        val directory = files.ownerDirectory(owner)
        check(!directory.exists() || directory.deleteRecursively()) {
          "Saved recording data could not be removed."
        }
      }
    }.runOnQueue(Queues.MAIN)
  }

  // Polls every 100 ms until the service records for this owner, reports a failure, or attempts run out.
  private fun awaitStart(owner: String, promise: Promise, attempts: Int) {
    // Success needs both the right owner and an actual recording state.
    if (BelRecordingService.active?.owner == owner && BelRecordingService.active?.recording == true) {
      starting = false
      promise.resolve(null)
    } else if (attempts == 0 || BelRecordingService.failedOwner == owner) {
      starting = false
      // On timeout or reported failure, any half-started session for this owner is finished so it
      // does not keep running.
      BelRecordingService.active?.takeIf { it.owner == owner }?.finish()
      promise.reject("ERR_BEL_MIC", "The microphone could not start.", null)
    } else {
      main.postDelayed({ awaitStart(owner, promise, attempts - 1) }, 100L)
    }
  }
}
