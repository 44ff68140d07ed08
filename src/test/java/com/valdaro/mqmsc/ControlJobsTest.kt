/*
 * Each test builds Host and starts MockWebServer before the activity launches, then points Api at
 * it. It queues the replies the app should get and taps by visible text. Then it checks the
 * recorded requests, the DeviceStore values, the intents meant for the service and the window
 * flags. MockWebServer serves queued replies and records requests first in, first out, so enqueue
 * and takeJson calls must follow the order in which the app sends.
 */
package com.valdaro.mqmsc

import android.view.WindowManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.valdaro.mqmsc.stubs.IngestServerStub
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The jobs of the intro and control screens, tapped through MainActivity against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ControlJobsTest {
    private val server = MockWebServer()
    private lateinit var host: Host
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = after({
        host = Host()
        server.start()
        // url("") ends with a slash, which is trimmed so that paths such as /register append
        // cleanly.
        Api.baseUrl = server.url("").toString().trimEnd('/')
    }, rule)

    @After fun tearDown() = server.shutdown()

    private fun tap(text: String) = rule.onNode(hasClickAction() and hasText(text)).performClick()
    /**
     * Polls for up to 10 s for any node whose text equals text; this is how the tests wait for a
     * status line after a network job.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Takes the next recorded request in arrival order and fails if its path differs.
     */
    private fun takeJson(path: String) = server.takeRequest().also { assertEquals(path, it.path) }.body.readUtf8()
    /**
     * Parsed as (flags and FLAG_KEEP_SCREEN_ON) != 0, because the infix and binds tighter than !=.
     */
    private fun keepsScreenOn() =
        rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    /**
     * Each call removes one intent from Robolectric's queue of started services, or gives null
     * when none is left; Host.step never runs here, so the queue still holds every intent the app
     * sent.
     */
    private fun nextServiceAction() = shadowOf(host.app).nextStartedService?.action

    /** A registered device: key, consent and id stored, then the control screen. */
    private fun registered() {
        Crypto.getOrCreateKeyPair()
        DeviceStore.setConsent(host.app, true)
        DeviceStore.setDeviceId(host.app, "dev-1")
        // recreate rebuilds the activity so that it reads the stored consent and id and opens on
        // the control screen.
        rule.activityRule.scenario.recreate()
    }

    private fun assertSigned(json: String) {
        // Rebuilds the device's public key from its base64 SPKI DER, as the server does after
        // /register, and checks the event's sig with it.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(Crypto.getPublicKeySpkiDerBase64())))
        assertTrue(json, IngestServerStub.signatureValid(json, key))
    }

    private fun start() {
        // An empty 200 is queued for the start event, and the status line is awaited so that later
        // steps begin from the sending state.
        server.enqueue(MockResponse())
        tap("시작")
        waitFor("상태:전송중(100Hz)")
    }

    @Test fun deviceCheckPasses() {
        tap("점검")
        waitFor("상태:점검 완료")
        // GPS:OK follows from Host's default fix; the accelerometer line shows the name Host gave
        // its sensor.
        rule.onNodeWithText("GPS:OK").assertExists()
        rule.onNodeWithText("가속도계:Stand-in accelerometer").assertExists()
    }

    @Test fun agreeRegistersTheKeyAndSendsASignedEvent() {
        // The replies are used in order: /register returns the new id, then the signed register
        // event gets an empty 200.
        server.enqueue(MockResponse().setBody("""{"deviceId":"dev-7"}"""))
        server.enqueue(MockResponse())
        tap("동의")
        waitFor("상태:등록됨")
        val register = takeJson("/register")
        assertEquals("""{"publicKey":"${Crypto.getPublicKeySpkiDerBase64()}"}""", register)
        val event = takeJson("/control/register")
        // 375665000 is Host's default latitude 37.5665 × 10^7, so the event carries the fix in E7
        // units.
        assertTrue(event.contains("\"deviceId\":\"dev-7\"") && event.contains("\"lat\":375665000"))
        assertSigned(event)
        assertEquals("dev-7", DeviceStore.getDeviceId(host.app))
        rule.onNodeWithText("디바이스 ID:dev-7").assertExists()
    }

    @Test fun failedRegistrationKeepsConsentAndStaysOnIntro() {
        // A 500 from /register leaves consent stored but no id, so the intro and its button stay.
        server.enqueue(MockResponse().setResponseCode(500))
        tap("동의")
        waitFor("상태:점검 실패")
        rule.onNode(hasClickAction() and hasText("동의")).assertExists()
        assertTrue(DeviceStore.hasConsent(host.app))
        assertNull(DeviceStore.getDeviceId(host.app))
    }

    @Test fun startSendsSignedEventStartsServiceAndDimsScreen() {
        registered()
        start()
        val event = takeJson("/control/start")
        assertTrue(event.contains("\"kind\":\"start\""))
        assertSigned(event)
        assertEquals(AccelForegroundService.ACTION_START, nextServiceAction())
        assertTrue(keepsScreenOn())
        assertEquals(0.01f, rule.activity.window.attributes.screenBrightness)
    }

    @Test fun startWithoutFixSendsNothingAndReleasesScreen() {
        // loseFix runs before registered(), so the recreated screen starts with GPS off and no
        // last-known fix anywhere.
        host.loseFix()
        registered()
        tap("시작")
        waitFor("상태:오류:GPS 없음")
        // Without a fix not even the start event goes out, and no service intent is queued.
        assertEquals(0, server.requestCount)
        assertNull(nextServiceAction())
        assertTrue(!keepsScreenOn())
    }

    @Test fun stopSendsSignedEventStopsServiceAndReleasesScreen() {
        registered()
        start()
        server.enqueue(MockResponse())
        tap("중지")
        waitFor("상태:중지됨")
        // The start event is still first in the recording, so it has to be taken before the stop
        // event.
        takeJson("/control/start")
        val event = takeJson("/control/stop")
        assertTrue(event.contains("\"kind\":\"stop\""))
        assertSigned(event)
        // Both intents are still queued, START ahead of STOP, because nothing drained them.
        assertEquals(AccelForegroundService.ACTION_START, nextServiceAction())
        assertEquals(AccelForegroundService.ACTION_STOP, nextServiceAction())
        assertTrue(!keepsScreenOn())
    }

    @Test fun stopWithServerDownStillStops() {
        registered()
        start()
        // With the server gone the stop event cannot be delivered, yet the stopped status and the
        // STOP intent still follow.
        server.shutdown()
        tap("중지")
        waitFor("상태:중지됨")
        assertEquals(AccelForegroundService.ACTION_START, nextServiceAction())
        assertEquals(AccelForegroundService.ACTION_STOP, nextServiceAction())
    }

    @Test fun portFieldKeepsFiveDigitsAndStoredPortIsClamped() {
        registered()
        // "7a00001" becomes "70000": the letter is dropped and only five digits stay; storing it
        // clamps to 65535, the highest TCP port, which also goes to the service as EXTRA_PORT.
        rule.onNode(hasSetTextAction()).performTextReplacement("7a00001")
        rule.onNode(hasSetTextAction()).assert(hasText("70000"))
        tap("로컬 켜짐")
        assertEquals(65535, DeviceStore.getWebPort(host.app))
        val on = shadowOf(host.app).nextStartedService
        assertEquals(AccelForegroundService.ACTION_WEB_ON, on.action)
        assertEquals(65535, on.getIntExtra(AccelForegroundService.EXTRA_PORT, 0))
        // The status line, not the clickable button, now starts with 로컬 켜짐:.
        rule.onNode(hasText("로컬 켜짐:", substring = true) and !hasClickAction()).assertExists()
        tap("로컬 꺼짐")
        assertEquals(AccelForegroundService.ACTION_WEB_OFF, nextServiceAction())
    }
}
