// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.player;

public interface IPlayerCallback {
    void onPlayerStarted(int sessionId);

    void onPlayerFinished(int sessionId);

    void onPlayerFailure(int errorCode, int sessionId);
}
