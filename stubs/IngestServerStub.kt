// Stand-in for the ingest server behind Api.baseUrl, which cannot be had here. It checks what the
// app sends for real: registers EC public keys, verifies signed control events and decodes
// binary accelerometer frames. It prints one line per request.
package com.valdaro.mqmsc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class IngestServerStub(port: Int) {
    /** One decoded /ingest_accel_bin frame; x, y and z hold the sr quantized samples. */
    class Frame(
        val version: Int, val linear: Boolean, val ts: Long, val sr: Int, val scale: Int,
        val deviceId: String, val model: String, val x: IntArray, val y: IntArray, val z: IntArray
    )

    private val keys = ConcurrentHashMap<String, PublicKey>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val (code, answer, line) = try {
            when {
                ex.requestMethod != "POST" -> Triple(405, "", "refused $path: not POST")
                path == "/register" -> register(String(body))
                path.startsWith("/control/") -> control(path.substringAfterLast('/'), String(body))
                path == "/ingest_accel_bin" -> ingest(body)
                else -> Triple(404, "", "refused $path: unknown path")
            }
        } catch (e: Exception) {
            Triple(400, "", "refused $path: $e")
        }
        println("[ingest stub] $line")
        val bytes = answer.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun register(json: String): Triple<Int, String, String> {
        val der = Base64.getDecoder().decode(field(json, "publicKey"))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        val id = UUID.randomUUID().toString()
        keys[id] = key
        return Triple(200, """{"deviceId":"$id"}""", "register: accepted EC key, deviceId=$id")
    }

    private fun control(pathKind: String, json: String): Triple<Int, String, String> {
        val id = field(json, "deviceId")
        val kind = field(json, "kind")
        val key = keys[id] ?: return Triple(401, "", "refused /control/$pathKind: unknown device '$id'")
        if (kind != pathKind) return Triple(400, "", "refused /control/$pathKind: kind '$kind'")
        if (!signatureValid(json, key)) {
            return Triple(401, "", "refused /control/$pathKind: bad signature from $id")
        }
        return Triple(200, "{}", "control $kind: signature verified, device=$id lat=${field(json, "lat")} lon=${field(json, "lon")}")
    }

    private fun ingest(body: ByteArray): Triple<Int, String, String> {
        val f = decodeFrame(body)
        if (!keys.containsKey(f.deviceId)) return Triple(400, "", "refused /ingest_accel_bin: unknown device '${f.deviceId}'")
        val last = f.sr - 1
        return Triple(200, "{}", "ingest: device=${f.deviceId} sr=${f.sr} linear=${f.linear} model='${f.model}' " +
            "first=(${units(f.x[0], f)}, ${units(f.y[0], f)}, ${units(f.z[0], f)}) " +
            "last=(${units(f.x[last], f)}, ${units(f.y[last], f)}, ${units(f.z[last], f)})")
    }

    private fun units(q: Int, f: Frame) = q.toDouble() / f.scale

    companion object {
        private fun field(json: String, name: String): String =
            Regex("\"$name\":(\"([^\"]*)\"|(-?\\d+))").find(json)?.let { it.groupValues[2].ifEmpty { it.groupValues[3] } }
                ?: throw IllegalArgumentException("no $name")

        /** Whether a control event's sig verifies, with [key], over the JSON rebuilt in Api's order. */
        fun signatureValid(json: String, key: PublicKey): Boolean {
            val canonical = "{\"deviceId\":\"${field(json, "deviceId")}\",\"ts\":${field(json, "ts")}," +
                "\"lat\":${field(json, "lat")},\"lon\":${field(json, "lon")},\"kind\":\"${field(json, "kind")}\"," +
                "\"nonce\":\"${field(json, "nonce")}\"}"
            val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(canonical.toByteArray()) }
            return verifier.verify(Base64.getDecoder().decode(field(json, "sig")))
        }

        /** Decodes Api.ingestAccelBinary's frame; throws on a bad one. */
        fun decodeFrame(bytes: ByteArray): Frame {
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val magic = ByteArray(4).also { b.get(it) }
            require(String(magic) == "MQMS") { "bad magic" }
            val version = b.get().toInt() and 0xFF
            val linear = b.get().toInt() != 0
            val ts = b.long
            val sr = b.short.toInt() and 0xFFFF
            val scale = b.int
            require(sr > 0) { "sr 0" }
            val id = ByteArray(b.get().toInt() and 0xFF).also { b.get(it) }
            val model = ByteArray(b.short.toInt() and 0xFFFF).also { b.get(it) }
            val axes = List(3) { IntArray(sr) }
            axes.forEach { it[0] = b.short.toInt() }
            for (i in 1 until sr) axes.forEach { it[i] = it[i - 1] + zigzagVarInt(b) }
            require(!b.hasRemaining()) { "trailing bytes" }
            return Frame(version, linear, ts, sr, scale, String(id), String(model), axes[0], axes[1], axes[2])
        }

        private fun zigzagVarInt(b: ByteBuffer): Int {
            var v = 0
            var shift = 0
            while (true) {
                val byte = b.get().toInt() and 0xFF
                v = v or ((byte and 0x7F) shl shift)
                if (byte and 0x80 == 0) break
                shift += 7
                require(shift < 35) { "varint too long" }
            }
            return (v ushr 1) xor -(v and 1)
        }
    }
}
