// Stand-in for the maker's speech engine (an engine, not rebuilt): output derived from the input.
package com.fenrorex.universal.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Speech synthesis stand-in: the "speech" of a text is one short tone per character (16 kHz mono 16-bit PCM,
 * 80 ms tone + 20 ms pause, pitch from the character code; blanks are silent).
 * Callbacks run on the synthesis thread, which starts (as a real engine answers) after the main thread's current step.
 */
public class Synthesis {
    public static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_BYTES = 3200; // 100 ms per onPCMAudio

    private final Context context;
    private final ISynthesisCallback callback;
    private final ITTSAudioCallback audioCallback;
    private volatile Thread worker;

    public Synthesis(Context context, ISynthesisCallback callback, ITTSAudioCallback audioCallback) {
        this.context = context;
        this.callback = callback;
        this.audioCallback = audioCallback;
    }

    /** Starts synthesising; false when one is running or the text is empty. */
    public synchronized boolean putSynthesis(final SynthesisData data) {
        if (worker != null || data == null || TextUtils.isEmpty(data.getText())) return false;
        Thread thread = new Thread(() -> run(data), "synthesis");
        worker = thread;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (worker == thread) thread.start();
        });
        return true;
    }

    public synchronized void stopSynthesis() {
        worker = null;
    }

    private void run(SynthesisData data) {
        Thread me = Thread.currentThread();
        int session = data.getSession();
        if (callback != null) callback.onStarted(session);
        byte[] pcm = toPcm(data.getText());
        for (int i = 0; i < pcm.length && worker == me; i += CHUNK_BYTES) {
            byte[] chunk = new byte[Math.min(CHUNK_BYTES, pcm.length - i)];
            System.arraycopy(pcm, i, chunk, 0, chunk.length);
            if (callback != null) callback.onPCMAudio(chunk);
        }
        if (worker != me) return; // stopped
        if (callback != null) callback.onFinished();
        if (data.isToFile()) {
            try {
                File file = File.createTempFile("tts_", ".pcm", context.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(pcm);
                }
                if (audioCallback != null) audioCallback.onTTSAudio(session, 2, file.getAbsolutePath());
            } catch (IOException e) {
                if (callback != null) callback.onError(3005, session);
            }
        }
        synchronized (this) {
            if (worker == me) worker = null;
        }
    }

    /** The PCM of a text: one tone per character, pitch 200 + (code % 64) * 20 Hz. */
    public static byte[] toPcm(String text) {
        int tone = SAMPLE_RATE * 80 / 1000, pause = SAMPLE_RATE * 20 / 1000;
        byte[] pcm = new byte[text.length() * (tone + pause) * 2];
        int pos = 0;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            double freq = 200 + (c % 64) * 20;
            for (int i = 0; i < tone; i++) {
                int s = Character.isWhitespace(c) ? 0 : (int) (8000 * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE));
                pcm[pos++] = (byte) s;
                pcm[pos++] = (byte) (s >> 8);
            }
            pos += pause * 2;
        }
        return pcm;
    }
}
