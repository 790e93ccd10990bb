package com.obmetra.config;

public class LocationState {
    public static double locationLatitude = Double.MIN_VALUE;
    public static double locationLongitude = Double.MIN_VALUE;
    public static String locationCity = "";
    public static String locationDistrict = "";
    public static String locationStreet = "";
    public static String locationAddress = "";

    public static String locationId = "";

    /**
     * 保存定位状态
     */
    public static void saveLocation(String id, double latitude, double longitude, String city,
                                    String district, String street, String address) {
        locationId = id;
        locationLatitude = latitude;
        locationLongitude = longitude;
        locationCity = city;
        locationDistrict = district;
        locationStreet = street;
        locationAddress = address;
    }
}
