// Stand-in for the maker's AMR codec (a decoder, not rebuilt): the inverse of the Encoder stand-in.
package com.fenrorex.library.codec

import com.fenrorex.library.codec.Encoder.Companion.HEADER
import com.fenrorex.library.codec.Encoder.Companion.OUT_FRAME

/**
 * Reads what Encoder writes at 16 kHz mono: after the header, each frame gives 20 ms of 16-bit PCM
 * (640 bytes), every slice of its samples at the level that the frame keeps for it.
 */
object Decoder {
    private const val SAMPLES = 320

    @JvmStatic
    fun isAmr(data: ByteArray): Boolean =
        data.size >= HEADER.size && data.copyOf(HEADER.size).contentEquals(HEADER)

    @JvmStatic
    fun decode(amr: ByteArray): ByteArray {
        val frames = (amr.size - HEADER.size) / OUT_FRAME
        val pcm = ByteArray(frames * SAMPLES * 2)
        for (f in 0 until frames) {
            val frame = HEADER.size + f * OUT_FRAME
            for (k in 1 until OUT_FRAME) {
                for (i in Encoder.slice(k, SAMPLES)) pcm[2 * (f * SAMPLES + i) + 1] = amr[frame + k]
            }
        }
        return pcm
    }
}
