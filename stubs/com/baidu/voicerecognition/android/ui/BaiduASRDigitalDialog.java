// Stand-in for the Baidu speech SDK's recognition dialog (action com.baidu.action.RECOGNIZE_SPEECH): it answers
// with the text that the next recognition hears (see VoiceRecognitionService), or cancels when there is none.
package com.baidu.voicerecognition.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.speech.VoiceRecognitionService;

import java.util.ArrayList;

public class BaiduASRDigitalDialog extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = VoiceRecognitionService.nextResult();
        if (text != null) {
            ArrayList<String> results = new ArrayList<String>();
            results.add(text);
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("results_recognition", results));
        }
        finish();
    }
}
