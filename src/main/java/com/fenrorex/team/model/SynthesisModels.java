/*
 * Turns text into speech audio and delivers the resulting files. startSynthesisAi builds and
 * starts a SynthesisModel from a request and relays its start, finish and audio-file events onto
 * the event bus. Two callback paths finish audio for intercom messages kept in a session-keyed
 * array. An encode thread copies MP3 or re-encodes PCM into a new file, while a streaming callback
 * collects PCM or MP3 chunks into a temp file and converts it when synthesis finishes. Each path
 * reports through Callback.onResult when it finds a message for its session.
 */
package com.fenrorex.team.model;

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
import com.fenrorex.model.ai.synthesis.SynthesisModel;
import com.fenrorex.model.ai.synthesis.SynthesisReply;
import com.fenrorex.team.entity.SynthRequestEntity;
import com.fenrorex.universal.entity.language.Language;
import com.fenrorex.universal.speech.ISynthesisCallback;
import com.fenrorex.universal.speech.ITTSAudioCallback;
import com.fenrorex.universal.utils.ConfigUtils;
import com.fenrorex.universal.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class SynthesisModels {

    private Context mContext;
    private SynthesisModel synthesisModel;
    /**
     * Receives results from both the encode thread and onFinished; while it is null, those results
     * are dropped.
     */
    private Callback mCallback;
    private ICallback iCallback;

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    public void setiCallback(ICallback iCallback) {
        this.iCallback = iCallback;
    }

    public SynthesisModels(Context context) {
        this.mContext = context;
        // Both result paths read this array without a null check, so it is created in the
        // constructor, before any callback can run.
        mArray = new SparseArray<>();
    }

    /**
     * Maps a session id to the intercom message waiting for audio for that session.
     */
    private SparseArray<TeamICMMessage> mArray;
    /**
     * Session whose message onFinished completes; EncodeThread leaves this session's entry in
     * mArray so that lookup still succeeds.
     */
    private int laseSession;

    /**
     * 开启AI
     *
     * @param entity
     */
    public void startSynthesisAi(SynthRequestEntity entity) {
        // Each call builds a fresh model, copying the request's path, language id, session and
        // text onto the builder before build.
        SynthesisModel.Property property = SynthesisModel.Companion.creator(mContext);
        property.audioPath(entity.getDstFilePath());
        property.langId(entity.getLanguage().getId());
        property.session(entity.getSessionId());
        property.text(entity.getValue());
        // Events are not returned to the caller; they are posted to the event bus under fixed
        // keys, with the session or the audio path as payload.
        property.callback(new ICallback() {
            @Override
            public void onAudio(@Nullable SynthesisReply it) {
                if (it != null) {
                    int audioType = it.getAudioType();
                    Logger.i("synthesis audioPath:" + it.getAudioPath());
                    // Type 2 is posted as a PCM result and type 1 as MP3; any other type is logged
                    // and dropped.
                    if (audioType == 2) {
                        String path = it.getAudioPath();
                        EventBusHelper.post("msg_synthesis_complete_pcm", path);
                    } else if (audioType == 1) {
                        //mp3的数据
                        String path = it.getAudioPath();
                        EventBusHelper.post("msg_synthesis_complete_mp3", path);
                    }
                }
            }

            @Override
            public void onStarted(int session) {
                EventBusHelper.post("msg_tts_speak_start", session);
            }

            @Override
            public void onFinished(int session) {
                EventBusHelper.post("msg_tts_speak_stop", session);
            }

            @Override
            public void onError(int code, int session) {

            }
        });
        if (entity.getLanguage() != null) {
            Logger.i("合成文字语种和文字:" + entity.getLanguage() + "+" + entity.getValue());
        }
        // The field is overwritten on every call, so destroy() releases only the model from the
        // latest call.
        synthesisModel = property.build();
        synthesisModel.start();
    }

    /**
     * Returns false for every message without starting anything.
     */
    public boolean startSynthesis(TeamICMMessage message) {
        return false;
    }

    /**
     * Does nothing if startSynthesisAi was never called.
     */
    public void destroy() {
        if (null != synthesisModel) {
            synthesisModel.destroy();
        }
    }

    /**
     * Resolves a language id through the shared config lookup, using this instance's context.
     */
    private Language getLanguage(int langId) {
        return ConfigUtils.INSTANCE.getLanguage(mContext, langId);
    }

    /**
     * Each audio notification gets its own thread, so several encodes can run at once and finish
     * in any order.
     */
    private ITTSAudioCallback audioCallback = new ITTSAudioCallback() {
        @Override
        public void onTTSAudio(int session, int audioType, String dstFilePath) {
            Logger.i("audioType : " + audioType + " path : " + dstFilePath);
            new EncodeThread(session, audioType, dstFilePath).start();
        }
    };

    /**
     * Finishes one session's audio off the caller's thread and reports it; it does nothing if
     * mArray holds no message for the session.
     */
    private class EncodeThread extends Thread {
        private String path;
        private int session;
        private int audioType;

        public EncodeThread(int session, int audioType, String path) {
            this.session = session;
            this.audioType = audioType;
            this.path = path;
        }

        @Override
        public void run() {
            super.run();
            // This starting non-zero state is reported unchanged when the MP3 source is missing,
            // the copy fails or the PCM file is empty.
            int state = 3005;
            // Both branches write to this timestamped name under the intercom audio directory,
            // whether the content is copied MP3 or encoder output.
            String audioPath = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".mp3";
            TeamICMMessage message = mArray.get(session);
            if (null != message) {
                // Type 1 is already MP3, so it is copied instead of re-encoded.
                if (audioType == 1) {
                    //mp3的数据
                    File src = new File(path);
                    if (src.exists()) {
                        File dst = new File(audioPath);
                        if (FileUtils.fileCopy(src, dst)) {
                            message.setFilePath(audioPath);
                            state = 0;
                        }
                    }
                } else {
                    byte[] data = FileUtils.fileToBytes(path);
                    int size = null == data ? 0 : data.length;
                    if (size > 0) {//pcm数据
                        // Any other type is treated as raw PCM and encoded as AMR at 16 kHz, one
                        // channel and low quality; errors the encoder reports through its callback
                        // are ignored.
                        final Encoder encoder = Encoder.Companion.build(mContext, Encoder.Companion.getAUDIO_FORMAT_AMR())
                                .sampleRate(Encoder.Companion.getSAMPLE_RATE_16K())
                                .channel(Encoder.Companion.getCHANNEL_ONE())
                                .brate(Encoder.Companion.getAUDIO_QUALITY_LOW())
                                .fileSavePath(audioPath)
                                .callback(new Encoder.Callback() {
                                    @Override
                                    public void onError(int code) {

                                    }
                                });
                        state = encoder.start();
                        if (state == 0) {
                            int bufferSize = 4 * 1024;
                            // The chunk count rounds up. For 10000 bytes, 10000 / 4096 is 2 with
                            // 1808 bytes left over, so count becomes 3 and the chunks are 4096,
                            // 4096 and 1808 bytes.
                            int count = size / bufferSize;
                            if (size % bufferSize > 0) {
                                count++;
                            }
                            int index = 0;
                            int length = 0;
                            for (int i = 0; i < count; i++) {
                                length = (size - index) > bufferSize ? bufferSize : (size - index);
                                if (length > 0) {
                                    byte[] temp = new byte[length];
                                    System.arraycopy(data, index, temp, 0, length);
                                    encoder.putAudio(temp);
                                    index += length;
                                }
                            }
                            // The half-second pause runs only after a successful start, between
                            // the last putAudio and destroy.
                            SystemClock.sleep(500);
                        }
                        // The encoder is destroyed whether or not start succeeded, but the
                        // message's path changes only on success.
                        encoder.destroy();
                        if (state == 0) {
                            message.setFilePath(audioPath);
                        }
                    }
                }
                // The message is reported even on failure, carrying the non-zero state and its
                // previous file path.
                if (null != mCallback) {
                    mCallback.onResult(state, message);
                }
                // The latest session's entry is kept so that onFinished can still find it.
                if (session != laseSession) {
                    mArray.remove(session);
                }
            }
        }
    }

    /**
     * State 0 means the message's file path now points to finished audio; any other value comes
     * from the encoder or from the thread's starting state.
     */
    public interface Callback {
        void onResult(int state, TeamICMMessage message);
    }

    /**
     * The temp file and its stream are shared by the chunk callbacks. They are created on the
     * first chunk of a synthesis and released in onFinished, so the next synthesis opens a fresh
     * stream that truncates the old contents.
     */
    private FileOutputStream outputStream;
    private File currTempFile;
    /**
     * Each chunk callback overwrites this flag, so the format of the last chunk received decides
     * how onFinished converts the file.
     */
    private boolean isMP3 = false;
    /**
     * compareAndSet makes repeated start, error or finish events harmless; the flag is true from
     * onStarted until onError or onFinished.
     */
    private AtomicBoolean isSynthesising = new AtomicBoolean(false);
    private ISynthesisCallback synthesisCallback = new ISynthesisCallback() {
        @Override
        public void onStarted(int session) {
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
        public void onError(int session, int errorCode) {
            isSynthesising.compareAndSet(true, false);
        }

        @Override
        public void onFinished() {
            Logger.i("合成语音输出:");
            String audioPath = null;
            // PCM is wrapped as a 16000 Hz WAV, but only when the open temp file really is the PCM
            // one.
            if (!isMP3) {
                audioPath = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".wav";
                if (currTempFile.getName().contains(".pcm")) {
                    PcmToWav.mergeFileToWAVFile(currTempFile, audioPath, 16000);
                }
            } else {
                // In MP3 mode an output path is chosen only when the temp file is the MP3 one;
                // otherwise the message receives a null path.
                if (currTempFile.getName().contains(".mp3")) {
                    audioPath = ICMConstant.INTERCOM_AUDIO_PATH + System.currentTimeMillis() + ".mp3";
                    PcmToWav.makeFileToMP3File(currTempFile.getAbsolutePath(), audioPath, true);
                }
            }
            // Deleting and clearing the temp file makes the next chunk open a new file instead of
            // appending to this synthesis.
            if (null != currTempFile) {
                currTempFile.delete();
                currTempFile = null;
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            isSynthesising.compareAndSet(true, false);
            // Only the message for laseSession is completed here, and always with state 0.
            TeamICMMessage message = mArray.get(laseSession);
            if (null != message) {
                message.setFilePath(audioPath);
                if (null != mCallback) {
                    mCallback.onResult(0, message);
                }
            }
        }

        @Override
        public void onPCMAudio(byte[] audio) {
            isMP3 = false;
            // The file is opened lazily on the first chunk, creating parent directories if they
            // are missing.
            if (null == currTempFile) {
                String pcmPath = ICMConstant.INTERCOM_AUDIO_PATH + "temp.pcm";
                currTempFile = new File(pcmPath);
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
            // If opening the stream failed, chunks are dropped without notice.
            if (null != outputStream) {
                try {
                    // Writes happen only while the open temp file is the PCM one, so PCM chunks
                    // that arrive after an MP3 temp file was opened are dropped.
                    if (currTempFile.getName().contains("temp.pcm")) {
                        outputStream.write(audio);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMP3Audio(byte[] audio) {
            isMP3 = true;
            if (null == currTempFile) {
                String mp3Path = ICMConstant.INTERCOM_AUDIO_PATH + "tmp.mp3";
                currTempFile = new File(mp3Path);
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
            if (null != outputStream) {
                try {
                    // MP3 chunks are written only into the MP3 temp file; once a PCM temp file is
                    // open, they are dropped.
                    if (currTempFile.getName().contains(".mp3")) {
                        outputStream.write(audio);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
