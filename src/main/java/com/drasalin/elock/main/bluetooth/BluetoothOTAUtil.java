/*
 * Wraps one shared firmware-update Bluetooth service in a lazily created singleton and forwards
 * scan, connect, update and version calls to it, logging some of them. The first getInstance call
 * creates both the wrapper and the service from the application context. Because the constructor
 * is private, any instance came from getInstance, so the static service is always set when the
 * other methods run. Scanning goes through checkPermissionsAndOpen, so start scans only once
 * location permission is held and Bluetooth is on. Callers then connect with a listener, start the
 * update with a file and can poll its state.
 */
package com.drasalin.elock.main.bluetooth;

import android.app.Activity;
import android.os.Handler;

import com.base.main.sys.BaseApplication;
import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.lannerix.service.BluetoothOTA;
import com.lannerix.service.BluetoothOTAListener;

import java.io.File;

public class BluetoothOTAUtil extends Handler {
    private final String TAG = BluetoothOTAUtil.class.getName();
    /**
     * Request codes for the permission and enable-Bluetooth requests, so an activity's result
     * callbacks can tell which request returned.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 9999;
    public static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 9998;
    private static BluetoothOTA mBluetoothService;//bt工具类
    private static BluetoothOTAUtil mBluetoothUtil = null;

    private BluetoothOTAUtil() {

    }

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so the first call
     * must run on a thread that has one, normally the main thread.
     */
    public static BluetoothOTAUtil getInstance() {
        if (mBluetoothUtil == null) {
            mBluetoothUtil = new BluetoothOTAUtil();
            mBluetoothService = BluetoothOTA.getInstance(BaseApplication.applicationContext);
        }
        return mBluetoothUtil;
    }
    /**
     * Returns true only when both checks pass. Without location permission it returns false at
     * once. With permission but Bluetooth off, it asks to turn Bluetooth on and still returns
     * false, so the caller must try again after that request's result arrives.
     */
    public boolean checkPermissionsAndOpen(Activity activity) {
        boolean hasLocation = AndroidUtil.checkLocation(activity, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
        if (!hasLocation) {
            return false;
        }
        boolean btOpen = mBluetoothService.isBluetoothOpen();
        if (!btOpen) {
            mBluetoothService.openBluetooth(activity, MY_PERMISSIONS_REQUEST_BLUETOOTH);
            return false;
        }
        return true;
    }

    /**
     * 开始扫描蓝牙
     */
    public boolean start(Activity activity, BluetoothOTAListener listener) {
        if (checkPermissionsAndOpen(activity)) {
            Console.log(TAG, "开始扫描");
            mBluetoothService.startLeScan(listener);
            return true;
        }
        return false;
    }

    public BluetoothOTA getBluetoothService() {
        return mBluetoothService;
    }

    public void cleanScanCache() {
        mBluetoothService.cleanScanCache();
    }

    public boolean isConnect(){
        return mBluetoothService.isConnect();
    }
    /**
     * 连接到设备
     *
     * @param macAddress 设备mac
     */
    public void connect(String macAddress, BluetoothOTAListener listener) {
        Console.log(TAG, "请求连接到设备:" + macAddress);
        // Registers the listener before connecting so that callbacks from this connection reach
        // it.
        mBluetoothService.setBtListener(listener);
        mBluetoothService.connect(macAddress);
    }

    /**
     * 停止搜索设备
     */
    public void stopScan() {
        Console.log(TAG, "请求停止扫描蓝牙");
        mBluetoothService.stopLeScan();
    }

    /**
     * 停止扫描同时断开当前连接
     */
    public void stopScanAndDisconnect() {
        Console.log(TAG, "请求停止蓝牙连接&扫描");
        mBluetoothService.stopScanAndDisconnect();
    }

    /**
     * 开启下载
     * @param file 文件
     */
    public void startProgram(File file){
        Console.log(TAG,"开始下载bin");
        mBluetoothService.startOTA(file);
    }

    /**
     * 判断当前是否在下载
     */
    public boolean isProgramming(){
        return mBluetoothService.isProgramming();
    }
    /**
     * 查询固件版本
     */
    public boolean queryVersion(){
        return mBluetoothService.queryVersion();
    }
    public boolean isDown(){
        return mBluetoothService.isDown();
    }
    public String getFileVersion(File file){
        return mBluetoothService.getFileVersion(file);
    }
}
