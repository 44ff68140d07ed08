/*
 * Does all its setup in the constructor, so it has to be built before MainActivity launches; the
 * after helper at the end of the file runs a setup block ahead of a rule for that. step is the one
 * pump callers loop on. It idles the main looper by the gap between real and fake time and renews
 * the fix once a fake second has passed. It then posts one accelerometer event and feeds every
 * queued service intent, each with a startId one higher than the last, to a single lazily created
 * controller.
 */
package com.valdaro.mqmsc

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.valdaro.mqmsc.stubs.AndroidKeyStoreStub
import java.time.Duration
import java.time.Instant
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The phone's part under Robolectric, for AppRun and the tests: the keystore stand-in, location
 * permissions, a GPS fix at [lat]/[lon] (none when null), an accelerometer, a fake clock kept in
 * step with real time and the started services' intents handed to one AccelForegroundService.
 */
class Host(private val lat: Double? = 37.5665, private val lon: Double = 126.9780) {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val sensorManager = app.getSystemService(SensorManager::class.java)
    private val locationManager = app.getSystemService(LocationManager::class.java)
    val sensor: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    var service: ServiceController<AccelForegroundService>? = null
    private var startId = 0
    /**
     * These two starting points let step compare the real time elapsed with the fake uptime
     * elapsed.
     */
    private val realStart = Instant.now()
    private val fakeStart = SystemClock.uptimeMillis()
    /**
     * With a fix, giveFix in init overwrites this value; without one, step never reads it.
     */
    private var lastFixMs = -1000L

    init {
        // The provider goes in first, so it is in place before the app creates or reads its key.
        AndroidKeyStoreStub.install()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(sensor).setName("Stand-in accelerometer")
        shadowOf(sensorManager).addSensor(sensor)
        // A null lat means no fix from the start; otherwise one fresh fix is posted at once.
        if (lat == null) loseFix() else giveFix()
    }

    /** GPS off and no fix known, to any provider. */
    fun loseFix() = shadowOf(locationManager).run {
        setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Both the GPS and the passive last-known fixes are cleared, so a last-known fallback
        // finds nothing.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER).forEach { setLastKnownLocation(it, null) }
    }

    /** Like a real GPS, a fresh fix: a current-location request takes only recent ones. */
    fun giveFix() {
        lastFixMs = SystemClock.elapsedRealtime()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            // lat!! holds because giveFix runs only after init or step has checked that lat is not
            // null.
            it.latitude = lat!!
            it.longitude = lon
            // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix counts
            // as recent to a current-location request.
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * One step of the phone: the fake clock caught up with real time (the service paces itself by
     * SystemClock), a fix each second, one sensor event, and the services started so far run.
     * Returns the milliseconds the clock moved.
     */
    fun step(x: Float, y: Float, z: Float): Long {
        // Real milliseconds since construction minus fake uptime milliseconds since then: for
        // example, 1200 against 1000 idles the looper for 200 ms and runs whatever falls due in
        // that span.
        val lag = Duration.between(realStart, Instant.now()).toMillis() - (SystemClock.uptimeMillis() - fakeStart)
        if (lag > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag))
        // A new fix comes at most once per fake second of elapsed realtime.
        if (lat != null && SystemClock.elapsedRealtime() - lastFixMs >= 1000) giveFix()
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(floatArrayOf(x, y, z)).build()
        )
        // Draining here means step consumes the intents, and the one controller, created on the
        // first intent, receives every later command as the same service instance.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val s = service ?: Robolectric.buildService(AccelForegroundService::class.java).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        // A negative lag, with fake time ahead of real, counts as no movement.
        return lag.coerceAtLeast(0)
    }
}

/** [rule] with [setUp] run before it, e.g. before a compose rule launches the activity. */
fun after(setUp: () -> Unit, rule: TestRule): RuleChain =
    RuleChain.outerRule(object : ExternalResource() { override fun before() = setUp() }).around(rule)
