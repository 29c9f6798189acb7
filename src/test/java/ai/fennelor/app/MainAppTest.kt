/*
 * Checks under Robolectric how MainApplication and MainActivity connect to the React Native and
 * Expo classes. It covers the entry points the application calls when it starts, the React host
 * that is built lazily and holds the BelDurableRecorder module, and configuration changes passed
 * on to Expo's lifecycle listeners. It also covers the activity's chain of wrapped delegates and
 * back handling that depends on SDK_INT. Tests that change the static SDK_INT or add listeners
 * rely on restore to put both back before the next test.
 */
package ai.fennelor.app

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHost
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainAppTest {
  @After
  fun restore() {
    // backMovesTheTaskBackUpToSdk30 sets SDK_INT to 30 and then 31, so it is set back to 35 after
    // every test.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    // The listener list lives in an object, so a listener added by one test would still receive
    // calls in later tests unless it is cleared here.
    ApplicationLifecycleDispatcher.listeners.clear()
  }

  @Test
  fun applicationStartsReactNativeAndBuildsItsHostLazily() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    // Kotlin keeps the Lazy of a by-lazy property in a field named reactHost$delegate. Reading it
    // by reflection shows that the host is not built yet; the reactHost access on the next line
    // builds it.
    assertFalse(ReflectionHelpers.getField<Lazy<*>>(app, "reactHost\$delegate").isInitialized())
    assertNotNull((app.reactHost as ExpoReactHost).module("BelDurableRecorder"))

    val seen = mutableListOf<Configuration>()
    // Records what MainApplication.onConfigurationChanged passes on. The assertion below then
    // checks that the same Configuration object arrives exactly once.
    ApplicationLifecycleDispatcher.listeners += object : ApplicationLifecycleDispatcher.Listener {
      override fun onCreate(application: android.app.Application) {}
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    val changed = Configuration(app.resources.configuration)
    app.onConfigurationChanged(changed)
    assertEquals(listOf(changed), seen)
  }

  @Test
  fun activityHostsMainThroughTheWrappedDefaultDelegate() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertTrue(wrapper.isNewArchitectureEnabled && delegate.fabricEnabled)
    assertEquals("main", delegate.mainComponentName)
    assertSame(activity, delegate.activity)
  }

  @Test
  fun backMovesTheTaskBackUpToSdk30() {
    // At SDK 30, with the activity as its task's root, back moves the task behind others and
    // leaves the activity running.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)

    // When the task can't be moved, and from SDK 31 on, back takes the default handling.
    val notRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(notRoot).setIsTaskRoot(false)
    notRoot.onBackPressed()
    assertTrue(notRoot.isFinishing)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
    val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    later.onBackPressed()
    assertFalse(shadowOf(later).isTaskMovedToBack)
    assertTrue(later.isFinishing)
  }
}
