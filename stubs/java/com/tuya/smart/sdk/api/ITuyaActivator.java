// Plain stand-in for the Tuya Home SDK: an EZ pairing run.
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();
    void stop();
    void onDestroy();
}
