// Stand-in for the Baidu map SDK's MapStatusUpdate: one change to the map status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {
    private final MapStatus status;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final float zoomBy;

    MapStatusUpdate(MapStatus status, LatLng target, LatLngBounds bounds, float zoomBy) {
        this.status = status;
        this.target = target;
        this.bounds = bounds;
        this.zoomBy = zoomBy;
    }

    // Bounds get the largest zoom at which they fit the view, a zoom level doubling the scale
    // of a 256 px Mercator world; empty bounds change nothing.
    MapStatus apply(MapStatus current, int width, int height) {
        if (status != null) {
            return status;
        }
        if (target != null) {
            return new MapStatus(target, current.zoom);
        }
        if (bounds != null) {
            if (bounds.northeast == null) {
                return current;
            }
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
            double zoom = Math.min(log2(width * 360.0 / (256 * lngSpan)),
                    log2(height * 2 * Math.PI / (256 * ySpan)));
            return new MapStatus(bounds.getCenter(), (float) zoom);
        }
        return new MapStatus(current.target, current.zoom + zoomBy);
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
