/*
 * Initialises the Baidu map SDK, installs the crash handler that reports to the error-log
 * endpoint, and starts RongIM when the app process starts.
 */
package com.obmetra.tool;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

import io.rong.imkit.RongIM;

import app.update.CrashHandler;
import app.util.ProcessUtil;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        /***
         * 初始化定位sdk，建议在Application中创建
         */
        SDKInitializer.initialize(getApplicationContext());

        CrashHandler crashHandler = CrashHandler.getInstance();

        //注册crashHandler
        crashHandler.init(getApplicationContext(), "http://api.vehicle-service.example/uploadErrorLog.html");

        //初始化融云
        if (getApplicationInfo().packageName.equals(ProcessUtil.getCurrentProcessName(getApplicationContext()))
                || "io.rong.push".equals(ProcessUtil.getCurrentProcessName(getApplicationContext()))) {
            // RongIM is initialised only in the main process, whose name equals the package name,
            // and in the io.rong.push process; any other process of the app skips it.
            RongIM.init(this);
        }
    }
}
