/*
 * Runs a foreground service that periodically requests a location fix and uploads the vehicle's
 * position. A start runs onStartCommand, which posts the notification and then, through the base
 * implementation, onStart. onStart fetches the upload interval, and frequencyHandler schedules the
 * timer from the reply. Each tick goes through timerHandler to a LocationHelper request and to
 * uploadLocation, which reads the shared LocationState fields. latitude/longitude hold the upload
 * in flight, and uploadHandler copies them to lastLatitude/lastLongitude only on a successful
 * reply.
 */
package com.obmetra.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baixun.carslocation.R;
import com.obmetra.config.LocationState;
import com.obmetra.config.UserPrefs;
import com.obmetra.config.VehiclePrefs;
import com.obmetra.tool.AppHelper;
import com.obmetra.tool.LocationHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

import app.update.HttpGetTask;
import app.update.HttpPostTask;
import app.util.Logger;
import app.util.NetworkUtil;
import app.util.RequestSigner;

public class LocationService extends Service {

    /**
     * Double.MIN_VALUE marks "nothing uploaded successfully yet". While lastLatitude holds it, the
     * 5 km distance check is skipped, so the next valid fix is always sent.
     */
    private double lastLatitude = Double.MIN_VALUE;
    private double lastLongitude = Double.MIN_VALUE;

    /**
     * Coordinates of the latest upload attempt. uploadHandler promotes them to the last* fields on
     * success, so they are set before the POST thread starts.
     */
    private double latitude = Double.MIN_VALUE;
    private double longitude = Double.MIN_VALUE;

    private Timer timer = new Timer();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug(this, "---onCreate----");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Logger.logDebug(this, "---onStart----");

        // 开始获取上传位置的频率
        new Thread(new HttpGetTask("http://api.vehicle-service.example/getConstant.html",
                "?key=frequency", frequencyHandler)).start();
    }

    @Override
    public void onDestroy() {
        Logger.logDebug(this, "---onDestroy----");

        // Cancelling stops all future ticks; otherwise the timer thread would keep posting to
        // timerHandler after the service is gone.
        timer.cancel();

        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug(this, "---onStartCommand----");

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, LocationService.class), 0);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ds_ic_0)
                .setContentTitle(getString(R.string.locating))
                .setContentText(getString(R.string.locating_for_what))
                .setContentIntent(pendingIntent).getNotification();

        startForeground(1, notification);

        // The base implementation calls onStart, which sends the frequency request; without this
        // call the timer would never be scheduled.
        return super.onStartCommand(intent, Service.START_REDELIVER_INTENT, startId);
    }

    /**
     * Timer ticks run on the Timer's own thread. Posting message 1 here moves the location request
     * and the upload onto the thread that created this Handler, the service's main thread.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // requestLocation only asks for a fix, and the result arrives later through
                // LocationHelper's listener. The upload on this same tick therefore sends whatever
                // LocationState already holds.
                LocationHelper.requestLocation(LocationService.this);
                uploadLocation();
            }
        }
    };

    private void uploadLocation() {
        Context context = LocationService.this;

        // A network type of -1 makes the service stop itself. onDestroy then cancels the timer, so
        // uploads do not resume until the service is started again.
        if (NetworkUtil.getNetworkType(context) == -1) {
            // 停止上传位置
            stopService(new Intent(context, LocationService.class));
            return;
        }

        if (Double.MIN_VALUE != LocationState.locationLatitude
                && !LocationState.locationAddress.isEmpty()) {

            latitude = LocationState.locationLatitude;
            longitude = LocationState.locationLongitude;

            // DistanceUtil returns metres, so 5000.0 is 5 km. A fix 3 km from the last successful
            // upload is skipped; one 6 km away is sent.
            if (lastLatitude != Double.MIN_VALUE
                    && DistanceUtil.getDistance(new LatLng(latitude, longitude), new LatLng(lastLatitude, lastLongitude)) < 5000.0) {

                Logger.logDebug(this, "------上次上传的地理位置和本次获取到的地理位置间距在5公里以内，不上传" +
                        "地理位置--------");
            } else {
                String userToken = UserPrefs.getUserToken(context);
                String vehicleId = VehiclePrefs.getVehicleId(context);

                // Without a user token or a vehicle id there is nothing to upload for, so the
                // service stops itself, as it does with no network.
                if (userToken.isEmpty() || vehicleId.isEmpty()) {

                    // 停止上传位置
                    stopService(new Intent(context, LocationService.class));
                    return;
                }

                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("token", userToken));
                params.add(new BasicNameValuePair("id", vehicleId));
                params.add(new BasicNameValuePair("lat", latitude + ""));
                params.add(new BasicNameValuePair("lng", longitude + ""));
                params.add(new BasicNameValuePair("address",
                        URLEncoder.encode(LocationState.locationAddress)));

                // 签名
                String signature = RequestSigner.sign(params);

                // The signature is computed over the five fields above and appended afterwards, so
                // "sign" is not part of its own input. A field added after this line would not be
                // covered by it.
                params.add(new BasicNameValuePair("sign", signature));

                new Thread(new HttpPostTask("https://api.vehicle-service.example/updateCarLocation.html", "", params,
                        uploadHandler)).start();
            }
        } else {
            Logger.logDebug(this, "------INVALID_COORDINATE--------");
        }
    }

    private Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /* 上报服务端的地理位置是否上传成功：
             * status 是否成功的状态字段, msg 成功时的返回值. */
            String response = msg.obj.toString();
            // This text is treated as a failed connection and ignored. The last* fields keep their
            // old values, so a later tick tries again.
            if ("url_request_exception".equals(response)) {
                // 连接失败，不处理
            } else {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    String status = jsonObject.getString("status");
                    String msgFlag = jsonObject.getString("msg");
                    if ("1".equals(status) && "success".equals(msgFlag)) {
                        // 保存上次上传坐标
                        lastLatitude = latitude;
                        lastLongitude = longitude;
                    }
                } catch (Exception ex) {
                    AppHelper.reportException(response, ex);
                }
            }
        }
    };

    private Handler frequencyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            /* 全局常量中的频率：
             * status 是否成功的状态字段, msg 成功时的返回值, data 实际的频率返回值. */
            String response = msg.obj.toString();
            if ("url_request_exception".equals(response)) {
                // 连接失败，不处理
            } else {
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    String status = jsonObject.getString("status");
                    String msgFlag = jsonObject.getString("msg");
                    String data = jsonObject.getString("data");
                    if ("1".equals(status) && "success".equals(msgFlag)) {
                        /* 启动定时器定时获取地理位置、上传地理位置 */
                        int frequency = 10 * 60 * 1000;
                        try {
                            // data is in seconds: "300" gives 300000 ms, a tick every five
                            // minutes.
                            frequency = Integer.parseInt(data) * 1000;
                        } catch (Exception ex) {
                            // 解析失败时使用默认频率
                        }
                        // The first tick comes 10 s after scheduling, then one every frequency
                        // milliseconds. A schedule is added on each successful frequency reply.
                        timer.schedule(new TimerTask() {
                            public void run() {
                                timerHandler.sendEmptyMessage(1);
                            }
                        }, 10 * 1000, frequency);
                    }
                } catch (Exception ex) {
                    AppHelper.reportException(response, ex);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
