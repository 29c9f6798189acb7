// Stand-in for the device's microphone: a Robolectric shadow of android.media.MediaRecorder. stop
// writes the bytes captured for the clock time since start at the bit rate set, read from the file
// named by -Dmic=FILE or zeros, and remembers the piece as one audio track for MediaExtractor.
package microphone

import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers

@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
  @RealObject
  private lateinit var recorder: MediaRecorder
  private var startedAt = 0L

  /** As a recorder does, prepare opens the output file, empty until the audio is written. */
  @Implementation
  override fun prepare() {
    super.prepare()
    File(outputPath).writeBytes(ByteArray(0))
  }

  @Implementation
  override fun start() {
    check(available) { "The microphone is not available." }
    super.start()
    startedAt = SystemClock.elapsedRealtime()
    running += this
  }

  @Implementation
  override fun stop() {
    running -= this
    super.stop()
    val elapsed = SystemClock.elapsedRealtime() - startedAt
    if (elapsed <= 0) throw RuntimeException("stop failed: no data was captured.")
    val file = File(outputPath)
    try {
      file.writeBytes(capture(elapsed * audioEncodingBitRate / 8_000))
    } catch (error: java.io.IOException) {
      throw RuntimeException("stop failed: ${error.message}", error)
    }
    recorded[inode(file)] = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSamplingRate, audioChannels)
      .apply { setLong(MediaFormat.KEY_DURATION, elapsed * 1_000) }
  }

  @Implementation
  override fun release() {
    running -= this
    super.release()
  }

  @Implementation
  fun registerAudioRecordingCallback(executor: Executor, callback: AudioManager.AudioRecordingCallback) {
    callbacks[callback] = executor
  }

  @Implementation
  fun unregisterAudioRecordingCallback(callback: AudioManager.AudioRecordingCallback) {
    callbacks -= callback
  }

  companion object {
    @JvmStatic
    var available = true
    private val running = mutableListOf<MicrophoneShadow>()
    private val callbacks = mutableMapOf<AudioManager.AudioRecordingCallback, Executor>()
    internal val recorded = mutableMapOf<Any, MediaFormat>()
    private var input: InputStream? = null

    internal fun inode(file: File): Any = Files.getAttribute(file.toPath(), "unix:ino")

    private fun capture(size: Long): ByteArray {
      val bytes = ByteArray(size.toInt())
      val source = System.getProperty("mic")?.takeIf { it.isNotEmpty() } ?: return bytes
      val stream = input ?: FileInputStream(source).also { input = it }
      stream.readNBytes(bytes, 0, bytes.size)
      return bytes
    }

    /** The running recorders report an error to their error listeners. */
    fun error() = running.toList().forEach {
      it.errorListener?.onError(it.recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0)
    }

    /** The registered recording callbacks hear that their client is silenced. */
    fun silence() {
      val context = RuntimeEnvironment.getApplication()
      val audio = Shadow.extract<ShadowAudioManager>(context.getSystemService(AudioManager::class.java))
      val config = audio.createActiveRecordingConfiguration(MediaRecorder.AudioSource.MIC, 0, context.packageName)
      ReflectionHelpers.setField(config, "mClientSilenced", true)
      callbacks.toList().forEach { (callback, executor) ->
        executor.execute { callback.onRecordingConfigChanged(listOf<AudioRecordingConfiguration>(config)) }
      }
    }

    @Resetter
    @JvmStatic
    fun forget() {
      available = true
      running.clear()
      callbacks.clear()
      recorded.clear()
      input?.close()
      input = null
    }
  }
}
