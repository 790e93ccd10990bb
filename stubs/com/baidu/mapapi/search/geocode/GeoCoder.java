// Stand-in for the Baidu search SDK's GeoCoder: answers from the places of the stubs data file.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

public class GeoCoder {
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    // The first place whose province, city, district, address and name together hold both the
    // city and the address asked for; answered on the main looper.
    public boolean geocode(final GeoCodeOption option) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GeoCodeResult result = new GeoCodeResult(null);
                for (PoiInfo place : PoiInfo.places()) {
                    String text = place.province + place.city + place.district + place.address + place.name;
                    if (text.contains(option.address) && (option.city == null || text.contains(option.city))) {
                        result = new GeoCodeResult(place.location);
                        break;
                    }
                }
                if (listener != null) {
                    listener.onGetGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
