/*
 * Adds the shared-key terms to the fields it inherits from Equipment, so one object carries both
 * the device and the key. Every field here is a String or a boxed Integer and starts null. A field
 * never set reads as null, not 0, so check for null before unboxing. Unboxing null throws
 * NullPointerException.
 */
package com.drasalin.elock.main.net.bean;

/**
 * A key shared to this user: Equipment plus the key type, state and the days and daily time windows it is valid in.
 */
public class EquipmentUserVO extends Equipment {
    /**
     * Integer, so == between two Integers compares references outside the small cached range;
     * compare with equals or unbox first.
     */
    private Integer keyType;
    private String state;
    /**
     * A String here, unlike the Long days of ShareEkeyDO and ShareEkeyVO, so it must be parsed
     * before days can be compared as numbers.
     */
    private String startDay;
    private String endDay;
    /**
     * Windows pair by digit, startTime1 with endTime1 and startTime2 with endTime2; the fields are
     * declared in a different order from that pairing.
     */
    private String startTime1;
    private String startTime2;
    private String endTime1;
    private String endTime2;
    private Integer shareable;
    private Integer copy;

    public Integer getKeyType() {
        return keyType;
    }

    public void setKeyType(Integer keyType) {
        this.keyType = keyType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public String getEndDay() {
        return endDay;
    }

    public void setEndDay(String endDay) {
        this.endDay = endDay;
    }

    public String getStartTime1() {
        return startTime1;
    }

    public void setStartTime1(String startTime1) {
        this.startTime1 = startTime1;
    }

    public String getStartTime2() {
        return startTime2;
    }

    public void setStartTime2(String startTime2) {
        this.startTime2 = startTime2;
    }

    public String getEndTime1() {
        return endTime1;
    }

    public void setEndTime1(String endTime1) {
        this.endTime1 = endTime1;
    }

    public String getEndTime2() {
        return endTime2;
    }

    public void setEndTime2(String endTime2) {
        this.endTime2 = endTime2;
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
}
