// Stand-in for the package list that React Native's autolinking generates: the project's one
// native module.
package com.facebook.react

import ai.fennelor.recorder.BelDurableRecorderModule
import android.app.Application
import expo.modules.kotlin.modules.Module

class PackageList(private val application: Application) {
  val packages: List<Class<out Module>> = listOf(BelDurableRecorderModule::class.java)
}
