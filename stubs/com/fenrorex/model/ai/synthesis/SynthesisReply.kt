// Stand-in for the maker's AI library (com.fenrorex.model.ai): small working replacement.
package com.fenrorex.model.ai.synthesis

/** A synthesised audio file; audioType 1 = MP3, 2 = PCM (16 kHz mono 16-bit). */
class SynthesisReply(val audioType: Int, val audioPath: String)
