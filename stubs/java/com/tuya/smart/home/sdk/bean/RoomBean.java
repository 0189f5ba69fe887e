// Plain stand-in for the Tuya Home SDK: a room of a home.
package com.tuya.smart.home.sdk.bean;

public class RoomBean {
    public long roomId;
    public String name;
    public transient long homeId;

    public long getRoomId() {
        return roomId;
    }
}
