/*
 * Holds the display texts of one unlock event. The group inherited from Grouping decides which
 * sticky day header the row sits under.
 */
package com.drasalin.elock.bean;

/**
 * One row of the unlock record list, with the texts to show, grouped by day.
 */
public class UnlockRecord extends Grouping {
    private String unlockUser;
    private String unlockTime;
    private String operationType;
    private String type;
    private String lon;
    private String lat;

    public String getUnlockUser() {
        return unlockUser;
    }

    public void setUnlockUser(String unlockUser) {
        this.unlockUser = unlockUser;
    }

    public String getUnlockTime() {
        return unlockTime;
    }

    public void setUnlockTime(String unlockTime) {
        this.unlockTime = unlockTime;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    /**
     * type, lon and lat can be set here, but this class offers no getter for them.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }
}
