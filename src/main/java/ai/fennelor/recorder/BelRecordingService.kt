/*
 * Foreground microphone service that records one session as a series of AAC MPEG-4 pieces, each up
 * to 30 seconds long. The pieces go into a new UUID-named directory under the owner directory from
 * RecordingPieces. START with an owner opens the session, and PAUSE, RESUME and STOP must carry
 * that directory name, which the notification actions embed. startPiece opens a MediaRecorder and
 * schedules rotate. seal stops the recorder and hands the piece to RecordingPieces before the next
 * one starts. Companion fields expose the active service and the failure and notification-stop
 * markers, and onChange is called from publish, finish and onDestroy.
 */
package ai.fennelor.recorder

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlin.math.max

class BelRecordingService : Service() {

  private var recorder: MediaRecorder? = null
  /**
   * The file the current recorder writes to; it is set and cleared together with recorder.
   */
  private var partial: File? = null

  @Volatile
  private var directory: File? = null
  val recordingId: String? get() = directory?.name

  @Volatile
  var owner: String? = null
    private set

  /**
   * startedAt is the elapsedRealtime when the current piece began. savedDuration sums only pieces
   * that sealed successfully. writeFailed stays set for the rest of the session.
   */
  private var startedAt = 0L
  private var savedDuration = 0L
  private var writeFailed = false

  private var callback: AudioManager.AudioRecordingCallback? = null

  private val main = Handler(Looper.getMainLooper())

  /**
   * Rotation stops when seal returns false, that is when a piece was lost and the write failure is
   * set.
   */
  private val rotate = Runnable {
    // Seal the current piece and start the next one.
    if (recording && seal()) startPiece()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent == null || intent.action == null) return START_NOT_STICKY

    // A second START while owner is set falls through to the session check, and the when below has
    // no START branch, so it is ignored.
    if (intent.action == START && owner == null) {
      val next = intent.getStringExtra(OWNER)
      if (next == null) {
        // A start without an owner is refused.
        stopSelf()
        return START_NOT_STICKY
      }
      owner = next
      // A new session clears the markers left by the previous one.
      stoppedFromNotificationOwner = null
      stoppedFromNotificationId = null
      failedOwner = null

      try {
        // check throws if mkdirs creates nothing, which sends the session into the failure path
        // below.
        directory = File(RecordingPieces(this)
          .ownerDirectory(requireNotNull(owner)),
          UUID.randomUUID().toString())
          .also { check(it.mkdirs()) }
        active = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
          startForeground(NOTIFICATION_ID, notification())
        }
        startPiece()
      } catch (_: Exception) {
        writeFailed = true
        failedOwner = owner
        finish()
      }
      return START_NOT_STICKY
    }

    if (owner == null) {
      stopSelf()
      return START_NOT_STICKY
    }

    // Accept a command only for the current session.
    val session = intent.getStringExtra(SESSION)
    // Actions from an earlier session's notification carry another directory name and are dropped.
    if (session != directory?.name) return START_NOT_STICKY
    when (intent.action) {
      PAUSE -> pause()
      // RESUME is ignored while the keyguard reports the device locked.
      RESUME -> if (!getSystemService(KeyguardManager::class.java).isDeviceLocked) resume()
      STOP -> finish(fromNotification = true)
    }
    return START_NOT_STICKY
  }

  fun pause() {
    // publish runs even when already paused, so the notification is refreshed either way.
    if (recording) seal()
    publish()
  }

  fun resume() {
    // Resuming starts a new piece; nothing is captured after a write failure.
    if (!recording && !writeFailed) startPiece()
  }

  /**
   * Seals the current piece and deletes the session directory, with the notification-stop markers,
   * if RecordingPieces finds no pieces in it. It then clears the session and leaves the foreground,
   * and onChange fires last so listeners already see owner and directory as null.
   */
  fun finish(fromNotification: Boolean = false) {
    seal()
    if (fromNotification) {
      // Remember which recording was stopped from the notification.
      stoppedFromNotificationOwner = owner
      stoppedFromNotificationId = recordingId
    }
    val dir = directory
    if (owner != null && dir != null && !RecordingPieces(this).hasPieces(dir)) {
      dir.deleteRecursively()
      // The notification-stop markers go with it, so status does not report a removed recording.
      stoppedFromNotificationOwner = null
      stoppedFromNotificationId = null
    }
    directory = null
    owner = null
    if (active === this) active = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    onChange?.invoke()
  }

  private fun startPiece() {
    val dir = directory ?: return
    // With less than MIN_FREE_BYTES usable, no piece starts and the session is marked failed.
    if (noBackupFilesDir.usableSpace < MIN_FREE_BYTES) {
      failRecording()
      return
    }

    val piece = RecordingPieces(this).nextPiece(dir)
    val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
    try {
      next.setAudioSource(MediaRecorder.AudioSource.MIC)
      next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      next.setAudioChannels(1)
      next.setAudioEncodingBitRate(BIT_RATE)
      next.setAudioSamplingRate(44100)
      next.setOutputFile(piece.path)
      // The error is handled on the main handler, and the identity check ignores errors from a
      // recorder that was already sealed or replaced.
      next.setOnErrorListener { recorderWithError, _, _ ->
        main.post {
          if (recorder === recorderWithError) failRecording()
        }
      }
      next.prepare()
      next.start()
      // recorder and partial are set only after start succeeds, which the catch block uses to tell
      // whether next became current.
      recorder = next
      partial = piece
      startedAt = SystemClock.elapsedRealtime()

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val updates = object : AudioManager.AudioRecordingCallback() {
          override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            // A silenced client pauses recording, and the identity check ignores callbacks meant
            // for an older recorder.
            if (recorder === next && configs.any { it.isClientSilenced }) pause()
          }
        }
        next.registerAudioRecordingCallback(mainExecutor, updates)
        callback = updates
      }
      main.postDelayed(rotate, PIECE_MILLIS)
      publish()
    } catch (_: Exception) {
      // If the failure came after next became current, the seal inside failRecording stops and
      // releases it instead.
      if (recorder !== next) next.release()
      if (recorder !== next) piece.delete()
      failRecording()
    }
  }

  /**
   * Returns true when no recorder ran, when the piece saved, or when a lost piece set no failure.
   * A lost piece is deleted and sets writeFailed only if it ran 1000 ms or more, so a lost 400 ms
   * piece still lets rotation continue.
   */
  private fun seal(): Boolean {
    // Removing the pending rotate first keeps a later rotation from sealing the next piece early.
    main.removeCallbacks(rotate)
    val current = recorder ?: return true
    val piece = requireNotNull(partial)
    val elapsed = max(0L, SystemClock.elapsedRealtime() - startedAt)
    // Clearing these before stop makes recording false and defeats the identity checks in the
    // error listener and silence callback.
    recorder = null
    partial = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) callback?.let(current::unregisterAudioRecordingCallback)
    callback = null

    var saved = false
    try {
      current.stop()
      saved = RecordingPieces(this).seal(piece)
    } catch (_: RuntimeException) {
      // A failed stop leaves the piece unsaved.
    } finally {
      current.release()
    }

    if (saved) savedDuration += elapsed
    else {
      piece.delete()
      if (elapsed >= 1_000) {
        writeFailed = true
        failedOwner = owner
      }
    }
    return saved || !writeFailed
  }

  private fun failRecording() {
    seal()
    // writeFailed is set after seal, so the notification drops Pause and Resume and resume refuses
    // to start new pieces.
    writeFailed = true
    failedOwner = owner
    publish()
  }

  private fun publish() {
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    onChange?.invoke()
  }

  private fun notification(): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Recording controls",
      NotificationManager.IMPORTANCE_LOW))
    val builder = Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("bel recording")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setShowWhen(recording)
      .setUsesChronometer(recording)
      .setWhen(System.currentTimeMillis() - durationMillis)

    packageManager.getLaunchIntentForPackage(packageName)?.let {
      builder.setContentIntent(PendingIntent.getActivity(this, 0, it,
        PendingIntent.FLAG_IMMUTABLE))
    }
    if (!writeFailed) {
      builder.addAction(control(
        if (recording) PAUSE else RESUME,
        if (recording) "Pause" else "Resume",
        1))
    }
    builder.addAction(control(STOP, "Stop", 2))
    return builder.build()
  }

  private fun control(action: String, title: String, request: Int): Notification.Action {
    val session = directory?.name ?: ""
    val intent = Intent(this, BelRecordingService::class.java)
      .setAction(action)
      .putExtra(SESSION, session)
      .setData(Uri.parse("bel-recording://$session/$request"))
    val pending = PendingIntent.getService(this, request, intent,
      PendingIntent.FLAG_IMMUTABLE)
    val builder = Notification.Action.Builder(null, title, pending)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && action == RESUME) {
      // Resuming from the notification requires an unlocked device.
      builder.setAuthenticationRequired(true)
    }
    return builder.build()
  }

  override fun onDestroy() {
    // Seal the current piece before the service goes away.
    seal()
    if (active === this) active = null
    onChange?.invoke()
    super.onDestroy()
  }

  companion object {
    const val START = "ai.fennelor.recorder.START"
    const val OWNER = "owner"
    private const val SESSION = "session"
    private const val PAUSE = "ai.fennelor.recorder.PAUSE"
    private const val RESUME = "ai.fennelor.recorder.RESUME"
    private const val STOP = "ai.fennelor.recorder.STOP"
    private const val CHANNEL = "bel-recording"
    private const val NOTIFICATION_ID = 7714
    private const val BIT_RATE = 64_000
    private const val PIECE_MILLIS = 30_000L

    /**
     * Usable bytes required in noBackupFilesDir before a piece may start.
     */
    const val MIN_FREE_BYTES = 545536L

    // Owner and id of the recording last stopped from the notification.
    @Volatile
    var stoppedFromNotificationOwner: String? = null

    @Volatile
    var stoppedFromNotificationId: String? = null

    /**
     * Owner whose session failed to write; it is cleared only when a new session starts.
     */
    var failedOwner: String? = null

    /**
     * Called so observers can reread active, recording and durationMillis.
     */
    var onChange: (() -> Unit)? = null

    @Volatile
    var active: BelRecordingService? = null
      private set
  }

  val recording: Boolean get() = recorder != null
  /**
   * Two saved 30 s pieces plus 12 s into the third give 72000; lost pieces add nothing.
   */
  val durationMillis: Long
    get() = savedDuration + if (recording) {
      max(0L, SystemClock.elapsedRealtime() - startedAt)
    } else 0L
}
