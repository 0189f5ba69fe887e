// Plain stand-in for the TTLock SDK: answer of a lock initialisation (lock data, the lock's feature value).
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface InitLockCallback {
    void onInitLockSuccess(String lockData, int specialValue);
    void onFail(LockError error);
}
