/*
 * Turns text into audio on two routes and reports the results. For intercom messages,
 * startSynthesis(TeamICMMessage) queues text on a Synthesis engine and records the message by its
 * mid. The engine's chunks go into one temp file, which onFinished converts to WAV or MP3 before
 * passing the message to Callback. The engine's path callback runs EncodeThread, which copies MP3
 * or encodes PCM to AMR and also reports through Callback. isSynthesising allows one message at a
 * time. The SynthRequestEntity overload instead builds a library synthesis model that plays PCM
 * locally and posts start, stop and completion events.
 */
package com.fenrorex.intercom.model;

import android.content.Context;
import android.os.SystemClock;
import android.util.SparseArray;

import com.fenrorex.intercom.common.EventBusHelper;
import com.fenrorex.intercom.common.ICMConstant;
import com.fenrorex.intercom.common.PcmToWav;
import com.fenrorex.intercom.entity.TeamICMMessage;
import com.fenrorex.library.codec.Encoder;
import com.fenrorex.logger.Logger;
import com.fenrorex.model.ai.synthesis.ICallback;
import com.fenrorex.model.ai.synthesis.SynthesisReply;
import com.fenrorex.team.entity.SynthRequestEntity;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.player.AudioData;
import com.fenrorex.universal.player.IPlayerCallback;
import com.fenrorex.universal.player.PCMPlayer;
import com.fenrorex.universal.speech.ISynthesisCallback;
import com.fenrorex.universal.speech.ITTSAudioCallback;
import com.fenrorex.universal.speech.Synthesis;
import com.fenrorex.universal.speech.SynthesisData;
import com.fenrorex.universal.utils.ConfigUtils;
import com.fenrorex.universal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

/**
 * description: 合成器
 */
public class SynthesisModel {
    private Context mContext;
    private Synthesis mSynthesis;//语音合成器

    /**
     * Open on the current temp file from the first audio chunk until onFinished or onError closes
     * it.
     */
    private FileOutputStream outputStream;
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    private Callback mCallback;

    /**
     * Receives 0 with a message whose file path is set, or 3005 when no audio file was produced.
     */
    public interface Callback {
        void onResult(int code, TeamICMMessage message);
    }

    /**
     * Messages keyed by mid, the same number used as synthesis session; laseSession is the mid
     * last accepted by the engine.
     */
    private SparseArray<TeamICMMessage> mArray;
    private int laseSession;

    public SynthesisModel(Context context) {
        mContext = context;
        mArray = new SparseArray<>();
        // The callback fields are instance initialisers, which run before this constructor body,
        // so the engine receives non-null callbacks.
        mSynthesis = new Synthesis(context, synthesisCallback, audioCallback);
    }

    private SynthRequestEntity synthRequestEntity;

    /**
     * Written out in full because its simple name is the same as this class; each entity request
     * replaces it, and destroy releases only the latest one.
     */
    private com.fenrorex.model.ai.synthesis.SynthesisModel synthesisModel;

    /**
     * Builds a one-shot synthesis request that writes audio to the entity's destination path, with
     * auto-play off so playback is handled in onAudio. A null entity, or one without a language, is
     * ignored.
     */
    public void startSynthesis(SynthRequestEntity synthRequestEntity) {
        if (synthRequestEntity == null || synthRequestEntity.getLanguage() == null) return;
        this.synthRequestEntity = synthRequestEntity;
        synthesisModel = com.fenrorex.model.ai.synthesis.SynthesisModel.Companion.creator(mContext)
                .audioPath(this.synthRequestEntity.getDstFilePath())
                .langId(synthRequestEntity.getLanguage().getId())
                .session(synthRequestEntity.getSessionId())
                .text(synthRequestEntity.getValue())
                .autoPlay(false)
                .callback(new ICallback() {
                    @Override
                    public void onStarted(int session) {
                        EventBusHelper.post("msg_tts_speak_start", session);
                    }

                    @Override
                    public void onFinished(int session) {
                        EventBusHelper.post("msg_tts_speak_stop", session);
                    }

                    @Override
                    public void onAudio(@Nullable SynthesisReply synthesisReply) {
                        Logger.i("onAudio-------------->");
                        int type;
                        String audioPath;
                        if (null != synthesisReply) {
                            type = synthesisReply.getAudioType();
                            audioPath = synthesisReply.getAudioPath();
                            Logger.i("synthesis audioPath:" + synthesisReply.getAudioPath());
                            // 2: PCM, 1: MP3
                            if (type == 2) {
                                // PCM is played at once through playPCM with session 0 and
                                // announced; MP3 is only announced, leaving playback to the
                                // receiver of the event.
                                playPCM(audioPath, 0);
                                EventBusHelper.post("msg_synthesis_complete_pcm", audioPath);
                            } else if (type == 1) {
                                EventBusHelper.post("msg_synthesis_complete_mp3", audioPath);
                            }
                        }
                    }

                    @Override
                    public void onError(int state, int session) {
                        Logger.i("onError-------------->" + state);
                    }
                }).build();
        // The guard at the top has already rejected a null language, so this log always runs.
        if (null != synthRequestEntity.getLanguage()) {
            Logger.i("合成文字语种和文字:" + synthRequestEntity.getLanguage() + "+" + synthRequestEntity.getValue());
        }
        synthesisModel.start();
    }

    /**
     * 语音合成
     */
    public boolean startSynthesis(TeamICMMessage message) {
        // Only one message at a time: while a synthesis runs the message is refused with false and
        // is not recorded.
        if (isSynthesising.get()) return false;

        boolean result = false;
        if (message != null) {
            Language language = getLanguage(message.getTargetLang());
            if (language != null) {
                // The message mid is passed as the session, which is how EncodeThread later finds
                // the message in mArray.
                SynthesisData synthesisData = new SynthesisData(language, message.getTarget(), false, message.getMid());
                result = mSynthesis.putSynthesis(synthesisData);
                if (result) {
                    // The flag and the records change only when the engine accepts the data;
                    // onStarted may set the flag again, which compareAndSet makes harmless.
                    isSynthesising.compareAndSet(false, true);
                    mArray.put(message.getMid(), message);
                    laseSession = message.getMid();
                }
                Logger.i("startSynthesis:" + isSynthesising.get());
            }
        }
        return result;
    }

    public void destroy() {
        if (null != synthesisModel) synthesisModel.destroy();
        if (null != mSynthesis) mSynthesis.stopSynthesis();
        if (null != pcmPlayer) pcmPlayer.stopPlay();
    }

    /**
     * A null result makes startSynthesis skip the message and return false.
     */
    private Language getLanguage(int id) {
        return ConfigUtils.INSTANCE.getLanguage(mContext, id);
    }

    private ITTSAudioCallback audioCallback = new ITTSAudioCallback() {
        @Override
        public void onTTSAudio(int session, int audioType, String path) {
            Logger.i("audioType : " + audioType + " path : " + path);
            // Copying or encoding runs on its own thread, off the engine's callback thread.
            new EncodeThread(session, audioType, path).start();
        }
    };

    /**
     * 编码线程
     */
    private class EncodeThread extends Thread {
        private int session, audioType;
        private String path;

        public EncodeThread(int session, int audioType, String path) {
            this.session = session;
            this.audioType = audioType;
            this.path = path;
        }

        @Override
        public void run() {
            super.run();
            // Failure code reported when the message is found but no file results; a copy that
            // succeeds or an encoder start that returns 0 changes it to 0.
            int code = 3005;
            // A timestamp name in the intercom folder: ".mp3" for type 1, ".amr" for the encoded
            // PCM.
            String newPath = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + (audioType == 1 ? ".mp3" : ".amr");
            TeamICMMessage message = mArray.get(session);
            // A session with no recorded message is dropped without any callback.
            if (null != message) {
                // 1: MP3, copied as is; otherwise PCM, encoded
                if (audioType == 1) {
                    File source = new File(path);
                    if (source.exists()) {
                        File to = new File(newPath);
                        if (FileUtils.fileCopy(source, to)) {
                            message.setFilePath(newPath);
                            code = 0;
                        }
                    }
                } else {
                    byte[] pcm = FileUtils.fileToBytes(path);
                    int pcmSize = null == pcm ? 0 : pcm.length;
                    // 音频数据必须大于0
                    if (pcmSize > 0) {
                        Encoder encoder = Encoder.Companion.build(mContext, Encoder.Companion.getAUDIO_FORMAT_AMR())
                                .sampleRate(Encoder.Companion.getSAMPLE_RATE_16K())
                                .channel(Encoder.Companion.getCHANNEL_ONE())
                                .brate(Encoder.Companion.getAUDIO_QUALITY_LOW())
                                .fileSavePath(newPath)
                                .callback(new Encoder.Callback() {
                                    @Override
                                    public void onError(int code) {

                                    }
                                });
                        // The encoder's start code becomes the reported code, so a start failure
                        // is passed through to the callback unchanged.
                        code = encoder.start();
                        if (code == 0) {
                            int itemSize = 4096;
                            // Number of 4096-byte chunks rounded up: 10000 bytes gives 2 full
                            // chunks plus 1808, so count is 3.
                            int count = pcmSize / itemSize;
                            if (pcmSize % itemSize > 0) {
                                ++count;
                            }
                            int index = 0, dataSize = 0;
                            for (int i = 0; i < count; i++) {
                                // The last chunk holds only what is left: for 10000 bytes the
                                // chunks are 4096, 4096 and 1808.
                                dataSize = pcmSize - index > itemSize ? itemSize : pcmSize - index;
                                if (dataSize > 0) {
                                    byte[] temp = new byte[dataSize];
                                    System.arraycopy(pcm, index, temp, 0, dataSize);
                                    encoder.putAudio(temp);
                                    index += dataSize;
                                }
                            }
                            // Waits half a second after the last chunk before destroy below.
                            SystemClock.sleep(500);
                        }
                        // Destroyed even when start failed, so the encoder is released on both
                        // outcomes.
                        encoder.destroy();
                        if (code == 0) {
                            message.setFilePath(newPath);
                        }
                    }
                }
                if (null != mCallback) {
                    mCallback.onResult(code, message);
                }
                // The most recent session's message is kept because onFinished looks it up by
                // laseSession; older ones are removed once reported.
                if (session != laseSession) {
                    mArray.remove(session);
                }
            }
        }
    }

    /**
     * Set by each chunk callback, so onFinished picks WAV or MP3 from the type of the last chunk
     * received.
     */
    private boolean isMP3 = false;

    /**
     * Temp file for the current synthesis; null between runs, and the first chunk of a run creates
     * it.
     */
    private File currTempFile;

    private ISynthesisCallback synthesisCallback = new ISynthesisCallback() {
        @Override
        public void onStarted(int sessionId) {
            Logger.i("intercom synthesis start");
            isSynthesising.compareAndSet(false, true);
        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onResumed() {

        }

        @Override
        public void onError(int code, int sessionId) {
            // The partial temp file is dropped, so the next synthesis starts a fresh one.
            if (currTempFile != null) {
                currTempFile.delete();
                currTempFile = null;
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clears the busy flag so startSynthesis accepts the next message.
            isSynthesising.compareAndSet(true, false);
        }

        @Override
        public void onFinished() {
            // Converts the temp file to WAV (PCM at 16000 Hz) or MP3 according to the last audio
            // callback received. If no audio arrived, there is no file and the message gets 3005.
            Logger.i("合成语音输出:");
            String path = null;
            if (currTempFile == null) {
                // no audio arrived: nothing to convert
            } else if (!isMP3) {
                path = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".wav";
                if (currTempFile.getName().contains(".pcm")) {
                    PcmToWav.mergeFileToWAVFile(currTempFile, path, 16000);
                }
            } else {
                if(currTempFile.getName().contains(".mp3")) {
                    path = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".mp3";
                    PcmToWav.makeFileToMP3File(currTempFile.getAbsolutePath(), path, true);
                }
            }
            if (currTempFile != null) {
                currTempFile.delete();
                currTempFile = null;
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            isSynthesising.compareAndSet(true, false);
            // The result is given to the last accepted message, whatever session produced the
            // audio.
            TeamICMMessage message = mArray.get(laseSession);
            if (null != message) {
                message.setFilePath(path);
                if (null != mCallback) {
                    mCallback.onResult(path == null ? 3005 : 0, message);
                }
            }
        }

        @Override
        public void onPCMAudio(byte[] bytes) {
            isMP3 = false;
            if (currTempFile == null) {
                // Fixed name reused on every run; FileOutputStream truncates it, so each synthesis
                // starts with an empty file.
                currTempFile = new File(ICMConstant.INTERCOM_AUDIO_PATH + "temp.pcm");
                if (!currTempFile.exists()) {
                    // Creates the intercom folder if it is missing so the stream below can open.
                    if (!currTempFile.getParentFile().exists()) {
                        currTempFile.getParentFile().mkdirs();
                    }
                }
                try {
                    outputStream = new FileOutputStream(currTempFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // When the stream failed to open, chunks are dropped and onFinished converts whatever
            // the file holds.
            if (outputStream != null) {
                try {
                    if (currTempFile.getName().contains("temp.pcm")) {
                        outputStream.write(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMP3Audio(byte[] bytes) {
            isMP3 = true;
            if (currTempFile == null) {
                // MP3 chunks go to a separate fixed temp file, so onFinished can tell the formats
                // apart by name.
                currTempFile = new File(ICMConstant.INTERCOM_AUDIO_PATH + "tmp.mp3");
                if (!currTempFile.exists()) {
                    if (!currTempFile.getParentFile().exists()) {
                        currTempFile.getParentFile().mkdirs();
                    }
                }
                try {
                    outputStream = new FileOutputStream(currTempFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    if (currTempFile.getName().contains(".mp3")) {
                        outputStream.write(bytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Set on acceptance and onStarted, cleared by onFinished and onError; gates
     * startSynthesis(TeamICMMessage).
     */
    private AtomicBoolean isSynthesising = new AtomicBoolean(false);

    private PCMPlayer pcmPlayer;
    /**
     * Creates the player once, stops anything playing, starts it again, then reads the whole file
     * on a new thread and writes it as a single AudioData under the given session.
     */
    private void playPCM(final String path,final int session) {
        if (pcmPlayer == null) {
            pcmPlayer = new PCMPlayer();
            pcmPlayer.callback(new IPlayerCallback() {
                @Override
                public void onPlayerStarted(int sessionId) {
                    EventBusHelper.post("msg_tts_speak_start", sessionId);
                }

                @Override
                public void onPlayerFinished(int sessionId) {
                    EventBusHelper.post("msg_tts_speak_stop", sessionId);
                }

                @Override
                public void onPlayerFailure(int errorCode, int sessionId) {

                }
            });
        }
        if (pcmPlayer != null) {
            pcmPlayer.stopPlay();
        }
        pcmPlayer.startPlay();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole file is read into memory before it is written to the player.
                byte[] bytes = FileUtils.fileToBytes(path);
                AudioData data = new AudioData(0, bytes);
                data.setSession(session);
                pcmPlayer.writeAudio(data);
            }
        }).start();
    }
}
