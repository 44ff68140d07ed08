/*
 * Wraps a single location tracker refresh, used before registering the device.
 */
package com.valdaro.mqmsc

suspend fun refreshLocationForRegister(loc: LocationTracker) {
    loc.refreshOnce()
}
