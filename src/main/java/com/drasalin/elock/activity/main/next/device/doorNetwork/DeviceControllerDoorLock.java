/*
 * Turns door-lock commands into Tuya data point publishes on a network box. Each method puts the
 * lock's "eq_id" in front of a command string built by BluetoothUtil, logs the result, and
 * publishes it through the inherited mDevice under a fixed data point id per command. The outcome
 * arrives on the callback the caller passes in.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import com.base.main.sys.Console;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.net.tuya.BaseTuyaDeviceProxyFactory;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.Map;

public class DeviceControllerDoorLock extends BaseTuyaDeviceProxyFactory
{
    BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    public DeviceControllerDoorLock(DeviceBean deviceBean)
    {
        super(deviceBean);
    }

    /**
     * Returns the command unchanged; every BluetoothUtil command passes through here before it is
     * sent.
     */
    String pack(String msg)
    {
        return msg;
    }

    public void openDoor(Map<String, Object> eq, IResultCallback resultCallback)
    {
        // Example: eq_id "L1" and a command "ABC" give the payload {"101":"L1ABC"}. The value is
        // placed between quotes without escaping, so it must hold no quote or backslash to stay
        // valid JSON.
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.openDoor1(eq));
        Console.log("SEND", password);
        mDevice.publishDps("{\"101\":\"" + password + "\"}", resultCallback);
    }

    public void closeDoor(Map<String, Object> eq, IResultCallback resultCallback)
    {
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.closeDoor1(eq));
        Console.log("SEND", password);
        mDevice.publishDps("{\"102\":\"" + password + "\"}", resultCallback);
    }

    public void setTime(Map<String, Object> eq, IResultCallback resultCallback)
    {
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.setTime1(eq));
        Console.log("SEND", password);
        mDevice.publishDps("{\"103\":\"" + password + "\"}", resultCallback);
    }

    public void queryLockDetails(Map<String, Object> eq, IResultCallback resultCallback)
    {
        // The query, finger and card commands are built from the lock's "eq_c_id" instead of the
        // whole map, so that key must be present.
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.queryLockDetails1(eq.get("eq_c_id").toString()));
        Console.log("SEND", password);
        mDevice.publishDps("{\"105\":\"" + password + "\"}", resultCallback);
    }

    public void deleteFinger(Map<String, Object> eq, int fingerNo, IResultCallback resultCallback)
    {
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.deleteFinger1(eq.get("eq_c_id").toString(), fingerNo));
        Console.log("SEND", password);
        mDevice.publishDps("{\"110\":\"" + password + "\"}", resultCallback);
    }

    public void deleteCard(Map<String, Object> eq, String cardNo, IResultCallback resultCallback)
    {
        String password = eq.get("eq_id").toString() + pack(mBluetoothUtil.deleteCard1(eq.get("eq_c_id").toString(), cardNo));
        Console.log("SEND", password);
        mDevice.publishDps("{\"111\":\"" + password + "\"}", resultCallback);
    }

    public void deleteDynPassword(Map<String, Object> eq, long password, IResultCallback resultCallback)
    {
        String password1 = eq.get("eq_id").toString() + pack(mBluetoothUtil.deletePassword1(eq, password));
        Console.log("SEND", password1);
        mDevice.publishDps("{\"112\":\"" + password1 + "\"}", resultCallback);
    }

    /**
     * The signal query sends only the lock id, with no BluetoothUtil command after it.
     */
    public void queryLockBLESignalStrength(Map<String, Object> eq, IResultCallback resultCallback)
    {
        String eq_id = eq.get("eq_id").toString();
        Console.log("SEND", eq_id);
        mDevice.publishDps("{\"113\":\"" + eq_id + "\"}", resultCallback);
    }
}
