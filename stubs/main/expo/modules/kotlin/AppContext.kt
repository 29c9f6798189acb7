// Stand-in for Expo's AppContext; here reactContext is the application's context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
