// Stand-in for the Baidu location SDK's BDLocation: a position with its address.
package com.baidu.location;

public class BDLocation {
    // Network location success; the app treats every type but 167 as a fix.
    static final int TYPE_NETWORK_LOCATION = 161;

    double latitude;
    double longitude;
    String province;
    String city;
    String district;
    String street;
    String addrStr;

    public int getLocType() {
        return TYPE_NETWORK_LOCATION;
    }

    public String getLocTypeDescription() {
        return "network location successful";
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return "";
    }

    public String getAddrStr() {
        return addrStr;
    }
}
