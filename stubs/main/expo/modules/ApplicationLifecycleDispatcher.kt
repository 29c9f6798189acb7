// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's creation and
// configuration changes on to the listeners registered with it.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  interface Listener {
    fun onCreate(application: Application)
    fun onConfigurationChanged(newConfig: Configuration)
  }

  val listeners = mutableListOf<Listener>()

  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
