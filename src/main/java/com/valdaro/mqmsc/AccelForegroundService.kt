/*
 * Runs a foreground service that reads the linear-acceleration sensor, or the raw accelerometer
 * when that is absent, and uploads one-second blocks of 100 int16 samples per axis. Sensor events
 * arrive on a dedicated HandlerThread and only store the newest x/y/z in volatile fields and feed
 * AccelMemory. A coroutine on Dispatchers.Default snapshots those fields every 10 ms, quantizes
 * them and sends each block through Api on Dispatchers.IO. START must arrive before any sampling
 * happens, and STOP tears down the loop, sensor, web server, wake lock and notification. A
 * LocalWebServer can be toggled on its own, and the ongoing notification shows sending state, web
 * port and failures.
 */
package com.valdaro.mqmsc

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.max
import kotlin.math.min

class AccelForegroundService : Service(), SensorEventListener {

    companion object {
        const val ACTION_START = "mqms.START"
        const val ACTION_STOP = "mqms.STOP"
        const val ACTION_WEB_ON = "mqms.WEB_ON"
        const val ACTION_WEB_OFF = "mqms.WEB_OFF"
        const val EXTRA_PORT = "port"

        private const val CH_ID = "mqms_accel"
        private const val NOTIF_ID = 1001

        /**
         * Samples per block and per second; also the length of the block arrays in samplerLoop.
         */
        private const val SR = 100
        private const val DT_NS = 1_000_000_000L / SR // 10ms
        private const val I16_MIN = -32768
        private const val I16_MAX = 32767
    }

    private lateinit var sm: SensorManager
    private var sensor: Sensor? = null
    /**
     * Set in onCreate and passed with every upload alongside accelModelInfo.
     */
    var usingLinear = false
    var accelModelInfo = "UNKNOWN"

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Written on the sensor thread and read by the sampler coroutine, hence volatile; they stay 0
     * until the first event, so with no sensor every block is all zeros.
     */
    @Volatile private var lastX = 0f
    @Volatile private var lastY = 0f
    @Volatile private var lastZ = 0f

    @Volatile private var running = false

    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // deviceId 캐시
    @Volatile private var cachedDeviceId: String? = null
    /**
     * Elapsed-realtime deadline before which a blank device ID is not looked up again.
     */
    private var nextIdRefreshMs: Long = 0L

    // backoff
    private var backoffMs: Long = 0L

    // 로컬 웹서버
    @Volatile private var webPort: Int? = null
    private var web: LocalWebServer? = null

    // 알림 업데이트 최적화
    private var lastNotifText: String = ""

    override fun onCreate() {
        super.onCreate()
        sm = getSystemService(SENSOR_SERVICE) as SensorManager

        val phys = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val linear = sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        usingLinear = linear != null
        sensor = linear ?: phys

        // Describes the physical accelerometer even when the linear sensor is the one registered.
        accelModelInfo = if (phys != null) {
            "${phys.name} / ${phys.vendor} / v=${phys.version}"
        } else {
            "${sensor?.name ?: "UNKNOWN"} / ${sensor?.vendor ?: "-"} / v=${sensor?.version ?: -1}"
        }

        ensureChannel()
    }

    @SuppressLint("ForegroundServiceType")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, matches no branch and leaves the service idle
        // until a new START.
        when (intent?.action) {
            ACTION_START -> startAll()
            ACTION_STOP -> stopAll()
            ACTION_WEB_ON -> {
                // Falls back to the stored port when the intent carries none.
                val p = intent.getIntExtra(EXTRA_PORT, DeviceStore.getWebPort(this))
                startWeb(p)
            }
            ACTION_WEB_OFF -> stopWeb()
        }
        return START_STICKY
    }

    private fun startAll() {
        // Keeps a second START from launching a second sampler loop and wake lock.
        if (running) return
        running = true

        cachedDeviceId = DeviceStore.getDeviceId(this)
        nextIdRefreshMs = SystemClock.elapsedRealtime() + 3000

        startForeground(NOTIF_ID, buildNotif(statusText()))
        acquireWakeLock()
        startSensor()

        job = scope.launch { samplerLoop() }
    }

    private fun stopAll() {
        running = false

        // Clearing running ends the loop only at its next check; cancel also interrupts it inside
        // a delay or an upload.
        job?.cancel()
        job = null

        stopSensor()
        stopWeb()
        releaseWakeLock()

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @SuppressLint("MissingPermission")
    private fun startSensor() {
        val s = sensor ?: return
        // Tears down any earlier thread and registration so a restart never leaves two listeners.
        stopSensor()

        val ht = HandlerThread("mqms-accel", android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE).also { it.start() }
        thread = ht
        // Registration asks for a 10,000 µs period with zero max report latency, so events are not
        // batched, and delivers them on this thread's looper.
        handler = Handler(ht.looper)

        // 10ms 주기(100Hz) 요청
        sm.registerListener(this, s, 10_000, 0, handler)
    }

    private fun stopSensor() {
        try { sm.unregisterListener(this) } catch (_: Exception) {}
        handler = null
        // quitSafely lets callbacks already queued run before the looper stops.
        thread?.quitSafely()
        thread = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        // 콜백에서는 최신값 업데이트 + 메모리 계산만
        lastX = event.values[0]
        lastY = event.values[1]
        lastZ = event.values[2]
        // Called for every sensor event, so AccelMemory sees the full event stream, not just the
        // 100 Hz snapshots.
        AccelMemory.onSample(lastX, lastY, lastZ)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private suspend fun samplerLoop() {
        // 1초 블록: 10ms 간격 100샘플, int16 클램핑 → binary ingest
        val qx = ShortArray(SR)
        val qy = ShortArray(SR)
        val qz = ShortArray(SR)

        // Each pass produces one block; without cancellation a stop is noticed only between
        // blocks.
        while (scope.isActive && running) {
            val blockStartNs = SystemClock.elapsedRealtimeNanos()
            val t0ms = System.currentTimeMillis() // 블록 시작 시각

            // 100샘플 채우기: 대기만 해주고 최신값 스냅샷 사용
            for (i in 0 until SR) {
                // Targets are fixed offsets from the block start, so one late sample does not
                // shift the rest; i = 37 aims at start + 370 ms.
                val targetNs = blockStartNs + i * DT_NS
                val nowNs = SystemClock.elapsedRealtimeNanos()
                val waitNs = targetNs - nowNs
                // Integer division truncates, so 9.9 ms waits 9 ms; a target already passed is
                // sampled at once, and a sensor slower than 100 Hz yields repeated values.
                if (waitNs > 0) delay(waitNs / 1_000_000L)

                val x = lastX
                val y = lastY
                val z = lastZ
                qx[i] = quantizeToI16(x)
                qy[i] = quantizeToI16(y)
                qz[i] = quantizeToI16(z)
            }

            // deviceId가 없을 때만 3초 간격으로 다시 읽음
            val nowMs = SystemClock.elapsedRealtime()
            if (cachedDeviceId.isNullOrBlank() && nowMs >= nextIdRefreshMs) {
                cachedDeviceId = DeviceStore.getDeviceId(this)
                nextIdRefreshMs = nowMs + 3000
            }

            val deviceId = cachedDeviceId
            if (deviceId.isNullOrBlank()) {
                updateNotif(statusText("디바이스ID 없음"))
                backoffMs = 0
            } else {
                try {
                    withContext(Dispatchers.IO) {
                        Api.ingestAccelBinary(deviceId, SR, qx, qy, qz, accelModelInfo, usingLinear)
                    }
                    // A success resets the failure delay, so the next failure starts again at 500
                    // ms.
                    backoffMs = 0
                    AccelMemory.onUploadSuccess()
                    updateNotif(statusText())
                } catch (e: CancellationException) {
                    // A stop during the upload is no failure: no failure notice outlives the service.
                    throw e
                } catch (_: Exception) {
                    // 실패 시 백오프
                    backoffMs = if (backoffMs == 0L) 500L else min(backoffMs * 2, 30_000L)
                    // Consecutive failures wait 500, 1000, 2000, 4000, 8000, 16000, then 30,000 ms
                    // at most, before the block-alignment sleep.
                    updateNotif(statusText("전송실패 backoff=${backoffMs}ms"))
                    delay(backoffMs)
                }
            }

            // 블록 끝 맞추기(보정)
            val doneMs = System.currentTimeMillis()
            val elapsed = doneMs - t0ms
            // A block taking 980 ms sleeps 20 ms; one taking 1,250 ms, as after a backoff, sleeps
            // 0 and the next starts at once.
            val sleepMs = max(0L, 1000L - elapsed)
            if (sleepMs > 0) delay(sleepMs)
        }
    }

    private fun quantizeToI16(v: Float): Short {
        // x1000 스케일, 0에서 먼 쪽으로 반올림
        val mg = 1000f * v
        // toInt truncates toward zero, so the ±0.5 rounds half away from zero: 9.8066 gives 9806.6
        // → 9807, and -0.0016 gives -1.6 → -2.
        val rounded = if (mg >= 0f) (mg + 0.5f).toInt() else (mg - 0.5f).toInt()
        // Inputs beyond ±32.767 saturate, e.g. -40.0 becomes -32768.
        val clamped = when {
            rounded < I16_MIN -> I16_MIN
            rounded > I16_MAX -> I16_MAX
            else -> rounded
        }
        return clamped.toShort()
    }

    // ---------- 로컬 웹 서버 ----------
    private fun startWeb(port: Int) {
        // Keeps the port in the non-privileged range: 80 becomes 1024, 70000 becomes 65535.
        val safePort = port.coerceIn(1024, 65535)

        // A repeated WEB_ON for the running port only refreshes the notification.
        if (webPort == safePort && web != null) {
            updateNotif(statusText())
            return
        }
        stopWeb()

        val srv = LocalWebServer(safePort)
        // Only a port whose server started is saved as the preferred one; on failure no server
        // stays referenced.
        if (srv.start()) {
            web = srv
            webPort = safePort
            DeviceStore.setWebPort(this, safePort)
        } else {
            web = null
            webPort = null
        }
        updateNotif(statusText())
    }

    private fun stopWeb() {
        // Errors while stopping are swallowed so the fields are still cleared and the notification
        // updated.
        try { web?.stop() } catch (_: Throwable) {}
        web = null
        webPort = null
        updateNotif(statusText())
    }

    // ---------- notification ----------
    private fun statusText(extra: String? = null): String {
        val base = "100Hz 전송중(bin)"
        val web = webPort?.let { " / local:$it" } ?: ""
        // With port 8080 and an extra, the parts join as base, " / local:8080", then " / " and the
        // extra.
        return if (extra.isNullOrBlank()) base + web else "$base$web / $extra"
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Acquired without a timeout, so the CPU stays awake with the screen off until
        // releaseWakeLock runs.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mqms:accel").apply { acquire() }
    }

    private fun releaseWakeLock() {
        // The isHeld check lets stopAll run more than once without a second release.
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
        wakeLock = null
    }

    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CH_ID, "MQMS Accel", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotif(text: String): Notification {
        return NotificationCompat.Builder(this, CH_ID)
            .setContentTitle("MQMS 수집/전송")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setOngoing(true)
            .build()
    }

    private fun updateNotif(text: String) {
        // Skips reposting unchanged text, so the once-per-second success updates post nothing new
        // while the state holds.
        if (text == lastNotifText) return
        lastNotifText = text
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotif(text))
    }

    override fun onDestroy() {
        // Runs the full teardown even when STOP already did; each step accepts already-cleared
        // state.
        stopAll()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
