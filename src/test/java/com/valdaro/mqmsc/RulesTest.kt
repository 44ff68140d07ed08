/*
 * Plain JUnit tests, each checking one rule directly. The first compares the bytes Api sends for a
 * three-sample block against IngestServerStub's decoder and hand-counted lengths. The second
 * checks the order of AccelMemory's ring after more samples than it holds. The third checks
 * LocalWebServer's start result on a port already taken.
 */
package com.valdaro.mqmsc

import com.valdaro.mqmsc.stubs.IngestServerStub
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules the jobs rest on: the ingest frame, the wave ring and the local server's port. */
class RulesTest {
    @Test fun ingestFrameCarriesHeaderAndZigzagVarintDeltas() {
        val server = MockWebServer().apply { enqueue(MockResponse()); start() }
        Api.baseUrl = server.url("").toString().trimEnd('/')
        // x steps 0→63→127 (deltas 63, 64), y steps 0→−64→−129 (deltas −64, −65), and z stays at
        // −5 (deltas 0).
        Api.ingestAccelBinary("id", 3, shortArrayOf(0, 63, 127), shortArrayOf(0, -64, -129), shortArrayOf(-5, -5, -5), "m", true)
        val bytes = server.takeRequest().body.readByteArray()
        server.shutdown()

        val f = IngestServerStub.decodeFrame(bytes)
        assertEquals(listOf(1, 3, 1000), listOf(f.version, f.sr, f.scale))
        assertEquals(listOf("id", "m", "true"), listOf(f.deviceId, f.model, f.linear.toString()))
        assertEquals(listOf(0, 63, 127, 0, -64, -129, -5, -5, -5), (f.x + f.y + f.z).toList())
        // 4 magic + version + flag + ts(8) + sr(2) + scale(4) + "id"(1+2) + "m"(2+1) + first sample(6)
        assertEquals(32, bytes.size - 8)
        // deltas 63 and -64 take one byte each; 64 and -65 take two
        assertEquals(listOf(0x7E, 0x7F, 0x00, 0x80, 0x01, 0x81, 0x01, 0x00), bytes.takeLast(8).map { it.toInt() and 0xFF })
    }

    @Test fun waveRingGivesTheLastSamplesOldestFirst() {
        // Of 650 samples the ring keeps the last 600, numbers 50 to 649, with start at the oldest.
        repeat(650) { AccelMemory.onSample(0f, 0f, it.toFloat()) }
        val (start, wave) = AccelMemory.snapshotWave()
        assertEquals((50 until 650).map { it.toFloat() }, wave.indices.map { wave[(start + it) % wave.size] })
    }

    @Test fun localWebServerRefusesAPortInUse() {
        // The open ServerSocket holds the port throughout use, so LocalWebServer's bind fails.
        ServerSocket(0).use { assertFalse(LocalWebServer(it.localPort).start()) }
    }
}
