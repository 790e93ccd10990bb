/*
 * Turns a POI search result into numbered map markers and maps marker taps back to entries of that
 * result. setPoiResult has to be called before addOverlays, and buildOverlayOptions then yields at
 * most ten markers, made only for POIs that have a location. Each marker carries, in a Bundle, its
 * POI's index in the full result list. onMarkerClick reacts only to markers this manager added and
 * passes the stored index to onPoiClick, which subclasses override; by default no click is
 * consumed.
 */
package com.d;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlayManager extends OverlayManager {
    
    private PoiResult poiResult = null;

    public PoiOverlayManager(BaiduMap map) {
        
        super(map);
    }
    
    public void setPoiResult(PoiResult poiResult){
        
        this.poiResult = poiResult;
    }

    @Override
    public final List<OverlayOptions> buildOverlayOptions() {
        
        // Without a result or a POI list there is nothing to draw, and returning null makes
        // addOverlays add nothing.
        if (this.poiResult == null || this.poiResult.getAllPoi() == null) {
            
            return null;
        }
        
        List<OverlayOptions> options = new ArrayList<OverlayOptions>();
        
        // count numbers only the POIs that have a location, so icon numbers run from 1 upward
        // without gaps even when some POIs are skipped.
        int count = 0;
        
        // At most 10 markers are shown
        for (int i = 0; i < this.poiResult.getAllPoi().size() && count < 10; i++) {
            
            if (this.poiResult.getAllPoi().get(i).location != null) {
                
                count++;
                
                Bundle bundle = new Bundle(); 
                // The index is the POI's position in getAllPoi, not its marker number; for
                // example, if POI 0 has no location, POI 1 gets icon "Icon_mark1.png" but index 1.
                bundle.putInt("index", i); 
                
                options.add(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromAssetWithDpi("Icon_mark" + count  + ".png"))
                    .extraInfo(bundle)
                    .position(this.poiResult.getAllPoi().get(i).location));
            }
        }
        
        return options;
    }
    
    public PoiResult getPoiResult(){
        
        return poiResult;
    }

    @Override
    public final boolean onMarkerClick(Marker marker) {
        
        // Markers added by other code are not handled here, and returning false leaves them to the
        // map's default handling.
        if (!overlays.contains(marker)) {
            
            return false;
        }
        
        if (marker.getExtraInfo() != null) {
            
            return onPoiClick(marker.getExtraInfo().getInt("index"));
        }
        
        return false;
    }
    
    /**
     * Receives the POI's index in getPoiResult().getAllPoi(); return true to consume the click.
     * The default consumes nothing.
     */
    public boolean onPoiClick(int index){
        
        return false;
    }

    @Override
    public boolean onPolylineClick(Polyline polyline) {
        
        return false;
    }
}
