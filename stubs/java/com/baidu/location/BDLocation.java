/*
 * Has only getters; its position and address fields start as zero, null and TypeNone.
 */
package com.baidu.location;

/**
 * Stand-in for the location SDK's result: a position and its address.
 */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeNone = 62;

    double latitude;
    double longitude;
    String city;
    String province;
    String district;
    String street;
    String locationDescribe;
    int locType = TypeNone;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public int getLocType() {
        return locType;
    }
}
