// Stand-in for Expo's module definition DSL: Name, Events, OnStartObserving, OnStopObserving and
// AsyncFunction with up to two parameters, the last of which may be the Promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
  val events = mutableSetOf<String>()
  var onStartObserving: () -> Unit = {}
  var onStopObserving: () -> Unit = {}
  val functions = mutableMapOf<String, AsyncFunction>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <reified R, reified P0 : Any> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(P0::class.javaObjectType)) { body(it[0] as P0) }

  // This stub declares functions with at most two parameters, while Expo's AsyncFunction also
  // accepts more.
  inline fun <reified R, reified P0 : Any, reified P1 : Any> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType)) { body(it[0] as P0, it[1] as P1) }

  fun add(name: String, types: List<Class<*>>, body: (List<Any?>) -> Any?) =
    AsyncFunction(types, body).also { functions[name] = it }

  class AsyncFunction(val types: List<Class<*>>, val body: (List<Any?>) -> Any?) {
    var queue = Queues.DEFAULT

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }
  }
}
