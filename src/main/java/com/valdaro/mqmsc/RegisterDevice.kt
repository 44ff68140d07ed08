/*
 * Registers the device after consent: refreshes location on IO, requires coordinates, records
 * check results, registers the public key for an ID, stores that ID, and sends a signed register
 * event. Success switches to the MAIN screen, and any failure shows its message.
 */
package com.valdaro.mqmsc

import android.content.Context
import android.hardware.Sensor
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun registerDevice(
    ctx: Context,
    loc: LocationTracker,
    accelSensor: Sensor?,
    status: MutableState<String>,
    accelOk: MutableState<Boolean?>,
    gpsOk: MutableState<Boolean?>,
    checkStatus: MutableState<String>,
    deviceId: MutableState<String?>,
    screen: MutableState<Screen>
) {
    status.value = "동의됨... 처리중..."
    // Stored before the try block, so a later failure leaves consent recorded.
    DeviceStore.setConsent(ctx, true)

    try {
        withContext(Dispatchers.IO) {
            refreshLocationForRegister(loc)
        }

        val latE7 = loc.latE7 ?: throw RuntimeException("GPS 없음")
        val lonE7 = loc.lonE7 ?: throw RuntimeException("GPS 없음")

        accelOk.value = accelSensor != null
        gpsOk.value = true
        checkStatus.value = if (accelOk.value == true) "점검완료" else "점검실패"

        Crypto.getOrCreateKeyPair()
        val pubB64 = Crypto.getPublicKeySpkiDerBase64()

        val newId = withContext(Dispatchers.IO) {
            registerPublicKey(pubB64)
        }
        // Saved before the event is sent, so a failure in sending the event keeps the ID.
        DeviceStore.setDeviceId(ctx, newId)
        deviceId.value = newId

        withContext(Dispatchers.IO) {
            sendRegisterEvent(newId, latE7, lonE7)
        }

        screen.value = Screen.MAIN
        status.value = "등록됨"
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of becoming an error status.
        throw e
    } catch (e: Exception) {
        status.value = "오류:" + e.message

        accelOk.value = accelSensor != null
        // An earlier GPS result is kept, and only an unset one becomes false.
        if (gpsOk.value == null) {
            gpsOk.value = false
        }
        checkStatus.value = "점검 실패"
    }
}
