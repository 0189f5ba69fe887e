package com.drasalin.elock.main.net;

import com.drasalin.elock.main.data.DataManager;

/**
 * Values every request carries: the server address (null = ServiceBase's own) and the app key,
 * plus the id and token of the logged-in user, read live from DataManager.
 */
public class SmartLockHttpBaseParam {
    private static final String APP_KEY = "btl-android";
    /**
     * Created when the class loads, so getInstance needs no locking and every caller shares one
     * host.
     */
    private static final SmartLockHttpBaseParam mInstance = new SmartLockHttpBaseParam();
    private String host;

    private SmartLockHttpBaseParam() {
    }

    public static SmartLockHttpBaseParam getInstance() {
        return mInstance;
    }

    public String getHost() {
        return host;
    }

    /**
     * @param host e.g. "http://127.0.0.1:8080/" (must end with "/")
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getUserId() {
        // Nothing is stored here, so a new login is picked up by the next request without
        // resetting this object.
        return DataManager.getUser().getAppId();
    }

    public String getToken() {
        return DataManager.getUser().getToken();
    }

    public String getAppKey() {
        return APP_KEY;
    }
}
