package com.drasalin.elock.activity.main.next.device.doorLock;

import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Saves the GB state for the given action when the SDK call succeeds, then closes the loading
 * dialog. On error, only the loading dialog is closed.
 */
class UpdateGbStateCallback implements IResultCallback {
    final BT_Activity_Device_MoreSettings activity;
    final int action;

    UpdateGbStateCallback(BT_Activity_Device_MoreSettings activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onSuccess() {
        activity.updateGbState(action);
        activity.getLoading().dismiss();
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        activity.getLoading().dismiss();
    }
}
