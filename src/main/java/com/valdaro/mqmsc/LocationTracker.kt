/*
 * Turns one location request into a suspend call. The callback of
 * LocationManagerCompat.getCurrentLocation resumes the coroutine, and any cancellation, the
 * timeout included, reaches the request through a CancellationSignal. The result or the fallback
 * is rounded to integer E7 coordinates in two volatile fields, which other threads can read
 * without waiting on the call.
 */
package com.valdaro.mqmsc

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlin.math.roundToLong
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the latest GPS fix as degrees x 10^7. refreshOnce asks for one current fix, waits at most
 * FIX_TIMEOUT_MS, then falls back to the newest last-known fix; with neither, both are null.
 * Without the location permission the LocationManager's SecurityException reaches the caller.
 */
class LocationTracker(ctx: Context) {
    private val appCtx = ctx.applicationContext
    private val lm = appCtx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Volatile var latE7: Int? = null
        private set
    @Volatile var lonE7: Int? = null
        private set

    @SuppressLint("MissingPermission")
    suspend fun refreshOnce() {
        // The elvis fallback runs both on timeout and when the request itself delivers null;
        // getProviders(true) lists only enabled providers, and the fix with the largest time wins.
        val fix = withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val cancel = CancellationSignal()
                // When the timeout cancels the coroutine, the signal withdraws the pending GPS
                // request instead of leaving it running.
                cont.invokeOnCancellation { cancel.cancel() }
                LocationManagerCompat.getCurrentLocation(
                    lm, LocationManager.GPS_PROVIDER, cancel, ContextCompat.getMainExecutor(appCtx)
                ) { cont.resume(it) }
            }
        } ?: lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }

        // 37.5665 × 10^7 rounds to 375665000; ±180° becomes ±1.8 × 10^9, which still fits in an
        // Int, so toInt keeps the value.
        latE7 = fix?.let { (it.latitude * 1e7).roundToLong().toInt() }
        lonE7 = fix?.let { (it.longitude * 1e7).roundToLong().toInt() }
    }

    private companion object {
        const val FIX_TIMEOUT_MS = 5_000L
    }
}
