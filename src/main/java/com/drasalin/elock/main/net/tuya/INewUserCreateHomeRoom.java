/*
 * Completion signal for newUserAutoCreateHome, fired once its rooms are created or skipped.
 */
package com.drasalin.elock.main.net.tuya;

public interface INewUserCreateHomeRoom {
    abstract void onFinish();
}
