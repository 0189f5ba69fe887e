// Plain stand-in for the Tuya Home SDK: told when a cloud call finds no logged-in user.
package com.tuya.smart.sdk.api;

import android.content.Context;

public interface INeedLoginListener {
    void onNeedLogin(Context context);
}
