// The start: launches the app under Robolectric and carries out the steps of the script named by
// -Dscript, one a line, as the app's JavaScript would (see the README).
package ai.fennelor

import java.io.File
import microphone.MicrophoneShadow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
  private val event = "onRecordingStateChange"
  /**
   * The lambda is kept in a field so that "observe off" removes the same object that "observe on"
   * added. A new lambda would not be equal to it, and nothing would be removed.
   */
  private val listener = { println("event $event") }
  private var lastId: String? = null

  @Test
  fun run() {
    val host = RecorderHost()
    // Without -Dscript the run fails before any step is carried out.
    File(requireNotNull(System.getProperty("script")) { "Give -Dscript=FILE." }).forEachLine { line ->
      val words = line.trim().split(Regex("\\s+"))
      // A blank line splits into one empty word, so words[0] always exists here.
      if (line.isBlank() || words[0].startsWith("#")) return@forEachLine
      val arg = words.getOrNull(1)
      // Steps that take arguments are matched by their first word, and all others by the whole
      // trimmed line. For example, "lock on" matches, with arg set to "on", but "lock on now" is
      // an unknown step.
      when (if (words[0] in listOf("call", "wait", "press", "files")) words[0] else line.trim()) {
        "call" -> call(host, words[1], words.drop(2))
        "wait" -> host.advance(words[1].toLong())
        "press" -> if (!host.press(words[1])) println("no such button")
        "observe on" -> host.module.addListener(event, listener)
        "observe off" -> host.module.removeListener(event, listener)
        "lock on", "lock off" -> host.lock(arg == "on")
        "mic off", "mic on" -> MicrophoneShadow.available = arg == "on"
        "mic error" -> MicrophoneShadow.error().also { host.run() }
        "mic silence" -> MicrophoneShadow.silence().also { host.run() }
        "files" -> host.pieces.walk().filter { it.isFile }.sorted()
          .forEach { println("${it.relativeTo(host.pieces)} ${it.length()}") }
        else -> println("unknown step")
      }
    }
  }

  private fun call(host: RecorderHost, name: String, words: List<String>) {
    // Only true, false and @id are converted. Every other word, numbers included, is passed on as
    // a String.
    val args = words.map<String, Any?> {
      when (it) {
        "true", "false" -> it.toBoolean()
        "@id" -> lastId
        else -> it
      }
    }
    val outcome = host.call(name, *args.toTypedArray())
    // A rejection prints its code and message and leaves lastId as it was.
    if (outcome.code != null) return println("reject $name: ${outcome.code} ${outcome.message}")
    println("resolve $name: ${outcome.value}")
    val value = outcome.value
    // A map carrying recordingId, as status returns, sets lastId. So does a list whose last entry
    // is a map, as savedRecordings returns: a list of two saved recordings sets lastId to the
    // second one's id.
    if (value is Map<*, *> && value["recordingId"] != null) lastId = value["recordingId"] as String
    if (value is List<*>) (value.lastOrNull() as? Map<*, *>)?.let { lastId = it["id"] as String }
  }
}
