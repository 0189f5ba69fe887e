/*
 * Filled field by field through setters before it is sent. Nothing here checks that a recipient, a
 * device or a window is set, so the caller must set them. Days are Long values, while the two
 * daily windows and timezone are Strings. No conversion between them happens here.
 */
package com.drasalin.elock.main.net.bean;

/**
 * Request to share a key: who gets it (userName/areaCode or uid), for which device, and the days and daily time windows ("HH:mm") it is valid in.
 */
public class ShareEkeyDO {
    private String equipmentId;
    /**
     * userName with areaCode, and uid, can both be set at once; no method here chooses between
     * them.
     */
    private String userName;
    private String areaCode;
    /**
     * Long, so an unset uid is null rather than 0.
     */
    private Long uid;
    private Integer type;
    private Integer shareable;
    /**
     * Carried as a plain String next to the day and time values; nothing here applies it to them.
     */
    private String timezone;
    /**
     * Long, the same type as ShareEkeyVO's days, so a value can be copied between the two without
     * conversion. No unit is fixed in this class.
     */
    private Long startDay;
    private Long endDay;
    /**
     * Window 1 is startTime1 to endTime1 and window 2 is startTime2 to endTime2, declared in that
     * pairing order.
     */
    private String startTime1;
    private String endTime1;
    private String startTime2;
    private String endTime2;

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

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getShareable() {
        return shareable;
    }

    public void setShareable(Integer shareable) {
        this.shareable = shareable;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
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
