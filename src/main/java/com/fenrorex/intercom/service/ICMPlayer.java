/*
 * Plays queued voice messages one at a time on a single daemon thread. addPlaylist feeds a
 * blocking deque; run takes each message, loads its bytes, decodes AMR when needed, hands them to
 * the PCM player and then waits on a one-shot latch, for at most 30 seconds. The player's finish
 * or failure callback, pause or stopAndClear counts that latch down. pause sets a flag under
 * mPauseLock that run checks before and after taking a message, and resume clears it and wakes the
 * thread. start must be called once before anything queued will play.
 */
package com.fenrorex.intercom.service;

import android.text.TextUtils;

import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.library.codec.Decoder;
import com.fenrorex.logger.Logger;
import com.fenrorex.universal.player.AudioData;
import com.fenrorex.universal.player.IPlayerCallback;
import com.fenrorex.universal.player.PCMPlayer;
import com.fenrorex.universal.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Plays voice messages one after another: each message's audio is taken from its local file (the
 * translated audio for audioType 1) or fetched from its URL, and written to the PCM player: an AMR
 * recording decoded, audio that is already PCM as it is.
 */
public class ICMPlayer implements Runnable {
    private final LinkedBlockingDeque<TeamICMMessage> mPlaylist = new LinkedBlockingDeque<>();
    private final PCMPlayer mPlayer = new PCMPlayer();
    private final Object mPauseLock = new Object();
    /**
     * Guarded by mPauseLock; run waits on that lock for as long as this is true.
     */
    private boolean mPaused;
    /**
     * A new latch for each message; volatile so endCurrent, running on the player's or a caller's
     * thread, sees the latch run has just created.
     */
    private volatile CountDownLatch mPlaying;

    public ICMPlayer() {
        mPlayer.callback(new IPlayerCallback() {
            @Override
            public void onPlayerStarted(int sessionId) {
            }

            @Override
            public void onPlayerFinished(int sessionId) {
                // Releases run's wait, so the next message starts as soon as this one ends.
                endCurrent();
            }

            @Override
            public void onPlayerFailure(int errorCode, int sessionId) {
                // A failure ends the wait the same way, so a message that cannot play does not
                // hold the queue for the full timeout.
                endCurrent();
            }
        });
    }

    /** Starts the thread that plays the queue. */
    public void start() {
        Thread thread = new Thread(this, "ICMPlayer");
        // Daemon, so this endless loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void addPlaylist(TeamICMMessage message) {
        if (message != null) mPlaylist.offer(message);
    }

    /** Drops the queued messages and stops the one playing. */
    public void stopAndClear() {
        // Clears the queue before releasing the current message, so run cannot take an old queued
        // message once its wait ends.
        mPlaylist.clear();
        mPlayer.stopPlay();
        endCurrent();
    }

    /** Stops the message playing and holds the queue until resume. */
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
        mPlayer.stopPlay();
        endCurrent();
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            // Wakes run from its wait on mPauseLock; clearing the flag alone would leave it
            // blocked.
            mPauseLock.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (mPauseLock) {
                    while (mPaused) mPauseLock.wait();
                }
                // Blocks until a message is queued; an interrupt here ends the loop through the
                // catch below.
                TeamICMMessage message = mPlaylist.take();
                synchronized (mPauseLock) {
                    // paused while waiting: the message stays first in the queue, where a stop clears it
                    if (mPaused) {
                        mPlaylist.offerFirst(message);
                        continue;
                    }
                }
                byte[] audio = load(message);
                if (audio == null) {
                    Logger.w("ICMPlayer: no audio for " + message.getUniqueId());
                    // Skipped before mPlaying is replaced, so no wait happens for it.
                    continue;
                }
                // Bytes that are not AMR are passed on unchanged as PCM.
                if (Decoder.isAmr(audio)) audio = Decoder.decode(audio);
                mPlaying = new CountDownLatch(1);
                message.setPlaying(true);
                AudioData data = new AudioData(0, audio);
                data.setSession(message.getMid());
                mPlayer.startPlay();
                mPlayer.writeAudio(data);
                // Bounded wait: if no callback or stop arrives, the next message starts after 30
                // seconds anyway.
                mPlaying.await(30, TimeUnit.SECONDS);
                // Cleared after a timeout as well, so the flag does not stay set on a message that
                // never reported its end.
                message.setPlaying(false);
            }
        } catch (InterruptedException e) {
            Logger.i("ICMPlayer stopped");
        }
    }

    private void endCurrent() {
        CountDownLatch playing = mPlaying;
        // Null before the first playback, so a pause or stop before then only stops the player.
        if (playing != null) playing.countDown();
    }

    private byte[] load(TeamICMMessage message) {
        String path = message.getFilePath();
        // audioType 1 uses only the local file with no URL fallback; other types use the file only
        // when it exists. Example: audioType 0 with a deleted file falls through to the download.
        if (message.getAudioType() == 1 || (!TextUtils.isEmpty(path) && new File(path).exists())) {
            // A null result makes run log the message and skip it.
            return TextUtils.isEmpty(path) ? null : FileUtils.fileToBytes(path);
        }
        if (TextUtils.isEmpty(message.getAudioUrl())) return null;
        try (InputStream in = new URL(message.getAudioUrl()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
