// Stand-in for the Rong IM SDK's client types used by RongIM.connect.
package io.rong.imlib;

public class RongIMClient {
    public enum ErrorCode {
        CONNECT_FAILED
    }

    // onSuccess gets the user id (a String).
    public interface ConnectCallback {
        void onSuccess(Object userId);

        void onTokenIncorrect();

        void onError(ErrorCode errorCode);
    }
}
