/*
 * Carries one unlock record: a numeric operation type, an extra message and a time string. All
 * three are set and read through plain accessors with no checks.
 */
package com.lannerix.bean;

public class UnlockRecord {

    /**
     * This is a boxed Integer, so it stays null until set, and unboxing an unset value into an int
     * throws NullPointerException.
     */
    private Integer operationType;

    private String additionalMsg;

    private String time;

    public String getAdditionalMsg() {
        return additionalMsg;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public String getTime() {
        return time;
    }

    public void setAdditionalMsg(String additionalMsg) {
        this.additionalMsg = additionalMsg;
    }

    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
