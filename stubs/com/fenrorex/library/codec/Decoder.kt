// Stand-in for the maker's AMR codec (a decoder, not rebuilt): the inverse of the Encoder stand-in.
package com.fenrorex.library.codec

/**
 * Reads what Encoder writes at 16 kHz mono: after the "#!AMR\n" header, each 32-byte frame gives
 * 20 ms of 16-bit PCM (640 bytes), every slice of its samples at the level that the frame keeps for it.
 */
object Decoder {
    private val HEADER = "#!AMR\n".toByteArray(Charsets.US_ASCII)
    private const val IN_FRAME = 32
    private const val SAMPLES = 320

    @JvmStatic
    fun isAmr(data: ByteArray): Boolean =
        data.size >= HEADER.size && data.copyOf(HEADER.size).contentEquals(HEADER)

    @JvmStatic
    fun decode(amr: ByteArray): ByteArray {
        val frames = (amr.size - HEADER.size) / IN_FRAME
        val pcm = ByteArray(frames * SAMPLES * 2)
        for (f in 0 until frames) {
            val frame = HEADER.size + f * IN_FRAME
            for (k in 1 until IN_FRAME) {
                val from = (k - 1) * SAMPLES / (IN_FRAME - 1)
                val to = maxOf(from + 1, k * SAMPLES / (IN_FRAME - 1))
                for (i in from until to) pcm[2 * (f * SAMPLES + i) + 1] = amr[frame + k]
            }
        }
        return pcm
    }
}
