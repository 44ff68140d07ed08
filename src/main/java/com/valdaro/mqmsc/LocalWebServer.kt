/*
 * Runs a small HTTP/1.1 server that reads only the request line of each connection, sends one
 * reply and closes it. start binds the port and starts a daemon acceptor thread, which hands every
 * accepted socket to a further daemon thread running answer. stop closes the listening socket.
 * That makes the blocked accept throw and ends the acceptor loop, and stop then joins that thread.
 * Each page is built fresh from AccelMemory at request time, so the shared state lives there and
 * not here.
 */
package com.valdaro.mqmsc

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Serves AccelMemory's live readings as one HTML page on every interface. GET / answers the page,
 * which reloads itself each second; any other path gets 404.
 */
class LocalWebServer(private val port: Int) {
    @Volatile private var server: ServerSocket? = null
    private var acceptor: Thread? = null

    /** Returns false when the port cannot be bound. */
    fun start(): Boolean {
        // A port already bound elsewhere makes the constructor throw, so start returns false and
        // leaves server and acceptor untouched.
        val ss = try { ServerSocket(port) } catch (e: IOException) { return false }
        server = ss
        acceptor = thread(name = "mqms-web", isDaemon = true) {
            while (!ss.isClosed) {
                // accept throws once stop closes ss, and that is how the loop ends; the isClosed
                // check alone cannot wake a thread blocked in accept.
                val s = try { ss.accept() } catch (e: IOException) { break }
                // runCatching keeps one client's I/O error inside its own thread, and use closes
                // the socket whether or not answer finished.
                thread(isDaemon = true) { runCatching { s.use { answer(it) } } }
            }
        }
        return true
    }

    /** Returns once the port is released: a blocked accept holds the socket until it wakes. */
    fun stop() {
        server?.close()
        acceptor?.join()
        server = null
    }

    private fun answer(s: Socket) {
        val requestLine = s.getInputStream().bufferedReader().readLine() ?: return
        // For "GET /?a=1 HTTP/1.1" the second token is "/?a=1" and dropping the query leaves "/";
        // a line without a space gives a null path and so a 404.
        val path = requestLine.split(" ").getOrNull(1)?.substringBefore('?')
        val ok = requestLine.startsWith("GET ") && path == "/"
        val body = (if (ok) page() else "not found").toByteArray(Charsets.UTF_8)
        // Content-Length counts encoded bytes, not characters, because each Korean character on
        // the page takes three UTF-8 bytes.
        val head = "HTTP/1.1 ${if (ok) "200 OK" else "404 Not Found"}\r\n" +
            "Content-Type: ${if (ok) "text/html" else "text/plain"}; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
        s.getOutputStream().apply { write(head.toByteArray(Charsets.UTF_8)); write(body); flush() }
    }

    private fun page(): String {
        // Each point becomes (k, 100 − 5·value) in a viewBox as wide as the ring and 200 high: 0
        // sits on the middle line, 9.81 maps to 50.95, and readings beyond ±20 fall outside the
        // drawing.
        val (start, wave) = AccelMemory.snapshotWave()
        // The ring is read from its oldest sample (start) round to the newest.
        val points = wave.indices.joinToString(" ") { k ->
            "$k,${"%.2f".format(Locale.US, 100f - 5f * wave[(start + k) % wave.size])}"
        }
        return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta http-equiv="refresh" content="1"><title>MQMS</title></head>
<body><h1>MQMS 실시간</h1>
<p>x:${AccelMemory.x} y:${AccelMemory.y} z:${AccelMemory.z}</p>
<p>마지막 샘플(ms):${AccelMemory.getLastSampleMs()} 마지막 전송(ms):${AccelMemory.getLastUploadMs()}</p>
<svg width="600" height="200" viewBox="0 0 ${wave.size} 200"><polyline fill="none" stroke="black" points="$points"/></svg>
</body></html>
"""
    }
}
