// Stand-in for React Native's entry point that loads its native libraries; it only records the
// context that React Native was loaded for.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loadedFor: Context? = null
    private set

  fun loadReactNative(context: Context) {
    loadedFor = context
  }
}
