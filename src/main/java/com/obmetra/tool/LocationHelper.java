/*
 * Wraps one Baidu LocationClient shared through static fields; requestLocation creates it lazily
 * and stopLocation tears it down. The client is configured once with GPS, address lookup, bd09ll
 * coordinates and a 100 ms scan span, then started. Each fix reaches ReceiveLocationListener,
 * which stores the address and coordinates in LocationState and broadcasts notify_new_address.
 */
package com.obmetra.tool;

import android.content.Context;
import android.content.Intent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obmetra.config.LocationState;

import java.util.Timer;
import java.util.TimerTask;

import app.util.Logger;

public class LocationHelper {
    /**
     * client and instance are set and cleared together; requestLocation rebuilds both if either is
     * null.
     */
    private static LocationClient client = null;
    private static LocationHelper instance = null;
    private static Context appContext;

    /**
     * Held per instance so stopLocation unregisters the same listener object that was registered.
     */
    private ReceiveLocationListener listener = new ReceiveLocationListener();

    private LocationHelper(Context context) {
        // requestLocation passes the application context, so this static field keeps no Activity
        // alive.
        appContext = context;

        //声明LocationClient类
        client = new LocationClient(appContext);
        //注册监听函数
        client.registerLocationListener(listener);

        LocationClientOption option = new LocationClientOption();

        //打开gps
        option.setOpenGps(true);

        //可选，设置是否需要地址描述
        option.setAddrType("all");

        //可选，设置回调坐标系
        option.setCoorType("bd09ll");

        option.setIsNeedAddress(true);//设置定位结果包含地址信息
        option.setScanSpan(100); //100毫秒

        client.setLocOption(option);

        //开启定位
        client.start();
    }

    public static void requestLocation(Context context) {
        Logger.logDebug(LocationHelper.class, "------requestLocation--------" + context);

        // The first call, or the first after stopLocation, builds and starts a fresh client before
        // requesting.
        if (instance == null || client == null) {
            appContext = context.getApplicationContext();
            instance = new LocationHelper(appContext);
        }

        // 返回6时1秒后再请求一次（向同一个client，stopLocation之后它已停止）
        final LocationClient requested = client;
        // Only a result of 6 triggers a retry, and only one, 1000 ms later on a new Timer; other
        // results are not checked.
        if (requested.requestLocation() == 6) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    requested.requestLocation();
                }
            }, 1000);
        }
    }

    public static void stopLocation(Context context) {
        Logger.logDebug(LocationHelper.class, "------stopLocation--------");

        if (client != null) {
            // instance is non-null whenever client is, since both are assigned in requestLocation
            // and cleared here.
            client.unRegisterLocationListener(instance.listener);

            instance.client.stop();
            // Clearing both fields makes the next requestLocation build and start a new client.
            client = null;
            instance = null;
        }
    }

    private class ReceiveLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            String locTypeDescription = location.getLocTypeDescription();
            // For location type 167, the SDK's description is shown in an error dialog; the fix is
            // still saved below.
            if (locType == 167) {
                // 提示定位类型描述
                AppHelper.showErrorDialog(locTypeDescription, appContext);
            }

            Logger.logDebug(LocationHelper.class, "------onReceiveLocation--------" + location);

            int locationType = location.getLocType();
            Logger.logDebug(LocationHelper.class, "------location.getLocType()--------" + locationType);
            String locationTypeDescription = location.getLocTypeDescription();
            Logger.logDebug(LocationHelper.class, "------location.getLocTypeDescription()--------" + locationTypeDescription);

            if (null == location) {
                return;
            }
            // Each missing address part becomes "", so LocationState never receives null parts. An
            // empty address is what LocationService treats as no fix.
            String address = location.getAddrStr();
            if (address == null) {
                address = "";
            }

            String province = location.getProvince();
            if (province == null) {
                province = "";
            }

            String city = location.getCity();
            if (city == null) {
                city = "";
            }

            String area = location.getDistrict();
            if (area == null) {
                area = "";
            }

            String street = location.getStreet();
            if (street == null) {
                street = "";
            }

            String streetNumber = location.getStreetNumber();
            if (streetNumber == null) {
                streetNumber = "";
            }

            Logger.logDebug(LocationHelper.class, "------address--------" + address);

            double latitude = location.getLatitude();
            Logger.logDebug(LocationHelper.class, "------location.getLatitude()--------" + latitude);
            double longitude = location.getLongitude();
            Logger.logDebug(LocationHelper.class, "------ location.getLongitude()--------" + longitude);

            // Street and number are joined with no separator: "Main Road" and "12" give "Main
            // Road12".
            LocationState.saveLocation(address, location.getLatitude(), location.getLongitude(),
                    province, city, area, street + streetNumber);

            Intent intent = new Intent("com.baixun.carslocation.notify_new_address");
            // Sent after saveLocation, so the state is already updated when the broadcast goes
            // out.
            appContext.sendBroadcast(intent);
        }
    }
}
