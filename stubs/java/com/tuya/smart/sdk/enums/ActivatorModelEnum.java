// Plain stand-in for the Tuya Home SDK: pairing modes.
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    /**
     * This stub has only EZ mode, unlike the Tuya SDK enum, which also has TY_AP for AP-mode
     * pairing.
     */
    TY_EZ
}
