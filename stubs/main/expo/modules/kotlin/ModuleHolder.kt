// Stand-in for the part of Expo that joins a module to JavaScript: it calls a function by name
// with JavaScript-like arguments on its queue and settles the promise, and delivers events to the
// listeners of declared events, starting and stopping observation with the first and last one.
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.Executors

class ModuleHolder(val module: Module, context: Context) {
  private val listeners = mutableMapOf<String, MutableList<() -> Unit>>()
  private val background = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
  val definition = module.run {
    appContext = AppContext(context)
    holder = this@ModuleHolder
    definition()
  }

  fun call(name: String, args: List<Any?>, promise: Promise) {
    val function = definition.functions[name]
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "No function $name.", null)
    val run = Runnable {
      try {
        val withPromise = function.types.lastOrNull() == Promise::class.java
        val count = function.types.size - if (withPromise) 1 else 0
        require(args.size == count) { "$name takes $count arguments, not ${args.size}." }
        val values = args.mapIndexed { i, value -> function.types[i].cast(value) }
        val result = function.body(if (withPromise) values + promise else values)
        if (!withPromise) promise.resolve(result.takeIf { it != Unit })
      } catch (error: Exception) {
        promise.reject("ERR_UNEXPECTED", error.message, error)
      }
    }
    if (function.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else background.execute(run)
  }

  fun addListener(event: String, listener: () -> Unit) {
    require(event in definition.events) { "$event is not an event of ${definition.name}." }
    val current = listeners.getOrPut(event) { mutableListOf() }
    current += listener
    if (current.size == 1) definition.onStartObserving()
  }

  fun removeListener(event: String, listener: () -> Unit) {
    val current = listeners[event] ?: return
    if (current.remove(listener) && current.isEmpty()) definition.onStopObserving()
  }

  internal fun emit(event: String) {
    if (event in definition.events) listeners[event]?.toList()?.forEach { it() }
  }
}
