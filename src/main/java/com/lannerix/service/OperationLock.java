/*
 * Lock operations whose toString yields the two-character code stored for each constant.
 */
package com.lannerix.service;

public enum OperationLock {
    Open("01"),
    Close("02"),
    LongOpen("03"),
    Open2("11"),
    Close2("12"),
    LongOpen2("13")
    ;

    private String _value;

    OperationLock(String value) {
        this._value = value;
    }

    @Override
    public final String toString() {
        return this._value;
    }
}
