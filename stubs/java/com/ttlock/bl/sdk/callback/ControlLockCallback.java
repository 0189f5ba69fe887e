// Plain stand-in for the TTLock SDK: answer of an unlock/lock command.
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface ControlLockCallback {
    void onControlLockSuccess(int lockAction, int electricQuantity, int uniqueId);
    void onFail(LockError error);
}
