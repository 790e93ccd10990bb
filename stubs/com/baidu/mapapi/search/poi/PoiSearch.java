// Stand-in for the Baidu search SDK's PoiSearch: answers from the places of the stubs data file.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    // Places whose name or category holds the keyword within the radius, nearest first.
    public boolean searchNearby(final PoiNearbySearchOption option) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<PoiInfo> found = new ArrayList<PoiInfo>();
                for (PoiInfo place : PoiInfo.places()) {
                    if ((place.name.contains(option.keyword) || place.category.contains(option.keyword))
                            && DistanceUtil.getDistance(option.location, place.location) <= option.radius) {
                        found.add(place);
                    }
                }
                Collections.sort(found, new Comparator<PoiInfo>() {
                    @Override
                    public int compare(PoiInfo a, PoiInfo b) {
                        return Double.compare(DistanceUtil.getDistance(option.location, a.location),
                                DistanceUtil.getDistance(option.location, b.location));
                    }
                });
                if (listener != null) {
                    // Every match comes back in one result with no paging, unlike the SDK, whose
                    // nearby search returns results a page at a time.
                    listener.onGetPoiResult(new PoiResult(found));
                }
            }
        });
        return true;
    }

    public boolean searchPoiDetail(final PoiDetailSearchOption option) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PoiInfo found = null;
                for (PoiInfo place : PoiInfo.places()) {
                    if (place.uid.equals(option.uid)) {
                        found = place;
                        break;
                    }
                }
                if (listener != null) {
                    listener.onGetPoiDetailResult(new PoiDetailResult(found));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
