/*
 * Wraps a single location tracker refresh, used before the device check.
 */
package com.valdaro.mqmsc

suspend fun refreshLocationForCheck(loc: LocationTracker) {
    loc.refreshOnce()
}
