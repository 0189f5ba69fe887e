/*
 * Repeats ShareEkeyDO's key terms: device, userName, type, shareable, the days and both windows.
 * It adds userEkeyId, useState and copy, and it has no areaCode, uid or timezone. Days are Long
 * and the windows are Strings, as in ShareEkeyDO, so a listed key's terms can be copied into a new
 * request without type changes.
 */
package com.drasalin.elock.main.net.bean;

/**
 * A key shared from a device, as the server lists it.
 */
public class ShareEkeyVO {
    /**
     * Integer, while ShareEkeyDO names its recipient by a Long uid; the two are different fields
     * and types.
     */
    private Integer userEkeyId;
    private String equipmentId;
    private String userName;
    private Integer type;
    /**
     * A String, like EquipmentUserVO's state, not a numeric code.
     */
    private String useState;
    private Integer shareable;
    private Integer copy;
    /**
     * Boxed Long: null when never set, so unboxing it without a check throws NullPointerException.
     */
    private Long startDay;
    private Long endDay;
    /**
     * Pairs with endTime1; startTime2 pairs with endTime2.
     */
    private String startTime1;
    private String endTime1;
    private String startTime2;
    private String endTime2;

    public Integer getUserEkeyId() {
        return userEkeyId;
    }

    public void setUserEkeyId(Integer userEkeyId) {
        this.userEkeyId = userEkeyId;
    }

    public String getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(String equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getUseState() {
        return useState;
    }

    public void setUseState(String useState) {
        this.useState = useState;
    }

    public Integer getShareable() {
        return shareable;
    }

    public void setShareable(Integer shareable) {
        this.shareable = shareable;
    }

    public Integer getCopy() {
        return copy;
    }

    public void setCopy(Integer copy) {
        this.copy = copy;
    }

    public Long getStartDay() {
        return startDay;
    }

    public void setStartDay(Long startDay) {
        this.startDay = startDay;
    }

    public Long getEndDay() {
        return endDay;
    }

    public void setEndDay(Long endDay) {
        this.endDay = endDay;
    }

    public String getStartTime1() {
        return startTime1;
    }

    public void setStartTime1(String startTime1) {
        this.startTime1 = startTime1;
    }

    public String getEndTime1() {
        return endTime1;
    }

    public void setEndTime1(String endTime1) {
        this.endTime1 = endTime1;
    }

    public String getStartTime2() {
        return startTime2;
    }

    public void setStartTime2(String startTime2) {
        this.startTime2 = startTime2;
    }

    public String getEndTime2() {
        return endTime2;
    }

    public void setEndTime2(String endTime2) {
        this.endTime2 = endTime2;
    }
}
