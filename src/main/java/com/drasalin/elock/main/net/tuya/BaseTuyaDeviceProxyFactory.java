/*
 * Wraps one Tuya device: it holds the SDK device handle together with the last-known DeviceBean.
 * Rename, removal, sharing, room membership, timers, listeners and the Wi-Fi signal all go through
 * that handle or through the bean's device id. Static helpers build parameter maps for cloud API
 * calls that return data-point history, key-value storage writes and statistics for any device id.
 * onDeviceUpdate replaces the cached bean from DataManager, and every later call reads the id from
 * that replacement. setDeviceListener and onDestroy register and unregister the device listener as
 * a pair.
 */
package com.drasalin.elock.main.net.tuya;

import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.util.CommonUtils;
import com.drasalin.elock.main.data.DataManager;
import com.tuya.smart.android.device.api.IGetDataPointStatCallback;
import com.tuya.smart.android.device.enums.DataPointTypeEnum;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IGetAllTimerWithDevIdCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.IResultStatusCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.WifiSignalListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.ShareIdBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTuyaDeviceProxyFactory {
    /**
     * Created from the bean's id in the constructor. It stays null when the constructor receives
     * null.
     */
    protected ITuyaDevice mDevice;
    /**
     * Page length for history queries, also used to compute the offset.
     */
    private static final int PAGE_SIZE = 40;
    /**
     * Eight days in milliseconds (8 × 24 × 60 × 60 × 1000 = 691,200,000). Every history query
     * looks back this far from its end time.
     */
    private static final long START_TIME = 1000L*60*60*24*8;

    IDevListener mIDevListener;

    protected DeviceBean mDeviceBean;

    /**
     * A null device leaves both fields null, so any instance method called afterwards throws
     * NullPointerException.
     */
    public BaseTuyaDeviceProxyFactory(DeviceBean device) {
        if (device != null) {
            mDevice = TuyaHomeSdk.newDeviceInstance(device.getDevId());
            mDeviceBean = device;
            Console.log("DEVICE",CommonUtils.beanToJson(device));
            Console.log("DEVICE:getDevId",mDeviceBean.getDevId());
            Console.log("DEVICE:getUuid",mDeviceBean.getUuid());
            Console.log("DEVICE:getProductId",mDeviceBean.getProductId());
        }
    }

    public boolean isOnline() {
        return mDeviceBean.getIsOnline();
    }

    public void editDeviceName(String name, IResultCallback callback) {
        mDevice.renameDevice(name, callback);
    }

    public void deleteDevice(IResultCallback callback) {
        mDevice.removeDevice(callback);
    }

    /**
     * Removes a share this account received for the device, rather than calling removeDevice on
     * the handle.
     */
    public void deleteDevice2(IResultCallback callback) {
        TuyaHomeSdk.getDeviceShareInstance().removeReceivedDevShare(mDeviceBean.getDevId(),callback);
    }

    /**
     * Shares only this one device, by id, with the given account under the given home.
     */
    public void shareDevice(long homeId, String account, String countryCode, ITuyaResultCallback callback) {
        ShareIdBean bean;
        bean = new ShareIdBean();
        List<String> devIds = new ArrayList<>();
        devIds.add(mDeviceBean.getDevId());
        bean.setDevIds(devIds);
        TuyaHomeSdk.getDeviceShareInstance().addShareWithHomeId(homeId, account, countryCode, devIds, callback);
    }

    public void getShareUserList(ITuyaResultCallback callback){
        TuyaHomeSdk.getDeviceShareInstance().queryDevShareUserList(mDeviceBean.getDevId(),callback);
    }

    public void removeShareUser(long userId, IResultCallback callback){
        TuyaHomeSdk.getDeviceShareInstance().disableDevShare(mDeviceBean.getDevId(),userId,callback);
    }

    /**
     * A null roomId means "take the device out of its current room", which is looked up through
     * BaseTuyaHouseProxyFactory. A non-null roomId adds the device to that room instead. If no
     * room is found, last_room_id keeps its initial 0, and the removal is sent for room 0.
     */
    public void bindRoom(Long roomId, IResultCallback callback) {
        if (roomId == null) {
            RoomBean room = BaseTuyaHouseProxyFactory.getInstance().getRoom(mDeviceBean);
            Long last_room_id = 0L;
            if (room != null) {
                last_room_id = room.getRoomId();
            }
            if (last_room_id != null) {
                TuyaHomeSdk.newRoomInstance(last_room_id).removeDevice(mDeviceBean.getDevId(), callback);
            }
        } else {
            TuyaHomeSdk.newRoomInstance(roomId).addDevice(mDeviceBean.getDevId(), callback);
        }
    }

    /**
     * Page numbers start at 0. For page 2, offset is 80 and limit is 40. The window runs from
     * startTime minus eight days up to startTime, newest entries first.
     */
    public static void getDPHistory(String devId,String dpId,int page,long startTime,ITuyaDataCallback callback){
        Map<String, Object> map = new HashMap<>();
        map.put("devId", devId);
        map.put("dpIds", dpId);
        map.put("offset", PAGE_SIZE * page);
        map.put("limit", PAGE_SIZE);
        map.put("startTime", startTime-START_TIME);
        map.put("endTime", startTime);
        map.put("sortType", "DESC");
        map.put("dpId", dpId);
        Console.log("dpHistory", CommonUtils.beanToJson(map));
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.smart.operate.all.log", "1.0",map, JSONObject.class,callback);
      }
    /**
     * Same query as getDPHistory, but fixed to one record ending now. The callback therefore
     * receives at most the newest entry from the last eight days.
     */
    public static void updateDPLastUpdateTime(String devId,String dpId,ITuyaDataCallback callback){
        long nowTime = System.currentTimeMillis();
        Map<String, Object> map = new HashMap<>();
        map.put("devId", devId);
        map.put("dpIds", dpId);
        map.put("offset", 0);
        map.put("limit", 1);
        map.put("startTime", nowTime-START_TIME);
        map.put("endTime", nowTime);
        map.put("sortType", "DESC");
        map.put("dpId", dpId);
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.smart.operate.all.log", "1.0",map, JSONObject.class,callback);
    }

    public static void getDPHistory2(String devId,String dpId,IGetDataPointStatCallback callback){
        // Requests day-granularity statistics, using the fixed long value and the count of 50
        // exactly as passed.
        TuyaHomeSdk.newDeviceInstance(devId).getDataPointStat(DataPointTypeEnum.DAY,1561974610000L,50,dpId,callback);
    }

    /**
     * Mutates the caller's map by adding accessType=1 before it is logged and sent.
     */
    public static void keyValue(Map map,ITuyaDataCallback callback) {
        map.put("accessType",1);
        Console.log("keyValue",CommonUtils.beanToJson(map));
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.kv.storage.put", "1.0", map, JSONObject.class, callback);
    }


    /**
     * The listener stays registered until onDestroy, which must be called to release it.
     */
    public void setDeviceListener(IDevListener iDevListener) {
        mIDevListener = iDevListener;
        mDevice.registerDevListener(iDevListener);
    }

    public void onDestroy() {
        mDevice.unRegisterDevListener();
    }

    /**
     * Refreshes the cached bean from DataManager by its current id, and returns it. When the
     * cached bean is already null, it stays null.
     */
    public DeviceBean onDeviceUpdate() {
        if (mDeviceBean != null) {
            mDeviceBean = DataManager.getTuyaDevice(mDeviceBean.getDevId());
        }
        return mDeviceBean;
    }

    public String getDeviceTimezone() {
        return mDeviceBean.getTimezoneId();
    }

    public void setTiming(String loop, String time, Map<String,Object> dps, String devId, IResultStatusCallback callback) {
        // The task is keyed by this device's id. The extra devId parameter is passed to the SDK
        // separately.
        TuyaHomeSdk.getTimerManagerInstance().addTimerWithTask(loop,mDeviceBean.getDevId(),time,dps,devId,callback);
    }

    public void getGetTiming( IGetAllTimerWithDevIdCallback callback){
        TuyaHomeSdk.getTimerManagerInstance().getAllTimerWithDeviceId(mDeviceBean.getDevId(),callback);
    }

    public void deleteTiming( String timerId,String tuyaDevId, IResultStatusCallback callback){
        TuyaHomeSdk.getTimerManagerInstance().removeTimerWithTask(timerId,mDeviceBean.getDevId(),tuyaDevId,callback);
    }

    public void updateTiming( String cron, String loops, boolean isAppPush, IResultStatusCallback callback){
        TuyaHomeSdk.getTimerManagerInstance().updateTimerStatusWithTask(cron,mDeviceBean.getDevId(),loops,isAppPush,callback);
    }

    public void getWifiSignal(WifiSignalListener callback){
        mDevice.requestWifiSignal(callback);
    }
}
