// Stand-in for the Baidu trace SDK's client: nothing is uploaded; start and stop report success.
package com.baidu.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LBSTraceClient {
    private int gatherInterval;
    private int packInterval;

    public LBSTraceClient(Context context) {
    }

    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    /**
     * The trace argument and the stored intervals go unused here: success is always posted to the
     * main looper, whatever is passed.
     */
    public void startTrace(Trace trace, final OnStartTraceListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onTraceCallback(0, "success");
            }
        });
    }

    public void stopTrace(Trace trace, final OnStopTraceListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStopTraceSuccess();
            }
        });
    }
}
