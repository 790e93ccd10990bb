// Stand-in for the Baidu trace SDK's start listener.
package com.baidu.trace;

public interface OnStartTraceListener {
    void onTraceCallback(int errorNo, String message);

    void onTracePushCallback(byte pushNo, String message);
}
