/*
 * Broadcast action names prefixed with the app's package, so a package p gives actions such as
 * p_UPDATE_HOME.
 */
package com.drasalin.elock.receiver;

import com.base.main.sys.BaseApplication;

/**
 * @ClassName:BroadcastAction
 * @ClassPath:com.drasalin.elock.receiver
 */
public class BroadcastAction {
    /**
     * Read while the class loads, so BaseApplication.applicationContext must be set before any of
     * these constants is first touched, or class loading fails.
     */
    public static final String PACKAGE_NAME = BaseApplication.applicationContext.getPackageName();
    /**
     * 更新首页
     */
    public static final String UPDATE_HOME = PACKAGE_NAME + "_UPDATE_HOME";

    /**
     * 更新首页ListAdapter
     */
    public static final String UPDATE_HOME_LIST_ADAPTER = PACKAGE_NAME + "_UPDATE_HOME_LIST_ADAPTER";

    /**
     * 设备信息更新
     */
    public static final String DEVICE_INFO_UPDATE = PACKAGE_NAME + "_DEVICE_INFO_UPDATE";
}
