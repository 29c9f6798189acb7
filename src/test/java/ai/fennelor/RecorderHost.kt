// The Android system's part that Robolectric leaves to the caller, for the start and the tests:
// each started intent goes to the one running BelRecordingService through onStartCommand, and a
// service that stopped itself is destroyed. A module function called by name is waited for while
// the clock runs in 100 ms steps.
package ai.fennelor

import ai.fennelor.app.MainActivity
import ai.fennelor.app.MainApplication
import ai.fennelor.recorder.BelRecordingService
import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class RecorderHost {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val module = requireNotNull((app.reactHost as ExpoReactHost).module("BelDurableRecorder"))
  val pieces = File(app.noBackupFilesDir, "bel-recording-pieces")
  private var service: ServiceController<BelRecordingService>? = null

  init {
    // The app is launched as a tap on its icon does.
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  class Outcome : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      this.code = code
      this.message = message
      done.countDown()
    }

    fun await(millis: Long) = done.await(millis, TimeUnit.MILLISECONDS)
  }

  fun call(name: String, vararg args: Any?): Outcome {
    val outcome = Outcome()
    module.call(name, args.toList(), outcome)
    val wait = if (module.definition.functions[name]?.queue == Queues.MAIN) 0L else 10_000L
    repeat(600) {
      run()
      if (outcome.await(wait)) return outcome.also { run() }
      advance(100)
    }
    return outcome
  }

  /** Runs what is due on the main looper and hands started intents to the service. */
  fun run() {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val running = service ?: Robolectric.buildService(BelRecordingService::class.java, intent).create()
      service = running
      running.withIntent(intent).startCommand(0, 0)
      looper.idle()
    }
    if (service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
      service?.destroy()
      service = null
      looper.idle()
    }
  }

  fun advance(millis: Long) {
    var left = millis
    while (left > 0) {
      val step = minOf(100L, left)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      run()
      left -= step
    }
  }

  /** The recording notification now shown, if any. */
  fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7714)

  /** The PendingIntent of the recording notification's button with this title, if it shows one. */
  fun button(title: String) = notification()?.actions?.firstOrNull { it.title == title }?.actionIntent

  /** Sends the button's PendingIntent, as a tap does. */
  fun press(title: String): Boolean {
    val intent = button(title) ?: return false
    intent.send()
    run()
    return true
  }

  fun lock(locked: Boolean) = shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(locked)

  val running get() = service?.get()
}
