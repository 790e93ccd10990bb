/*
 * Drives a resend countdown on a button. Message -1 starts a timer that posts the remaining
 * seconds once per second, and each positive value updates the button text. Message 0 restores the
 * button and phone field and resets the count to 60.
 */
package com.obmetra.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.baixun.carslocation.R;

import java.util.Timer;
import java.util.TimerTask;

import app.util.Logger;

//重发验证码的倒计时
public class CountdownHandler extends Handler{
	
	private Activity activity;
	private EditText phoneInput;
	private Button sendButton;
	private Timer timer;
	private Integer countdown = 60;		//剩余秒数
	
	public CountdownHandler(Activity activity, EditText phoneInput, Button sendButton){
		this.activity = activity;
		this.phoneInput = phoneInput;
		this.sendButton = sendButton;
	}

	@Override
	public void handleMessage(Message msg) {
		Logger.logDebug(this, "msg.what=" + msg.what);
		// Stops the timer once the activity is finishing so that no further ticks arrive.
		if(activity.isFinishing()){
			if(timer != null){
				timer.cancel();
			}
			return;
		}
		switch(msg.what){
		case -1:
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					// Posts the current value and then decrements it, so messages run 60, 59 ...
					// 1, 0, and the 0 case stops the timer.
					sendEmptyMessage(countdown--);
				}
			}, 0, 1000);
			break;
		case 0:
			countdown = 60;
			sendButton.setText(R.string.regain);
			if(timer != null){
				timer.cancel();
			}
			sendButton.setEnabled(true);
			phoneInput.setEnabled(true);
			break;
		default:
			sendButton.setText(String.format(activity.getString(R.string.wait_a_moment), msg.what));
			break;
		}

	}
}
