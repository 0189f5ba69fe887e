/*
 * Plain holder for one record: time, user, type codes, position and state. lon and lat are typed
 * Object, so any value can be set and the getter returns that same object unchanged.
 * UnlockRecordVO holds the same two as BigDecimal.
 */
package com.drasalin.elock.main.net.bean;

/**
 * One unlock record read from a lock, to be uploaded.
 */
public class UnlockRecordDO {
    /**
     * Boxed, so a record whose time was never set returns null from getUnlockTime.
     */
    private Long unlockTime;
    private String user;
    private Integer type;
    private Integer operationType;
    /**
     * No conversion happens here; whatever object is set is what the getter hands back.
     */
    private Object lon;
    private Object lat;
    private Integer state;

    public Long getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(Long unlockTime) {
        this.unlockTime = unlockTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    public Object getLon() {
        return lon;
    }

    public void setLon(Object lon) {
        this.lon = lon;
    }

    public Object getLat() {
        return lat;
    }

    public void setLat(Object lat) {
        this.lat = lat;
    }

    public Integer getState() {
        return state;
    }
}
