// Stand-in for Expo's Module base class: its app context, its definition, and sendEvent.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder

abstract class Module {
  lateinit var appContext: AppContext
  internal var holder: ModuleHolder? = null

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String) {
    holder?.emit(name)
  }
}
