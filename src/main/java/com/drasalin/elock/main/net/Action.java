/*
 * Maps each server operation to the address it is sent to. Most values are relative paths under
 * "external/", "interior/" or "oss/". GET_YAHOO_WEATHER and GET_GOOGLE_GEOCODE hold full absolute
 * URLs instead. Several constants share a path, so a path alone does not identify the constant.
 */
package com.drasalin.elock.main.net;

public enum Action {
    LOGIN("external/login"),
    /**
     * SEND_SMS and REG_EMAIL resolve to the same path, as do SET_LOCK_1 and SET_LOCK_2.
     */
    SEND_SMS("external/verifyCode"),
    REG_EMAIL("external/verifyCode"),
    REG_PHONE("external/phoneRegister"),
    CHANGE_PASSWD("external/cpasswd"),
    LOGOUT("interior/logout"),
    SET_LOCK_1("interior/setLockV2"),
    SET_LOCK_2("interior/setLockV2"),
    SHARE_KEY("interior/shareEkey"),
    ALTER_SHARE_KEY("interior/alterEkey"),
    GET_SHARE_KEY("interior/getShareEkey"),
    DELETE_KEY("interior/deleteEkey"),
    SET_LOCK_NAME("interior/setDeviceName"),
    SET_LOCK_NAME2("interior/setEkeyName"),
    UPDATE_KEYS("interior/getEkey"),
    VERIFY_USER("interior/userVerify"),
    GET_UNLOCK_LOG("interior/getUnlockLogV2"),
    UNLOCK_LOG("interior/unlockLog"),
    RESET_PASWD("interior/cpasswd"),
    SHARE_USER_KEY("interior/forwardEkey"),
    ACCREDIT_KEY("interior/accreditKey"),
    GET_OSS_KEY("oss/usericon/getKey"),
    GET_YAHOO_WEATHER("https://query.yahooapis.com/v1/public/yql"),
    GET_GOOGLE_GEOCODE("http://maps.google.com/maps/api/geocode/json"),
    UNLOCK_BATCH("interior/unlockBatch"),
    SET_LOCK_0("interior/setKrLockV2"),
    SET_DYN_PASSWD_1("interior/initalLockDynPwd"),
    SET_DYN_PASSWD_2("interior/updateLockDynPwdState"),
    GET_DYN_PASSWD("interior/getLockDynPwd"),
    SET_DYN_PASSWD_1_G2("interior/initalLockDynPwdG2"),
    SET_DYN_PASSWD_2_G2("interior/updateLockDynPwdStateG2"),
    GET_DYN_PASSWD_G2("interior/getLockDynPwdG2"),

    SET_NET_WORK("interior/bindNetwork"),
    GET_OTA_BIN("interior/getOTAbin"),
    UPDATE_INFO("interior/changeUserInfo"),

    TT_INIT_LOCK("interior/ttlock/lock/initialize"),
    TT_LOCK_SET_NAME("interior/ttlock/lock/rename"),
    TT_SHARE_LOCK("interior/ttlock/key/send"),
    TT_UNLOCK_RECORD("interior/ttlock/lockRecord/upload"),
    TT_GET_UNLOCK_RECORD("interior/ttlock/lockRecord/list"),
    TT_GET_DYN_PASSWORD("interior/ttlock/keyboardPwd/get"),
    TT_GET_SHARE_USER("interior/ttlock/lock/listKey"),
    ;
    /**
     * Set once by the constructor from the literal on each constant and never changed afterwards.
     */
    private String url;Action(String _url) {
        url = _url;
    }

    /**
     * Returns the raw string as declared. Relative entries still need a base address in front of
     * them, while absolute ones are complete.
     */
    public String getUrl() {
        return url;
    }
}
