package com.lannerix.service;

/**
 * Scan and connection callbacks shared by BluetoothResponsesListener and BluetoothOTAListener.
 */
public interface BluetoothLibListener {

    /**
     * 扫描到设备,每次扫描每个地址只报一次
     */
    void leScanListener(String address, String name);

    /**
     * 连接成功(通知已打开)
     */
    void connectListener(String address, String name);

    /**
     * 连接后断开
     */
    void disconnectListener(String address, String name);

    /**
     * 设备消失(连接超时, status 8)
     */
    void deviceClose(String address, String name);

    /**
     * 连接失败, code 0 或 -11(重试次数或时间用完)
     */
    void connectFailListener(int code, String address);

    /**
     * 解析应答出错
     */
    void onUnknownError();
}
