/*
 * Hosts the React Native root component "main" through a default React delegate wrapped by Expo,
 * with Fabric enabled from the new-architecture entry point. On creation it sets the app theme and
 * starts without saved state. On API 30 and lower, back sends the task to the background rather
 * than running the default handling.
 */
package ai.fennelor.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before onCreate; saved state is not restored.
    setTheme(R.style.AppTheme);
    super.onCreate(null)
  }

  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Move the task to the back instead of finishing the activity when possible.
      if (!moveTaskToBack(false)) {
        // moveTaskToBack returns false when the task could not be moved, so the default back
        // handling runs instead.
        super.invokeDefaultOnBackPressed();
      }
      return;
    }

    // From API 31 on, back always takes the default handling.
    super.invokeDefaultOnBackPressed();
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], a [DefaultReactActivityDelegate]
   * wrapped by Expo, with Fabric enabled according to [DefaultNewArchitectureEntryPoint].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
}
