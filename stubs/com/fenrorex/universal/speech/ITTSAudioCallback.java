// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.speech;

public interface ITTSAudioCallback {
    /** audioType: 1 MP3, 2 PCM. */
    void onTTSAudio(int session, int audioType, String path);
}
