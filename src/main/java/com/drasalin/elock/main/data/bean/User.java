/*
 * Plain mutable holder for one signed-in user's account details, app settings and the
 * tuya-prefixed account fields, with no logic beyond getters and setters. The flag fields are
 * boxed Booleans, so each can be null until set. appStyle and currentHome are primitives and read
 * as 0 until set.
 */
package com.drasalin.elock.main.data.bean;

public class User {
    private String area;
    private String phone;
    private String email;
    private String account;
    private String token;
    private String appId;
    /**
     * Boxed Booleans such as this one return null from their getter until set, so unboxing them
     * directly in a condition throws NullPointerException.
     */
    private Boolean autoLogin;
    private Boolean autoScanLock;
    private Boolean shockUnlock;
    private Boolean buzzerUnLock;
    private Boolean securityVerify;
    /**
     * Kept as a plain String with no processing; whatever the setter receives is what the getter
     * returns.
     */
    private String securityVerifyPassword;
    /**
     * Primitive int, so an unset style reads as 0 rather than null.
     */
    private int appStyle;

    private String tuyaUid;
    private String tuyaPassword;
    private String tuyaCode;
    /**
     * Primitive long, so a user with no home chosen reads as 0.
     */
    private long currentHome;
    private String tuyaMail;
    private String tuyaIconUrl;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns null rather than false when the flag was never set.
     */
    public Boolean getAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(Boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public Boolean getAutoScanLock() {
        return autoScanLock;
    }

    public void setAutoScanLock(Boolean autoScanLock) {
        this.autoScanLock = autoScanLock;
    }

    public Boolean getShockUnlock() {
        return shockUnlock;
    }

    public void setShockUnlock(Boolean shockUnlock) {
        this.shockUnlock = shockUnlock;
    }

    public Boolean getBuzzerUnLock() {
        return buzzerUnLock;
    }

    public void setBuzzerUnLock(Boolean buzzerUnLock) {
        this.buzzerUnLock = buzzerUnLock;
    }

    public Boolean getSecurityVerify() {
        return securityVerify;
    }

    public void setSecurityVerify(Boolean securityVerify) {
        this.securityVerify = securityVerify;
    }

    public String getSecurityVerifyPassword() {
        return securityVerifyPassword;
    }

    public void setSecurityVerifyPassword(String securityVerifyPassword) {
        this.securityVerifyPassword = securityVerifyPassword;
    }

    public int getAppStyle() {
        return appStyle;
    }

    public void setAppStyle(int appStyle) {
        this.appStyle = appStyle;
    }

    public String getTuyaUid() {
        return tuyaUid;
    }

    public void setTuyaUid(String tuyaUid) {
        this.tuyaUid = tuyaUid;
    }

    public String getTuyaPassword() {
        return tuyaPassword;
    }

    public void setTuyaPassword(String tuyaPassword) {
        this.tuyaPassword = tuyaPassword;
    }

    public String getTuyaCode() {
        return tuyaCode;
    }

    public void setTuyaCode(String tuyaCode) {
        this.tuyaCode = tuyaCode;
    }

    public long getCurrentHome() {
        return currentHome;
    }

    public void setCurrentHome(long currentHome) {
        this.currentHome = currentHome;
    }

    public String getTuyaMail() {
        return tuyaMail;
    }

    public void setTuyaMail(String tuyaMail) {
        this.tuyaMail = tuyaMail;
    }

    public String getTuyaIconUrl() {
        return tuyaIconUrl;
    }

    public void setTuyaIconUrl(String tuyaIconUrl) {
        this.tuyaIconUrl = tuyaIconUrl;
    }
}
