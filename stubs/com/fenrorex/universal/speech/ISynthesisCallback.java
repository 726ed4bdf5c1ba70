// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.speech;

public interface ISynthesisCallback {
    void onStarted(int sessionId);

    void onPaused();

    void onResumed();

    void onError(int code, int sessionId);

    void onFinished();

    void onPCMAudio(byte[] audio);

    void onMP3Audio(byte[] audio);
}
