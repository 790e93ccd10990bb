// Stand-in for the Baidu location SDK's LocationClient: reports the position set by -Dstubs.location.lat/lng.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option;
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The option is stored but never read, so GPS, coordinate type and scan span change nothing
     * here.
     */
    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /**
     * Only sets a flag; unlike the SDK, which starts locating and calls listeners on its own, no
     * location arrives until requestLocation.
     */
    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    // 0: a location follows on the main looper; 1: the client is not started.
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
        return 0;
    }

    // Default: the first place of the stubs data file; the address is the nearest place's.
    private static BDLocation locate() {
        List<PoiInfo> places = PoiInfo.places();
        String lat = System.getProperty("stubs.location.lat");
        String lng = System.getProperty("stubs.location.lng");
        LatLng position = lat == null || lng == null ? places.get(0).location
                : new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        PoiInfo nearest = places.get(0);
        for (PoiInfo place : places) {
            if (DistanceUtil.getDistance(position, place.location) < DistanceUtil.getDistance(position, nearest.location)) {
                nearest = place;
            }
        }
        BDLocation location = new BDLocation();
        location.latitude = position.latitude;
        location.longitude = position.longitude;
        location.province = nearest.province;
        location.city = nearest.city;
        location.district = nearest.district;
        location.street = nearest.street;
        location.addrStr = nearest.province + nearest.city + nearest.district + nearest.street;
        return location;
    }
}
