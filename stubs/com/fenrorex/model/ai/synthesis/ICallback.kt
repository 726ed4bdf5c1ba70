// Stand-in for the maker's AI library (com.fenrorex.model.ai): small working replacement.
package com.fenrorex.model.ai.synthesis

interface ICallback {
    fun onStarted(session: Int)

    fun onFinished(session: Int)

    fun onAudio(reply: SynthesisReply?)

    fun onError(code: Int, session: Int)
}
