// Stand-in for Expo's Queues: MAIN runs a function on the main thread, DEFAULT off it.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
