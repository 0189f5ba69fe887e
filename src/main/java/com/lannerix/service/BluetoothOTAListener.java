package com.lannerix.service;

/**
 * Callbacks are invoked on the GATT, sender or timer threads, not on the UI thread.
 */
public interface BluetoothOTAListener extends BluetoothLibListener {

    /**
     * 绑定时返回版本号
     * @param appVersion 蓝牙app版本
     * @param bootVersion 蓝牙boot版本
     */
    void queryVersion(String appVersion, String bootVersion);

    /**
     * 显示更新进度
     * @param process 进度数字
     */
    void progress(short process);

    /**
     * 更新结束
     */
    void otaFinish();

    /**
     * 更新页面数据
     */
    void displayStats(int time, int overTime, long currentOffset, int transferSpeed);
}
