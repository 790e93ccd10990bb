/*
 * Keeps one batch of map overlays in step with the options a subclass builds. addOverlays first
 * takes down whatever this manager drew before, then collects the subclass's options and adds each
 * one to the map, recording the returned overlays so that removeOverlays can take them off again.
 * Both calls return at once when no map was given. The overlays list is visible to the package so
 * subclasses can check whether a clicked item is one of theirs.
 */
package com.d;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener, BaiduMap.OnPolylineClickListener{
    
    private List<OverlayOptions>                  options = null;
    List<Overlay>                                 overlays = null;
    BaiduMap                                      map = null;
    
    public OverlayManager(BaiduMap map){
        this.map = map;
        
        if (options == null) {
            options = new ArrayList<OverlayOptions>();
        }
        
        if (overlays == null) {
            overlays = new ArrayList<Overlay>();
        }
    }
    
    /**
     * Subclasses return the options to draw, or null when there is nothing to draw, in which case
     * addOverlays adds nothing.
     */
    public abstract List<OverlayOptions> buildOverlayOptions();
    
    public final void addOverlays(){
        
        if (map == null) {
            
            return;
        }
        
        // Clearing first keeps repeated addOverlays calls from stacking duplicate overlays on the
        // map.
        removeOverlays();
        
        // buildOverlayOptions runs once for the null test and once more for the list that is
        // actually added.
        if (buildOverlayOptions() != null) {
            
            options.addAll(buildOverlayOptions());
        }
        
        for (OverlayOptions option : this.options) {
            
            // The map's returned overlay is kept, not the options, because only the overlay can
            // later be removed and compared with clicked markers.
            this.overlays.add(map.addOverlay(option));
        }
    }
    
    public final void removeOverlays(){
        
        if (map == null) {
            
            return;
        }
        
        for (Overlay overlay : overlays) {
            
            overlay.remove();
        }
        
        // Options are cleared along with the overlays, so the next addOverlays draws only freshly
        // built options.
        this.options.clear();
        this.overlays.clear();
    }
}
