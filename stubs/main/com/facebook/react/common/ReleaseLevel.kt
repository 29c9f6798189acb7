// Stand-in for React Native's ReleaseLevel of the new architecture.
package com.facebook.react.common

enum class ReleaseLevel { STABLE }
