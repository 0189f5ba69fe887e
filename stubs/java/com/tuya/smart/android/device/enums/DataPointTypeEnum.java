// Plain stand-in for the Tuya Home SDK: DP statistic periods.
package com.tuya.smart.android.device.enums;

public enum DataPointTypeEnum {
    DAY
}
