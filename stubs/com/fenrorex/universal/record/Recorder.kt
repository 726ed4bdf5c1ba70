// Stand-in for the maker's microphone recorder (a device, not rebuilt): a generated tone instead of sound.
package com.fenrorex.universal.record

import kotlin.math.PI
import kotlin.math.sin

/**
 * The microphone: while recording, a thread delivers a 20 ms frame (16 kHz mono 16-bit PCM, 640 bytes)
 * every 20 ms, a 440 Hz tone whose level rises with the elapsed time and starts again every second.
 */
object Recorder {
    private const val FRAME_BYTES = 640
    private const val FRAME_MS = 20L

    @Volatile
    private var mCallback: IRecordCallback? = null

    @Volatile
    private var worker: Thread? = null

    val isRecording: Boolean
        get() = worker != null

    fun setCallback(callback: IRecordCallback?) {
        mCallback = callback
    }

    @Synchronized
    fun startRecord() {
        if (worker != null) return
        val thread = Thread({ record() }, "recorder")
        thread.isDaemon = true
        worker = thread
        thread.start()
    }

    @Synchronized
    fun stopRecord() {
        worker = null
    }

    private fun record() {
        val me = Thread.currentThread()
        mCallback?.onStarted()
        val start = System.nanoTime()
        var frames = 0L
        var phase = 0.0
        while (worker === me) {
            val level = 1000 + (frames % 50) * 600 // frames * 20 ms = elapsed time
            val frame = ByteArray(FRAME_BYTES)
            for (i in 0 until FRAME_BYTES / 2) {
                val s = (level * sin(phase)).toInt()
                phase = (phase + 2 * PI * 440 / 16000) % (2 * PI)
                frame[2 * i] = s.toByte()
                frame[2 * i + 1] = (s shr 8).toByte()
            }
            mCallback?.onAudio(frame)
            frames++
            val waitNs = start + frames * FRAME_MS * 1_000_000 - System.nanoTime()
            if (waitNs > 0) {
                try {
                    Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        if (worker === me) worker = null
        mCallback?.onFinish()
    }
}
