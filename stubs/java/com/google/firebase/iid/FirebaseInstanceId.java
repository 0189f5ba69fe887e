// Plain stand-in for Firebase: the install's push token, a random id made once per install and kept in the app's preferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_iid", 0);
    }

    /**
     * Never null here, unlike Firebase, which can give null until a token is ready.
     */
    public synchronized String getToken() {
        String token = prefs().getString("token", null);
        if (token == null) prefs().edit().putString("token", token = UUID.randomUUID().toString()).commit();
        return token;
    }

    /** Drops the token; the next getToken makes a new one. */
    public synchronized void deleteInstanceId() throws java.io.IOException {
        prefs().edit().remove("token").commit();
    }
}
