package com.valdaro.mqmsc

import android.hardware.Sensor
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Missing coordinates only mark GPS as failed and do not throw. Any exception but cancellation sets
 * GPS to false, and the accelerometer result still reflects whether the sensor exists.
 */
suspend fun runDeviceCheck(
    loc: LocationTracker,
    accelSensor: Sensor?,
    checkStatus: MutableState<String>,
    accelOk: MutableState<Boolean?>,
    gpsOk: MutableState<Boolean?>
) {
    checkStatus.value = "점검 중..."
    try {
        withContext(Dispatchers.IO) {
            refreshLocationForCheck(loc)
        }
        val latE7 = loc.latE7
        val lonE7 = loc.lonE7

        accelOk.value = accelSensor != null
        gpsOk.value = latE7 != null && lonE7 != null

        // Reads back the states just set. Overall success needs both checks to be true.
        checkStatus.value = if (accelOk.value == true && gpsOk.value == true) "점검 완료" else "점검 실패"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        accelOk.value = accelSensor != null
        gpsOk.value = false
        checkStatus.value = "점검 실패"
    }
}
