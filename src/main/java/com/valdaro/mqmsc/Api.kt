/*
 * Sends accelerometer batches and signed control events to an HTTP server over one shared OkHttp
 * client, and registers the device public key. Control events build a canonical JSON text, sign it
 * through Crypto, then post the same fields plus the base64 signature. Accelerometer batches go
 * into a per-thread reusable byte writer: a fixed header, then the first sample raw and every
 * later sample as zigzag varint deltas, posted as octet-stream. Every request targets baseUrl plus
 * a path, blocks until it finishes, and throws RuntimeException on a non-success status.
 */
package com.valdaro.mqmsc

import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    private const val INGEST_BIN_PATH = "/ingest_accel_bin"

    /**
     * Fills `bytes` random bytes from the shared SecureRandom and writes each as two lowercase hex
     * digits, high nibble first, so the default 12 bytes give 24 characters; e.g. byte 0xA3 (toInt
     * -93, masked to 163) becomes "a3".
     */
    private fun nonceHex(bytes: Int = 12): String {
        val b = ByteArray(bytes)
        rng.nextBytes(b)
        val sb = StringBuilder(bytes * 2)
        for (x in b) {
            val v = x.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    /**
     * Produces the exact text that controlEventSigned signs; bodyJson repeats these fields in the
     * same order and format, so a change here must be mirrored there to keep the sent fields equal
     * to the signed ones.
     */
    private fun canonicalJson(
        deviceId: String,
        ts: Long,
        latE7: Int,
        lonE7: Int,
        nonce: String,
        kind: String
    ): String =
        buildString(128) {
            append("{")
            append("\"deviceId\":\"").append(deviceId).append("\",")
            append("\"ts\":").append(ts).append(",")
            append("\"lat\":").append(latE7).append(",")
            append("\"lon\":").append(lonE7).append(",")
            append("\"kind\":\"").append(kind).append("\",")
            append("\"nonce\":\"").append(nonce).append("\"")
            append("}")
        }

    /**
     * ts and nonce are made once per call and used in both the signed text and the body, so
     * identical inputs still give a different signature each call.
     */
    fun controlEventSigned(
        path: String,
        deviceId: String,
        latE7: Int,
        lonE7: Int,
        kind: String
    ) {
        val ts = System.currentTimeMillis()
        val nonce = nonceHex()
        val canonical = canonicalJson(deviceId, ts, latE7, lonE7, nonce, kind)
        // Crypto.sign throws if getOrCreateKeyPair has not yet created the key, so key creation
        // must come before the first control event.
        val sig = Crypto.sign(canonical.toByteArray(Charsets.UTF_8))
        val sigB64 = Crypto.b64(sig)

        val bodyJson = buildString(192) {
            append("{")
            append("\"deviceId\":\"").append(deviceId).append("\",")
            append("\"ts\":").append(ts).append(",")
            append("\"lat\":").append(latE7).append(",")
            append("\"lon\":").append(lonE7).append(",")
            append("\"kind\":\"").append(kind).append("\",")
            append("\"nonce\":\"").append(nonce).append("\",")
            append("\"sig\":\"").append(sigB64).append("\"")
            append("}")
        }

        val req = Request.Builder()
            .url(baseUrl + path)
            .post(bodyJson.toRequestBody(JSON))
            .build()

        // use closes the response on every path; on failure the error body is read into the
        // exception message.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val body = resp.body?.string()
                throw RuntimeException("control failed: ${resp.code} body=$body")
            }
        }
    }

    /** Default target base URL. */
    var baseUrl: String = "https://ingest.example:8443"

    /**
     * Ingest accel via BINARY (compact & fast).
     * Path: /ingest_accel_bin  (Content-Type: application/octet-stream)
     * srcLinear: written as a flag byte in the header
     */
    fun ingestAccelBinary(
        deviceId: String,
        sr: Int,
        qx: ShortArray, qy: ShortArray, qz: ShortArray, // quantized ints
        accelModel: String,
        srcLinear: Boolean
    ) {
        val ts = System.currentTimeMillis()
        // Each thread has its own writer, and reset only rewinds size while keeping the grown
        // buffer. The request body reads that buffer directly, which works because execute()
        // finishes before the writer can be reused on this thread.
        val w = TL_WRITER.get()
        w.reset()

        // Header
        w.putByte(0x4D) // 'M'
        w.putByte(0x51) // 'Q'
        w.putByte(0x4D) // 'M'
        w.putByte(0x53) // 'S'
        // After the four magic bytes: version, flag, 8-byte ts, 2-byte sr, 4-byte scale, then
        // deviceId with a 1-byte length and accelModel with a 2-byte length, all little-endian; 20
        // bytes precede the strings.
        w.putU8(1) // version
        w.putU8(if (srcLinear) 1 else 0)
        w.putI64LE(ts)
        // Only the low 16 bits of sr are stored; e.g. 70000 is written as 4464.
        w.putU16LE(sr)
        w.putI32LE(ACCEL_SCALE)
        w.putU8Str(deviceId)
        w.putU16Str(accelModel)

        // If a check fails, nothing is sent, and the partial header is dropped by the next
        // reset(). Only the first sr entries of each array are encoded.
        require(sr > 0) { "sr <= 0" }
        require(qx.size >= sr && qy.size >= sr && qz.size >= sr) { "array too small" }

        // i=0 raw int16
        var px = qx[0].toInt(); var py = qy[0].toInt(); var pz = qz[0].toInt()
        w.putI16LE(px); w.putI16LE(py); w.putI16LE(pz)

        // i>=1 delta varint
        var i = 1
        // Each axis stores the difference from the previous sample; e.g. z of 1000, 1003, 998
        // gives deltas +3 and -5, zigzag 6 and 9, one byte each.
        while (i < sr) {
            val cx = qx[i].toInt(); val cy = qy[i].toInt(); val cz = qz[i].toInt()
            w.putVarIntZigZag(cx - px)
            w.putVarIntZigZag(cy - py)
            w.putVarIntZigZag(cz - pz)
            px = cx; py = cy; pz = cz
            i++
        }

        val bodyBin = w.asRequestBody(BIN)
        val req = Request.Builder()
            .url(baseUrl + INGEST_BIN_PATH)
            .post(bodyBin)
            .build()

        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                val body = resp.body?.string()
                throw RuntimeException("ingest bin failed: ${resp.code} body=$body")
            }
        }
    }
    // Hex digits used by nonceHex()
    private val HEX = charArrayOf('0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f')

    // ---------------- Tiny growable byte writer ----------------
    private class ReusableByteWriter(initialCap: Int) {
        // Only the first size bytes of buf are valid; the array may be longer.
        var buf = ByteArray(initialCap)
            private set
        var size = 0
            private set

        fun reset() { size = 0 }

        // Doubles capacity up to 1 MiB, then grows straight to the needed size; e.g. 1024 with
        // need 1500 becomes 2048, while need 3,000,000 stops doubling at 1,048,576 and then jumps
        // to 3,000,000.
        private fun ensure(additional: Int) {
            val need = size + additional
            if (need <= buf.size) return
            var n = buf.size
            // double up to 1 MiB, then jump straight to the needed size
            while (n < need && n < (1 shl 20)) n = (n * 2).coerceAtMost(1 shl 20)
            if (n < need) n = need
            buf = buf.copyOf(n)
        }

        fun putByte(v: Int) { ensure(1); buf[size++] = v.toByte() }
        fun putU8(v: Int) = putByte(v and 0xFF)
        // Writes the low byte, then the high byte, dropping bits above 16, so negative int16
        // values come out as two's complement.
        fun putI16LE(v: Int) { ensure(2); buf[size++] = (v and 0xFF).toByte(); buf[size++] = ((v ushr 8) and 0xFF).toByte() }
        fun putU16LE(v: Int) = putI16LE(v)
        fun putI32LE(v: Int) {
            ensure(4)
            buf[size++] = (v and 0xFF).toByte()
            buf[size++] = ((v ushr 8) and 0xFF).toByte()
            buf[size++] = ((v ushr 16) and 0xFF).toByte()
            buf[size++] = ((v ushr 24) and 0xFF).toByte()
        }
        fun putI64LE(v: Long) {
            ensure(8)
            var x = v
            repeat(8) { buf[size++] = (x and 0xFF).toByte(); x = x ushr 8 }
        }
        fun putBytes(b: ByteArray) { ensure(b.size); System.arraycopy(b, 0, buf, size, b.size); size += b.size }

        fun putU8Str(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            // Lengths over 255 bytes are cut to 255 UTF-8 bytes, which can split a multi-byte
            // character.
            if (b.size > 255) { putU8(255); putBytes(b.copyOf(255)) } else { putU8(b.size); putBytes(b) }
        }
        fun putU16Str(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            val len = b.size.coerceAtMost(65535)
            putU16LE(len); if (len == b.size) putBytes(b) else putBytes(b.copyOf(len))
        }

        fun putVarIntZigZag(x: Int) {
            // Zigzag maps 0,-1,1,-2 to 0,1,2,3. Each byte then carries 7 bits, low group first,
            // with the high bit set on every byte but the last, so deltas from -64 to 63 take one
            // byte and 64 takes two.
            var v = (x shl 1) xor (x shr 31)
            while ((v and 0xFFFFFF80.toInt()) != 0) { putU8((v and 0x7F) or 0x80); v = v ushr 7 }
            putU8(v)
        }

        // Captures the current array and length without copying, so writeTo sends the same bytes
        // each time it is called.
        fun asRequestBody(type: okhttp3.MediaType): okhttp3.RequestBody {
            val data = buf
            val len = size
            return object : okhttp3.RequestBody() {
                override fun contentType() = type
                override fun contentLength(): Long = len.toLong()
                override fun writeTo(sink: okio.BufferedSink) { sink.write(data, 0, len) }
            }
        }
    }

    /**
     * Each thread starts with 1 KiB and keeps its writer, whose capacity never shrinks.
     */
    private val TL_WRITER: ThreadLocal<ReusableByteWriter> = ThreadLocal.withInitial { ReusableByteWriter(1024) }


    /** Device registration (SPKI in DER, base64). Returns server deviceId. */
    fun register(
        publicKeySpkiB64: String
    ): String {
        val bodyJson = """{"publicKey":"$publicKeySpkiB64"}"""
        val req = Request.Builder()
            .url(baseUrl + "/register")
            .post(bodyJson.toRequestBody(JSON))
            .build()
        // Takes the text between the first "deviceId":" and the next quote, so the server must
        // write that key with no space after the colon.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("register failed: ${resp.code}")
            val json = resp.body?.string() ?: throw RuntimeException("empty register response")
            // minimal parse
            return json.substringAfter("\"deviceId\":\"").substringBefore("\"")
        }
    }
    private val rng: SecureRandom = SecureRandom()

    // ---------------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------------
    const val ACCEL_SCALE = 1000 // 0.001 units
    private val BIN  = "application/octet-stream".toMediaType()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by all calls so connections are pooled; callTimeout caps each whole
     * call at 12 seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()
}
