package com.melrotia.protocol;

/** Debug log bridge for protocol classes; the log methods have empty bodies. */
public final class DebugLog {

    private static final boolean DEBUG_ENABLED = true;
    private static final String TAG = "SMART_LOCK==>";

    /**
     * Both bodies are empty, so nothing is logged whatever DEBUG_ENABLED holds.
     */
    private static void d(String content) {
    }

    private static void e(String content) {
    }
}
