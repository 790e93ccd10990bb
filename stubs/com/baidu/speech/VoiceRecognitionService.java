// Stand-in for the Baidu speech SDK's recognition service: answers with text a test queued.
package com.baidu.speech;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VoiceRecognitionService extends RecognitionService {
    private static final Queue<String> queued = new ConcurrentLinkedQueue<String>();

    // Test hook (not in the SDK): the text the next recognition hears.
    public static void queueResult(String text) {
        queued.add(text);
    }

    // The text the next recognition hears, or null.
    public static String nextResult() {
        return queued.poll();
    }

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        String text = nextResult();
        try {
            if (text == null) {
                callback.error(SpeechRecognizer.ERROR_NO_MATCH);
            } else {
                ArrayList<String> results = new ArrayList<String>();
                results.add(text);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, results);
                callback.results(bundle);
            }
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCancel(Callback callback) {
    }

    @Override
    protected void onStopListening(Callback callback) {
    }
}
