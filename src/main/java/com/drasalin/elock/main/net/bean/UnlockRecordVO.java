/*
 * Carries the same fields as UnlockRecordDO, but lon and lat are BigDecimal. A coordinate set here
 * keeps its exact decimal digits and does not go through double rounding. The other fields are
 * boxed and read null until set.
 */
package com.drasalin.elock.main.net.bean;

import java.math.BigDecimal;

/**
 * One unlock record as the server lists it.
 */
public class UnlockRecordVO {
    private Long unlockTime;
    private String user;
    private Integer type;
    private Integer operationType;
    /**
     * BigDecimal.equals also compares scale, so 1.50 and 1.5 are not equal; compare positions with
     * compareTo, which returns 0 for them.
     */
    private BigDecimal lon;
    private BigDecimal lat;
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

    public BigDecimal getLon() {
        return lon;
    }

    public void setLon(BigDecimal lon) {
        this.lon = lon;
    }

    public BigDecimal getLat() {
        return lat;
    }

    public void setLat(BigDecimal lat) {
        this.lat = lat;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
