// Stand-in for the maker's speech synthesis engine (an engine, not rebuilt): output derived from the input.
package com.fenrorex.model.ai.synthesis

import android.content.Context
import com.fenrorex.universal.player.AudioData
import com.fenrorex.universal.player.PCMPlayer
import com.fenrorex.universal.speech.Synthesis
import java.io.File

/**
 * One synthesis: start() writes the PCM of the text (one tone per character, see Synthesis.toPcm) to
 * audioPath on a thread and reports it as a PCM reply; with autoPlay it also plays it.
 * Callbacks run on the synthesis thread.
 */
class SynthesisModel private constructor(private val p: Property) {

    companion object {
        const val ERROR_NO_TEXT = 3001
        const val ERROR_BAD_PATH = 3002

        fun creator(context: Context): Property = Property(context)
    }

    class Property(internal val context: Context) {
        internal var mAudioPath: String? = null
        internal var mLangId = 0
        internal var mSession = 0
        internal var mText: String? = null
        internal var mAutoPlay = false
        internal var mCallback: ICallback? = null

        fun audioPath(path: String?): Property = apply { mAudioPath = path }
        fun langId(id: Int): Property = apply { mLangId = id }
        fun session(session: Int): Property = apply { mSession = session }
        fun text(text: String?): Property = apply { mText = text }
        fun autoPlay(autoPlay: Boolean): Property = apply { mAutoPlay = autoPlay }
        fun callback(callback: ICallback?): Property = apply { mCallback = callback }
        fun build(): SynthesisModel = SynthesisModel(this)
    }

    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var player: PCMPlayer? = null

    fun start() {
        val thread = Thread({ run() }, "ai-synthesis")
        worker = thread
        thread.start()
    }

    fun destroy() {
        worker = null
        player?.stopPlay()
    }

    private fun run() {
        val me = Thread.currentThread()
        val cb = p.mCallback
        val session = p.mSession
        val text = p.mText
        val path = p.mAudioPath
        if (text.isNullOrEmpty()) {
            cb?.onError(ERROR_NO_TEXT, session)
            return
        }
        if (path.isNullOrEmpty()) {
            cb?.onError(ERROR_BAD_PATH, session)
            return
        }
        cb?.onStarted(session)
        val pcm = Synthesis.toPcm(text)
        try {
            val file = File(path)
            file.absoluteFile.parentFile?.mkdirs()
            file.writeBytes(pcm)
        } catch (e: Exception) {
            cb?.onError(ERROR_BAD_PATH, session)
            return
        }
        if (worker !== me) return // destroyed
        cb?.onAudio(SynthesisReply(2, path))
        if (p.mAutoPlay) {
            val pcmPlayer = PCMPlayer()
            player = pcmPlayer
            pcmPlayer.startPlay()
            pcmPlayer.writeAudio(AudioData(2, pcm).apply { setSession(session) })
        }
        cb?.onFinished(session)
    }
}
