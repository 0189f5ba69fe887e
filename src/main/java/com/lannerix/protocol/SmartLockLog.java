/*
 * Holds a log tag and debug flag beside two private logging methods with empty bodies.
 */
package com.lannerix.protocol;

public final class SmartLockLog {
    private static final String TAG = "SMART_LOCK==>";
    private static final boolean DEBUG = true;
    private static void debugLog(String message)
    {
    }
    private static void infoLog(String message)
    {
    }
}
