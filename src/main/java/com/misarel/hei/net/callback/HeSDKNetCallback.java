package com.misarel.hei.net.callback;

/**
 * Result of a request to the game's servers (user center, payment server).
 */
public interface HeSDKNetCallback {

    enum ResultCode {
        SUCCESS, FAILED, CANCEL, RETRY, GAME_SERVER_FAILURE
    }

    /**
     * @param code the outcome
     * @param msg  the server's "ret" on SUCCESS, otherwise its message
     */
    void onResult(ResultCode code, String msg);
}
