/*
 * Single entry point for Tuya account actions: SDK start-up, email login, logout, avatar upload
 * and nickname access. init must run first, because it initialises the SDK with the application.
 * It also registers a listener that sends the user to the login screen whenever the SDK reports
 * that a login is needed. logout clears the cached home list in DataManager before asking the SDK
 * to log out, so the cache is empty even if that request fails.
 */
package com.drasalin.elock.main.net.tuya;

import android.app.Application;
import android.content.Context;

import com.base.main.sys.Console;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.data.DataManager;
import com.tuya.smart.android.user.api.IBooleanCallback;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.api.IReNickNameCallback;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.INeedLoginListener;

import java.io.File;

public class BaseTuyaUserProxyFactory {
    private BaseTuyaUserProxyFactory() {
    }

    private static BaseTuyaUserProxyFactory mBaseTuyaUserProxyFactory = new BaseTuyaUserProxyFactory();

    public static BaseTuyaUserProxyFactory getInstance() {
        return mBaseTuyaUserProxyFactory;
    }

    public void init(Application app) {
        TuyaHomeSdk.init(app);
        TuyaHomeSdk.setOnNeedLoginListener(new INeedLoginListener() {
            @Override
            public void onNeedLogin(Context context) {
                MyActivityManager.goLogin();
            }
        });
    }

    public boolean isLogin() {
        return TuyaHomeSdk.getUserInstance().isLogin();
    }

    public void login(String country, String account, String password, final ILoginCallback callback) {
        Console.log("Login",country + "|" + account);
        // The country argument is passed as the SDK's country code, together with the email
        // account.
        TuyaHomeSdk.getUserInstance().loginWithEmail(country, account, password, callback);
    }

    public void logout() {
        DataManager.setHomeList(null);
        TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
            @Override
            public void onSuccess() {
                Console.log("T", "LOGOUT!");
            }

            @Override
            public void onError(String code, String error) {

            }
        });
    }

    public void uploadIcon(File file, IBooleanCallback callback) {
        TuyaHomeSdk.getUserInstance().uploadUserAvatar(file, callback);
    }

    public String getNickname() {
        return TuyaHomeSdk.getUserInstance().getUser().getNickName();
    }
    public void setNickname(String name, IReNickNameCallback callback){
        // Delegates to the SDK's reRickName method as named.
        TuyaHomeSdk.getUserInstance().reRickName(name, callback);
    }

    public String getIconUrl() {
        return "";
    }
}
