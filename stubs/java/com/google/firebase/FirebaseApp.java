// Plain stand-in for Firebase: the default app, holding the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FirebaseApp initializeApp(Context context) {
        // Reads no options; Firebase returns null when the app's resources have none.
        if (instance == null) instance = new FirebaseApp(context);
        return instance;
    }

    /** Throws IllegalStateException before initializeApp. */
    public static FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
