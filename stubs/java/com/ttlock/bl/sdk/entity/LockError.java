// Plain stand-in for the TTLock SDK: why a lock operation failed.
package com.ttlock.bl.sdk.entity;

public enum LockError {
    BT_SERVICE_NOT_PREPARED("Bluetooth service is not prepared"),
    LOCK_NOT_IN_SETTING_MODE("The lock is already initialised; reset it first"),
    LOCK_DATA_INVALID("The lock data does not belong to this lock");

    private final String description;

    LockError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
