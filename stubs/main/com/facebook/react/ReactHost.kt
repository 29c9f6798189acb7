// Stand-in for React Native's ReactHost, the host of the JavaScript runtime and its native modules.
package com.facebook.react

interface ReactHost
