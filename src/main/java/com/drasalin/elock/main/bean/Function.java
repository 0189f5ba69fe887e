package com.drasalin.elock.main.bean;

/**
 * One feature of a product. Features are told apart by instance (see DeviceManager), so equals
 * stays the identity of Object.
 */
public class Function {

    /**
     * The arguments are not stored, so only the instance tells one feature from another.
     */
    public Function(int name, int icon, Object extra) {
    }
}
