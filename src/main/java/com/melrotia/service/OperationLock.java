/*
 * Lock operation modes, each mapped to a two-digit code string.
 */
package com.melrotia.service;

/** Operation mode enum accepted by {@link NetworkService#nwOpen}. */
public enum OperationLock {

    Open("01"),
    Close("02"),
    LongOpen("03"),
    Open2("11"),
    Close2("12"),
    LongOpen2("13");

    private String _value;

    OperationLock(String value) {
        this._value = value;
    }

    /**
     * Returns the code instead of the constant name, so LongOpen2 gives "13".
     */
    @Override
    public final String toString() {
        return this._value;
    }
}
