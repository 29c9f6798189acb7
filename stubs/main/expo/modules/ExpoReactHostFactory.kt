// Stand-in for Expo's ExpoReactHostFactory: a React host that creates each module of the packages
// once, with the application's context, and finds a module by its Name.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<Class<out Module>>): ReactHost =
    ExpoReactHost(context, packages)
}

class ExpoReactHost(context: Context, packages: List<Class<out Module>>) : ReactHost {
  val modules = packages.map { ModuleHolder(it.getDeclaredConstructor().newInstance(), context) }

  fun module(name: String): ModuleHolder? = modules.firstOrNull { it.definition.name == name }
}
