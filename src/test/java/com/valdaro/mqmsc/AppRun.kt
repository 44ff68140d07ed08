/*
 * Drives the app as a scripted session rather than a set of assertions. System properties choose
 * the GPS fix (mqmsc.lat, mqmsc.lon, mqmsc.fix) and the seconds each step runs. The rule chain
 * builds Host and starts IngestServerStub before the activity launches, so Api already points at
 * the server on the app's first call. Between taps, run keeps real time, Host's fake clock and the
 * Compose clock moving together while feeding sensor samples. After each step the whole semantics
 * tree is printed as text.
 */
package com.valdaro.mqmsc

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
import com.valdaro.mqmsc.stubs.IngestServerStub
import java.net.URL
import java.time.Instant
import kotlin.math.sin
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (see README): runs MainActivity in Robolectric against the stand-ins in stubs/
 * and taps through -Dmqmsc.taps, printing the screen after each step; Host plays the phone's part.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppRun {
    private val server = IngestServerStub(0)
    private lateinit var host: Host

    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * after runs this block outside the compose rule, so Host has installed the keystore provider,
     * permissions and sensor before MainActivity starts.
     */
    @get:Rule val chain = after({
        // mqmsc.fix=false makes lat null, which Host turns into no fix at all; lon is parsed
        // either way.
        host = Host(
            System.getProperty("mqmsc.lat", "37.5665").toDouble().takeIf { System.getProperty("mqmsc.fix", "true").toBoolean() },
            System.getProperty("mqmsc.lon", "126.9780").toDouble()
        )
        server.start()
        // The server was built with port 0, so the system chose a free port, which is read back
        // here to point Api at it.
        Api.baseUrl = "http://127.0.0.1:${server.port}"
    }, rule)

    @After fun tearDown() {
        // The service controller exists only if some step handed it an intent.
        host.service?.destroy()
        server.stop()
    }

    /** Lets the app run for [seconds] of real time, with the accelerometer fed a slow wave. */
    private fun run(seconds: Double) {
        val until = Instant.now().plusMillis((seconds * 1000).toLong())
        while (Instant.now().isBefore(until)) {
            val t = SystemClock.uptimeMillis() / 1000.0
            // x swings ±0.2 over about 6.3 s of uptime, y stays −0.1, and z rides 9.81 with a
            // ±0.05 ripple seven times faster; the milliseconds Host moved its clock also move the
            // Compose clock.
            rule.mainClock.advanceTimeBy(host.step(0.2f * sin(t).toFloat(), -0.1f, 9.81f + 0.05f * sin(7 * t).toFloat()))
            // The short sleep lets real time pass, so the next step has a lag to catch up.
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    /**
     * Depth-first, each node gives its editable text and then its displayed texts before its
     * children's; the unmerged tree keeps every label as its own node.
     */
    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    @Test fun run() {
        val seconds = System.getProperty("mqmsc.seconds", "2").toDouble()
        // An absent or empty mqmsc.taps gives no taps: splitting "" yields one empty entry, which
        // the filter drops.
        val taps = System.getProperty("mqmsc.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        run(seconds)
        println("== start\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
        for (tap in taps) {
            // A tap "label=value" replaces the text of the editable field now showing label; any
            // other tap clicks the clickable node with that exact text.
            if ('=' in tap) {
                rule.onNode(hasSetTextAction() and hasText(tap.substringBefore('='))).performTextReplacement(tap.substringAfter('='))
            } else {
                rule.onNode(hasClickAction() and hasText(tap)).performClick()
            }
            run(seconds)
            val screen = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== $tap\n" + screen.joinToString(" | "))
            // When a line shows the local server on with its port, the page is fetched over
            // loopback and printed, or the error if nothing answers.
            screen.firstNotNullOfOrNull { Regex("^로컬 켜짐:http://.*:(\\d+)$").find(it) }?.let {
                val url = "http://127.0.0.1:${it.groupValues[1]}/"
                println("-- $url\n" + runCatching { URL(url).readText() }.getOrElse { "(no answer: $it)" })
            }
        }
    }
}
