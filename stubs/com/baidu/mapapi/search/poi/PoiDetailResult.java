// Stand-in for the Baidu search SDK's PoiDetailResult.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    private final PoiInfo place;

    PoiDetailResult(PoiInfo place) {
        this.place = place;
        if (place != null) {
            error = ERRORNO.NO_ERROR;
        }
    }

    public String getName() {
        return place.name;
    }

    public String getAddress() {
        return place.address;
    }

    public LatLng getLocation() {
        return place.location;
    }
}
