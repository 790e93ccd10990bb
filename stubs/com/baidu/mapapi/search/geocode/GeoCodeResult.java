// Stand-in for the Baidu search SDK's GeoCodeResult.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    private final LatLng location;

    GeoCodeResult(LatLng location) {
        this.location = location;
        if (location != null) {
            error = ERRORNO.NO_ERROR;
        }
    }

    public LatLng getLocation() {
        return location;
    }
}
