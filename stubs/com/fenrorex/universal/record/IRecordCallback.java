// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.record;

public interface IRecordCallback {
    void onStarted();

    void onAudio(byte[] audio);

    void onError(int code);

    void onFinish();
}
