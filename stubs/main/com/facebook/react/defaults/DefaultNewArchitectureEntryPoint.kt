// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level that the
// application sets, and the Fabric renderer on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel? = null
  val fabricEnabled = true
}
