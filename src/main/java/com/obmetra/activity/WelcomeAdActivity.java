/*
 * Shows a splash advertisement and then moves on to WelcomeActivity. onCreate starts push and IM
 * setup, runs a background HTTP request for the ad data, and starts a one-second Timer that steps
 * countDown. Each tick posts the value to countDownHandler on the main thread, which either
 * updates the skip label or, at zero, leaves through onClick_skipAd. adRequestHandler parses the
 * reply and loads the image. A loaded image shows the skip label, makes the image open the ad link
 * and resets countDown to 5. A bad status, a parse error or a failed image load skips straight on.
 * countDown is shared by the Timer thread and the main thread, and both lock on the activity to
 * touch it.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baixun.carslocation.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.ImManager;
import com.igexin.sdk.PushManager;

import app.update.HttpGetTask;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeAdActivity extends Activity {
    // 显示倒计时
    private TextView skipText;
    private ImageView adImage;
    private Timer countDownTimer;
    // 倒计时时间(s)
    private int countDown = -5;

    /**
     * Runs on the main thread for values posted by the Timer thread. A value of 0 ends the splash,
     * 1 to 5 become the remaining seconds in the skip label, and the negative values from the
     * pre-ad phase match no case and are ignored.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // 倒计时完成
                    onClick_skipAd(null);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5: {
                    // skip_ad2 is a format string that takes the remaining seconds as its
                    // argument.
                    skipText.setText(String.format(getString(R.string.skip_ad2), msg.what));
                    break;
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ds_activity_welcome_ad);
        bindViews();

        // 个推初始化
        PushManager.getInstance().initialize(getApplicationContext());
        ImManager.init(this);

        // 获取广告数据
        new Thread(new HttpGetTask("https://service.example/startPic.html", "", adRequestHandler)).start();

        // The first tick runs at once (delay 0), then every 1000 ms on the Timer's own thread,
        // which is why it only posts messages instead of touching views.
        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.logDebug(this, "mCountDown=" + countDown);
                // Locked because the image-loaded callback writes countDown = 5 on the main
                // thread.
                synchronized (WelcomeAdActivity.this) {
                    // At or below zero the value counts up (waiting for an ad), and above zero it
                    // counts down (ad visible). The post-increment or post-decrement sends the old
                    // value: from 5 it sends 5, 4, 3, 2, 1, then 0 is reached, sent, and ends the
                    // splash.
                    if (countDown <= 0) {
                        countDownHandler.sendEmptyMessage(countDown++);
                    } else {
                        countDownHandler.sendEmptyMessage(countDown--);
                    }
                }
            }
        }, 0, 1000);
    }

    private void bindViews() {
        skipText = ((TextView) findViewById(R.id.skip));
        adImage = ((ImageView) findViewById(R.id.ad));
    }

    /**
     * Receives the HttpGetTask result as a string in msg.obj.
     */
    private Handler adRequestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String urlResult = msg.obj.toString();
            // The reply can arrive after the splash was already left; without this a second
            // WelcomeActivity could be started.
            if (isFinishing()) {
                return;
            }

            // On a request error it returns without skipping, so the negative countdown is what
            // eventually moves on.
            if ("url_request_exception".equals(urlResult)) {
                return;
            }

            try {
                JSONObject jsonObject = JSONObject.parseObject(urlResult);
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("msg");
                // Success needs both status "1" and msg "success". The data field is itself a JSON
                // string and is parsed a second time.
                if ("1".equals(status) && "success".equals(message)) {
                    // 成功
                    jsonObject = JSONObject.parseObject(jsonObject.getString("data"));
                    // Final because the click listener below captures it.
                    final String url = jsonObject.getString("url");
                    String imgUrl = jsonObject.getString("img");

                    // Shows the placeholder drawable while the image downloads.
                    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                            .showImageOnLoading(R.drawable.ds_ic_39)
                            .build();

                    // 获取广告图片数据
                    AppHelper.displayImage(WelcomeAdActivity.this, imgUrl, adImage, displayImageOptions,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    // Once the image is loaded, the label appears and the image is
                                    // stretched to fill the whole frame.
                                    skipText.setVisibility(View.VISIBLE);
                                    adImage.setTop(0);
                                    adImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                    adImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                    adImage.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // With an empty link, a tap does nothing and the
                                            // countdown carries on.
                                            if (!TextUtils.isEmpty(url)) {
                                                Intent intent = new Intent(WelcomeAdActivity.this, WebpageActivity.class);
                                                intent.putExtra("target_url", url);
                                                intent.putExtra("back_activity", WelcomeActivity.class);
                                                startActivity(intent);
                                                // The timer is cancelled before finishing so that a
                                                // later tick cannot still post 0 and open
                                                // WelcomeActivity over the web page.
                                                countDownTimer.cancel();
                                                finish();
                                            }
                                        }
                                    });
                                    synchronized (WelcomeAdActivity.this) {
                                        // Restarts the count at 5, so the ad stays up for five
                                        // ticks however long loading took.
                                        countDown = 5;
                                    }
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // A failed image download leaves at once instead of waiting
                                    // for the countdown.
                                    onClick_skipAd(null);
                                }
                            });
                } else {
                    // 后台返回失败或未知错误
                    onClick_skipAd(null);
                }

            } catch (Exception e) {
                // The raw reply is reported together with the exception, then the splash is left.
                AppHelper.reportException(urlResult, e);
                onClick_skipAd(null);
            }
        }
    };

    /**
     * This is the single exit path, used by the countdown, by every failure branch and by a tap.
     * The view argument is not read, so callers pass null. It stops the timer, opens
     * WelcomeActivity and finishes.
     */
    public void onClick_skipAd(View view) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // 退出时停止倒计时，不再打开欢迎页
        countDownTimer.cancel();
        // Drops countdown messages already queued, so a pending 0 cannot open WelcomeActivity
        // after the activity is destroyed.
        countDownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
