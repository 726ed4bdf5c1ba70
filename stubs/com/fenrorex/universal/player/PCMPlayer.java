// Stand-in for the maker's PCM speaker (a device, not rebuilt): plays for the audio's length, no sound.
package com.fenrorex.universal.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The speaker: each written block "plays" on a thread for its length (16 kHz mono 16-bit, at most 2 s);
 * blocks play one after another. Callbacks run on the main looper.
 */
public class PCMPlayer {
    /** Error code of onPlayerFailure: no audio, or the player is not started. */
    public static final int ERROR_NO_AUDIO = 1;
    private static final AtomicLong BYTES_PLAYED = new AtomicLong();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object turn = new Object(); // one block plays at a time
    private final Object lock = new Object(); // wakes a playing block on stopPlay
    private volatile IPlayerCallback callback;
    private volatile boolean started;
    private volatile int generation;

    /** Total bytes accepted for playing by all players (for tests). */
    public static long bytesPlayed() {
        return BYTES_PLAYED.get();
    }

    public PCMPlayer callback(IPlayerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void startPlay() {
        started = true;
    }

    /** Ends the block playing now and drops the waiting ones. */
    public void stopPlay() {
        started = false;
        synchronized (lock) {
            generation++;
            lock.notifyAll();
        }
    }

    public void writeAudio(AudioData data) {
        final int session = data == null ? 0 : data.getSession();
        final byte[] pcm = data == null ? null : data.getData();
        if (!started || pcm == null || pcm.length == 0) {
            post(cb -> cb.onPlayerFailure(ERROR_NO_AUDIO, session));
            return;
        }
        final int gen = generation;
        new Thread(() -> {
            synchronized (turn) {
                if (gen != generation) return;
                BYTES_PLAYED.addAndGet(pcm.length);
                post(cb -> cb.onPlayerStarted(session));
                long end = System.currentTimeMillis() + Math.min(2000L, pcm.length * 1000L / 32000);
                synchronized (lock) {
                    long left;
                    while (gen == generation && (left = end - System.currentTimeMillis()) > 0) {
                        try {
                            lock.wait(left);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                post(cb -> cb.onPlayerFinished(session));
            }
        }, "pcm-player").start();
    }

    private interface Call {
        void on(IPlayerCallback cb);
    }

    private void post(final Call call) {
        mainHandler.post(() -> {
            IPlayerCallback cb = callback;
            if (cb != null) call.on(cb);
        });
    }
}
