package com.valdaro.mqmsc

import java.util.concurrent.atomic.AtomicLong

/**
 * Simple in-RAM store for:
 *  - latest accelerometer sample (x,y,z)
 *  - a rolling array for plotting (last N samples of Z)
 * Also remembers the last successful upload time.
 */
object AccelMemory {
    @Volatile var x: Float = 0f
    @Volatile var y: Float = 0f
    @Volatile var z: Float = 0f

    /**
     * Both timestamps are wall-clock milliseconds and stay 0 until the first sample or upload.
     */
    private val lastSample = AtomicLong(0L)
    private val lastUpload = AtomicLong(0L)

    // rolling buffer for Z-axis plot
    private const val N = 600
    @Volatile private var idx = 0
    private val buf = FloatArray(N)

    fun onSample(nx: Float, ny: Float, nz: Float) {
        x = nx; y = ny; z = nz
        lastSample.set(System.currentTimeMillis())
        buf[idx] = nz
        // idx always points at the next slot to overwrite, so after 600 samples each new Z value
        // replaces the oldest one.
        idx = (idx + 1) % N
    }

    fun onUploadSuccess() { lastUpload.set(System.currentTimeMillis()) }

    fun getLastSampleMs(): Long = lastSample.get()
    fun getLastUploadMs(): Long = lastUpload.get()

    /** Returns [start index, copy of last N Z samples] ready to render */
    fun snapshotWave(): Pair<Int, FloatArray> {
        val copy = FloatArray(N)
        System.arraycopy(buf, 0, copy, 0, N)
        // Once the ring has filled, idx is also the oldest sample, so read the copy from idx
        // around to idx - 1.
        return idx to copy
    }
}
