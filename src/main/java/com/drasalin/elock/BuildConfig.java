package com.drasalin.elock;

/**
 * Product ids: the prefixes of the advertised BLE names of the own locks, and Tuya product ids.
 */
public final class BuildConfig {
    public static final String[] LOCK_COMMON = {"MWEL01"};
    public static final String[] LOCK_LINK = {"MWLK01"};
    public static final String[] LOCK_PARK = {"MWPK01"};
    public static final String[] LOCK_KR = {"MWHS"};
    public static final String[] LOCK_KR2 = {"MW100T"};
    public static final String[] LOCK_COMMON_G1 = {"MWG001"};
    public static final String[] LOCK_COMMON_G2 = {"MWG002"};
    public static final String[] LOCK_COMMON_G3 = {"MWG003"};
    public static final String[] LOCK_COMMON_G4 = {"MWG004"};
    public static final String[] LOCK_COMMON_G5 = {"MWG005"};
    public static final String[] LOCK_COMMON_G6 = {"MWG006"};
    public static final String[] LOCK_COMMON_G7 = {"MWG007"};
    public static final String[] LOCK_COMMON_G8 = {"MWG008"};
    public static final String[] LOCK_COMMON_G9 = {"MWG009"};
    public static final String[] LOCK_COMMON_G10 = {"MWG010"};
    public static final String[] LOCK_COMMON_G0A = {"MWG00A"};
    public static final String[] LOCK_COMMON_G0B = {"MWG00B"};
    public static final String[] LOCK_COMMON_MEGA01 = {"MWMG01"};
    public static final String[] LOCK_COMMON_MEGA = {"MWMG02"};
    public static final String[] TY_DEVICE_GUN_BOX = {"tygunbox01"};
}
