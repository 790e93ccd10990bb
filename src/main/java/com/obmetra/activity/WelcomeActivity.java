/*
 * Opens the consignor home when AppFlags.appMode is 2 and the driver home for any other value,
 * then finishes so back does not return here.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obmetra.config.AppFlags;

/**
 * 启动页之后，按当前模式进入司机端或货主端主页
 */
public class WelcomeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class target = AppFlags.appMode == 2 ? ConsignorMainActivity.class : DriverMainActivity.class;
        startActivity(new Intent(this, target));
        finish();
    }
}
