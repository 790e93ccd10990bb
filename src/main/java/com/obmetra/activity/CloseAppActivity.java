/*
 * Finishes inside onCreate, so it never appears. When it is the only activity left, finishing it
 * ends the task.
 */
package com.obmetra.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 退出登录后清空任务栈时启动，直接关闭，从而退出应用
 */
public class CloseAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
