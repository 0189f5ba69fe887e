// Plain stand-in for the Tuya Home SDK: a home; sharedDeviceList holds the devices other users share with its owner.
package com.tuya.smart.home.sdk.bean;

import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;

public class HomeBean {
    public long homeId;
    public String name, geoName;
    public double lat, lon;
    public List<DeviceBean> sharedDeviceList = new ArrayList<>();
    public transient long ownerUid;

    public long getHomeId() {
        return homeId;
    }

    public String getName() {
        return name;
    }

    public List<DeviceBean> getSharedDeviceList() {
        return sharedDeviceList;
    }
}
