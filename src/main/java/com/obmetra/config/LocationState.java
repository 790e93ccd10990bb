/*
 * Caches the last known location in process-wide statics. saveLocation overwrites every field in
 * one call.
 */
package com.obmetra.config;

public class LocationState {
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one. An unset coordinate is
     * therefore a tiny positive value that readers can compare against MIN_VALUE.
     */
    public static double locationLatitude = Double.MIN_VALUE;
    public static double locationLongitude = Double.MIN_VALUE;
    public static String locationProvince = "";
    public static String locationCity = "";
    public static String locationDistrict = "";
    public static String locationStreet = "";

    public static String locationAddress = "";

    /**
     * 保存定位状态
     */
    public static void saveLocation(String address, double latitude, double longitude, String province,
                                    String city, String district, String street) {
        locationAddress = address;
        locationLatitude = latitude;
        locationLongitude = longitude;
        locationProvince = province;
        locationCity = city;
        locationDistrict = district;
        locationStreet = street;
    }
}
