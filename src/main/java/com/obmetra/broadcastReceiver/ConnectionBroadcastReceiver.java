/*
 * On each broadcast it starts LocationService, but only when a user token is stored (a non-empty
 * token) and the service is not already running. The running check compares the service class
 * name.
 */
package com.obmetra.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obmetra.config.UserPrefs;
import com.obmetra.service.LocationService;

import app.util.Logger;
import app.util.ProcessUtil;

/**
 * 网络连接变化时，已登录且定位服务未运行则启动定位服务
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(this, "--ConnectionBroadcastReceiver-------222");
        // 未登录或定位服务已在运行时中断处理
        if (UserPrefs.getUserToken(context).isEmpty()) {
            return;
        } else if(ProcessUtil.isServiceRunning(context, LocationService.class.getName())){
            return;
        }
        // 启动定位服务
        Intent startServiceIntent = new Intent(context, LocationService.class);
        context.startService(startServiceIntent);
        Logger.logDebug(this, "--ConnectionBroadcastReceiver-------333");
    }
}
