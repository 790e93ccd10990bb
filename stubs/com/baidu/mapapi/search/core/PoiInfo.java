// Stand-in for the Baidu search SDK's PoiInfo: one named place of the stubs data file.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PoiInfo {
    public String uid;
    public String name;
    public String address;
    public String city;
    public LatLng location;
    // Used by the location stand-in only.
    public String category;
    public String province;
    public String district;
    public String street;

    // The places of the file named by -Dstubs.places (default stubs/places.json).
    public static List<PoiInfo> places() {
        // Not in the SDK: the file is reread as UTF-8 on each call, each entry needs every key
        // read below, and any read or parse failure becomes an IllegalStateException naming the
        // path.
        String path = System.getProperty("stubs.places", "stubs/places.json");
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
            List<PoiInfo> places = new ArrayList<PoiInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                PoiInfo place = new PoiInfo();
                place.uid = item.getString("uid");
                place.name = item.getString("name");
                place.address = item.getString("address");
                place.city = item.getString("city");
                place.location = new LatLng(item.getDouble("lat"), item.getDouble("lng"));
                place.category = item.getString("category");
                place.province = item.getString("province");
                place.district = item.getString("district");
                place.street = item.getString("street");
                places.add(place);
            }
            return places;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read places from " + path, e);
        }
    }
}
