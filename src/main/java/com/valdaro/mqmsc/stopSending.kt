/*
 * Ends a sending session. It tries to report a signed stop event with a freshly refreshed
 * location, then stops the accel service and clears the sending state whether or not that report
 * succeeded.
 */
package com.valdaro.mqmsc

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun stopSending(
    loc: LocationTracker,
    ctx: Context,
    deviceId: MutableState<String?>,
    isSending: MutableState<Boolean>,
    status: MutableState<String>
) {
    val id = deviceId.value ?: ""
    // A failed stop event does not prevent stopping locally
    try {
        withContext(Dispatchers.IO) { loc.refreshOnce() }
        // Without a GPS fix the stop event is skipped, and control falls through to the local
        // stop.
        val latE7 = loc.latE7 ?: throw RuntimeException("GPS 없음")
        val lonE7 = loc.lonE7 ?: throw RuntimeException("GPS 없음")
        withContext(Dispatchers.IO) {
            Api.controlEventSigned(
                "/control/stop",
                id,
                latE7,
                lonE7,
                "stop"
            )
        }
    } catch (e: Exception) {
    }

    // These steps run after the try even when the refresh or the event call threw an exception.
    stopAccelService(ctx)
    isSending.value = false
    status.value = "중지됨"
}
