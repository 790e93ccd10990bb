// Stand-in for the Baidu map SDK's BitmapDescriptor: names an icon by resource, bitmap or asset.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    public final int resourceId;
    public final Bitmap bitmap;
    public final String assetName;

    BitmapDescriptor(int resourceId, Bitmap bitmap, String assetName) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.assetName = assetName;
    }
}
