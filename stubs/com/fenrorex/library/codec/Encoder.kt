// Stand-in for the maker's AMR codec (an encoder, not rebuilt): output derived from the input.
package com.fenrorex.library.codec

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * AMR file writer: start() writes the "#!AMR\n" header, putAudio() turns each 20 ms frame of PCM
 * (640 bytes at 16 kHz mono 16-bit) into a 32-byte frame: header 0x3C + 31 bytes, each the high byte
 * of the average of a slice of the frame's samples. destroy() encodes the rest and closes the file.
 */
class Encoder private constructor(private val format: Int) {

    interface Callback {
        fun onError(code: Int) {}
    }

    companion object {
        val AUDIO_FORMAT_AMR = 1
        val SAMPLE_RATE_16K = 16000
        val CHANNEL_ONE = 1
        val AUDIO_QUALITY_LOW = 0

        const val ERROR_FORMAT = 1
        const val ERROR_NO_PATH = 2
        const val ERROR_IO = 3

        internal val HEADER = "#!AMR\n".toByteArray(Charsets.US_ASCII)
        internal const val OUT_FRAME = 32

        /** The samples of a frame of that many that level k (1 to 31) stands for. */
        internal fun slice(k: Int, samples: Int): IntRange {
            val from = (k - 1) * samples / (OUT_FRAME - 1)
            return from until maxOf(from + 1, k * samples / (OUT_FRAME - 1))
        }

        fun build(context: Context?, format: Int): Encoder = Encoder(format)
    }

    private var mSampleRate = 16000
    private var mChannel = 1
    private var mBrate = 0
    private var mPath: String? = null
    private var mCallback: Callback? = null
    private var out: OutputStream? = null
    private var pending = ByteArray(0)

    fun sampleRate(rate: Int): Encoder = apply { mSampleRate = rate }
    fun channel(channel: Int): Encoder = apply { mChannel = channel }
    fun brate(brate: Int): Encoder = apply { mBrate = brate }
    fun fileSavePath(path: String?): Encoder = apply { mPath = path }
    fun callback(callback: Callback?): Encoder = apply { mCallback = callback }

    /** 0 when the file is open and the header written; an ERROR_ code otherwise. */
    @Synchronized
    fun start(): Int {
        val code = open()
        if (code != 0) mCallback?.onError(code)
        return code
    }

    private fun open(): Int {
        if (format != AUDIO_FORMAT_AMR) return ERROR_FORMAT
        val path = mPath
        if (path.isNullOrEmpty()) return ERROR_NO_PATH
        return try {
            val file = File(path)
            file.absoluteFile.parentFile?.mkdirs()
            val stream = FileOutputStream(file)
            stream.write(HEADER)
            out = stream
            pending = ByteArray(0)
            0
        } catch (e: IOException) {
            ERROR_IO
        }
    }

    @Synchronized
    fun putAudio(pcm: ByteArray) {
        if (out == null) return
        val frameBytes = frameBytes()
        val data = pending + pcm
        var pos = 0
        while (data.size - pos >= frameBytes) {
            write(data, pos, frameBytes)
            pos += frameBytes
        }
        pending = data.copyOfRange(pos, data.size)
    }

    @Synchronized
    fun destroy() {
        val stream = out ?: return
        if (pending.size >= 2) write(pending.copyOf(frameBytes()), 0, frameBytes())
        pending = ByteArray(0)
        try {
            stream.flush()
            stream.close()
        } catch (e: IOException) {
            mCallback?.onError(ERROR_IO)
        }
        out = null
    }

    private fun frameBytes(): Int = maxOf(2, mSampleRate / 50 * mChannel * 2)

    private fun write(data: ByteArray, offset: Int, length: Int) {
        val samples = length / 2
        val frame = ByteArray(OUT_FRAME)
        frame[0] = 0x3C
        for (k in 1 until OUT_FRAME) {
            val range = slice(k, samples)
            var sum = 0L
            for (i in range) {
                val lo = data[offset + 2 * i].toInt() and 0xFF
                val hi = data[offset + 2 * i + 1].toInt()
                sum += (hi shl 8) or lo
            }
            frame[k] = ((sum / range.count()).toInt() shr 8).toByte()
        }
        try {
            out?.write(frame)
        } catch (e: IOException) {
            mCallback?.onError(ERROR_IO)
        }
    }
}
