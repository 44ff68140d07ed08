/*
 * Sends the service's actions as real startService intents and lets Host.step pass them to one
 * AccelForegroundService, the same path the app uses. Uploads land on MockWebServer and are
 * decoded with IngestServerStub.decodeFrame. firstUpload keeps stepping the sensor until one
 * arrives, because an upload comes only after the service has run for a while. The local web
 * server is reached over loopback with plain URL connections.
 */
package com.valdaro.mqmsc

import android.app.NotificationManager
import android.content.Intent
import com.valdaro.mqmsc.stubs.IngestServerStub
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** AccelForegroundService's jobs, driven by the intents the app sends it. */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {
    private val server = MockWebServer()
    private lateinit var host: Host

    @Before fun setUp() {
        host = Host()
        server.start()
        Api.baseUrl = server.url("").toString().trimEnd('/')
    }

    @After fun tearDown() {
        host.service?.destroy()
        server.shutdown()
    }

    private fun send(action: String, port: Int? = null) {
        val intent = Intent(host.app, AccelForegroundService::class.java).setAction(action)
        // EXTRA_PORT is added only when a port is given, and step then hands the intent to the
        // service.
        host.app.startService(port?.let { intent.putExtra(AccelForegroundService.EXTRA_PORT, it) } ?: intent)
        host.step(0f, 0f, 0f)
    }

    /** Steps the phone, the accelerometer reading [x]/[y]/[z], until the first upload, for at most 20 s. */
    private fun firstUpload(x: Float, y: Float, z: Float): RecordedRequest {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        var request: RecordedRequest? = null
        while (request == null && System.nanoTime() < deadline) {
            host.step(x, y, z)
            // Polling 5 ms per step keeps the fake clock close to real time while waiting.
            request = server.takeRequest(5, TimeUnit.MILLISECONDS)
        }
        // If no upload arrived within 20 s, !! fails the test here.
        return request!!
    }

    @Test fun startStreamsQuantizedBlocksWithTheStoredId() {
        // The service reads the id from DeviceStore, so it is stored before START.
        DeviceStore.setDeviceId(host.app, "dev-1")
        server.enqueue(MockResponse())
        send(AccelForegroundService.ACTION_START)
        // 0.0025 and -0.0025 give x1000 = ±2.5, rounded away from zero; 40 is clamped.
        val request = firstUpload(0.0025f, -0.0025f, 40f)
        assertEquals("/ingest_accel_bin", request.path)
        val frame = IngestServerStub.decodeFrame(request.body.readByteArray())
        assertEquals("dev-1", frame.deviceId)
        assertEquals(100, frame.sr)
        assertFalse(frame.linear)
        // 40 × 1000 = 40000 does not fit in a Short, so the last z is 32767.
        assertEquals(listOf(3, -3, 32767), listOf(frame.x.last(), frame.y.last(), frame.z.last()))
        assertNotNull(shadowOf(host.service!!.get()).lastForegroundNotification)
        // The most recent wake lock is still held while streaming.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test fun stopDuringAnUploadLeavesNoNotification() {
        DeviceStore.setDeviceId(host.app, "dev-1")
        // The only reply is held back 1 s, so STOP arrives while the upload is still waiting.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        send(AccelForegroundService.ACTION_START)
        firstUpload(0f, 0f, 0f)
        send(AccelForegroundService.ACTION_STOP)
        Thread.sleep(2000) // the upload's answer comes after the stop
        // Zero means the foreground notification is gone and the late answer did not bring it
        // back.
        assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test fun webOnServesLiveReadingsAndWebOffClosesIt() {
        // Binds port 0 to learn a free port number, then releases it for the service.
        val port = ServerSocket(0).use { it.localPort }
        // The page prints the floats in Kotlin's own format: 1.5, -2.0 and 9.75.
        AccelMemory.onSample(1.5f, -2f, 9.75f)
        send(AccelForegroundService.ACTION_WEB_ON, port)
        val page = URL("http://127.0.0.1:$port/").readText()
        assertTrue(page, page.contains("x:1.5 y:-2.0 z:9.75"))
        // Any path other than / gets 404.
        assertEquals(404, (URL("http://127.0.0.1:$port/other").openConnection() as HttpURLConnection).responseCode)
        assertEquals(port, DeviceStore.getWebPort(host.app))
        send(AccelForegroundService.ACTION_WEB_OFF)
        // Once WEB_OFF is handled the port is closed, so the connection is refused.
        assertThrows(ConnectException::class.java) { URL("http://127.0.0.1:$port/").readText() }
    }
}
