// Stand-in for the Baidu location SDK's LocationClientOption: holds the settings asked for.
package com.baidu.location;

/**
 * Nothing reads these settings; the SDK's client locates by them.
 */
public class LocationClientOption {
    private boolean openGps;
    private String addrType;
    private String coorType;
    private boolean isNeedAddress;
    private int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
