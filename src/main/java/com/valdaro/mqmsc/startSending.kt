/*
 * Starts a sending session in order: it refreshes the location on the IO dispatcher, posts a
 * signed start control event with the E7 coordinates, then starts the accel service and sets
 * isSending. The service starts only after the event call returns without throwing.
 */
package com.valdaro.mqmsc

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startSending(
    loc: LocationTracker,
    ctx: Context,
    status: MutableState<String>,
    deviceId: MutableState<String?>,
    isSending: MutableState<Boolean>,
    holdScreen: MutableState<Boolean>
) {
    status.value = "준비중"
    val id = deviceId.value ?: ""

    try {
        withContext(Dispatchers.IO) { loc.refreshOnce() }

        // If either coordinate is missing after the refresh, no event is sent and the error path
        // runs.
        val latE7 = loc.latE7 ?: throw RuntimeException("GPS 없음")
        val lonE7 = loc.lonE7 ?: throw RuntimeException("GPS 없음")

        withContext(Dispatchers.IO) {
            Api.controlEventSigned(
                "/control/start",
                id,
                latE7,
                lonE7,
                "start"
            )
        }

        startAccelService(ctx)
        isSending.value = true
        status.value = "전송중(100Hz)"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Clearing holdScreen on failure lets the screen hold be released.
        holdScreen.value = false
        status.value = "오류:${e.message}"
    }
}
