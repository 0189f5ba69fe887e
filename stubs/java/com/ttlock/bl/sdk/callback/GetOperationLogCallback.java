// Plain stand-in for the TTLock SDK: answer carrying the lock's operation log (JSON text).
package com.ttlock.bl.sdk.callback;

import com.ttlock.bl.sdk.entity.LockError;

public interface GetOperationLogCallback {
    void onGetLogSuccess(String log);
    void onFail(LockError error);
}
