/*
 * Serializable bean for one unlock-record entry: a time string, an additional message and a boxed
 * Integer operation type, each read and written through plain getters and setters with no checks.
 */
package com.melrotia.bean;

import java.io.Serializable;

/** Result of {@link com.melrotia.service.BluetoothResponsesListener#onQueryUnlockRecord}. */
public class UnlockRecord implements Serializable {

    /** Operation date and time. */
    private String time;

    /** Additional message of the operation. */
    private String additionalMsg;

    /** Operation type identifier. */
    private Integer operationType;

    public String getAdditionalMsg() {
        return additionalMsg;
    }

    /**
     * The type is a boxed Integer, so this returns null until setOperationType has been called.
     */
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
