package com.valdaro.mqmsc

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.valdaro.mqmsc.stubs.AndroidKeyStoreStub
import com.valdaro.mqmsc.stubs.IngestServerStub
import java.net.URL
import java.time.Duration
import java.time.Instant
import kotlin.math.sin
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The start command (see README): runs MainActivity in Robolectric against the stand-ins in stubs/
 * and taps through -Dmqmsc.taps, printing the screen after each step. It plays the host's part: a
 * GPS fix, an accelerometer fed with samples, a clock kept in step with real time, and the
 * service intents handed to one AccelForegroundService.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val server = IngestServerStub(0)
    private lateinit var sensor: Sensor
    private var service: ServiceController<AccelForegroundService>? = null
    private var startId = 0
    private val realStart = Instant.now()
    private val fakeStart = SystemClock.uptimeMillis()
    private val hasFix = System.getProperty("mqmsc.fix", "true").toBoolean()
    private val locationManager get() = app.getSystemService(LocationManager::class.java)
    private var lastFixMs = -1000L

    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = host()
        override fun after() { service?.destroy(); server.stop() }
    }).around(rule)

    private fun host() {
        AndroidKeyStoreStub.install()
        server.start()
        Api.baseUrl = "http://127.0.0.1:${server.port}"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!hasFix) shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensor).setName("Stand-in accelerometer")
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
    }

    /** Lets the app run for [seconds] of real time, with the fake clock, the sensor and the service fed. */
    private fun run(seconds: Double) {
        val until = Instant.now().plusMillis((seconds * 1000).toLong())
        while (Instant.now().isBefore(until)) {
            val lag = Duration.between(realStart, Instant.now()).toMillis() - (SystemClock.uptimeMillis() - fakeStart)
            if (lag > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag))
                rule.mainClock.advanceTimeBy(lag)
            }
            // Like a real GPS, a fresh fix each second: a current-location request takes only recent ones.
            if (hasFix && SystemClock.elapsedRealtime() - lastFixMs >= 1000) {
                lastFixMs = SystemClock.elapsedRealtime()
                shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = System.getProperty("mqmsc.lat", "37.5665").toDouble()
                    longitude = System.getProperty("mqmsc.lon", "126.9780").toDouble()
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
            val t = SystemClock.uptimeMillis() / 1000.0
            shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(floatArrayOf(0.2f * sin(t).toFloat(), -0.1f, 9.81f + 0.05f * sin(7 * t).toFloat())).build()
            )
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val s = service ?: Robolectric.buildService(AccelForegroundService::class.java).create().also { service = it }
                s.withIntent(intent).startCommand(0, ++startId)
            }
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    @Test fun run() {
        val seconds = System.getProperty("mqmsc.seconds", "2").toDouble()
        val taps = System.getProperty("mqmsc.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        run(seconds)
        println("== start\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        for (tap in taps) {
            if ('=' in tap) {
                rule.onNode(hasSetTextAction() and hasText(tap.substringBefore('='))).performTextReplacement(tap.substringAfter('='))
            } else {
                rule.onNode(hasClickAction() and hasText(tap)).performClick()
            }
            run(seconds)
            val screen = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== $tap\n" + screen.joinToString(" | "))
            screen.firstNotNullOfOrNull { Regex("^로컬 켜짐:http://.*:(\\d+)$").find(it) }?.let {
                val url = "http://127.0.0.1:${it.groupValues[1]}/"
                println("-- $url\n" + runCatching { URL(url).readText() }.getOrElse { "(no answer: $it)" })
            }
        }
    }
}
