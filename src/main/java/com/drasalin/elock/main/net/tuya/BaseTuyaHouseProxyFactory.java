/*
 * Holds one shared instance that reads and changes homes, rooms and device lists through the Tuya
 * SDK. The getters read the SDK's local data instance. The create, edit and delete methods send
 * requests and report through the caller's callback. updateHomeList and updateHome call the
 * callback's onStart before querying. They rely on IGetHomeList and IGetHome to store results in
 * DataManager. newUserAutoCreateHome chains a home-list refresh with adding rooms, and signals
 * completion exactly once on each path it takes.
 */
package com.drasalin.elock.main.net.tuya;

import com.base.main.sys.Console;
import com.drasalin.elock.main.data.DataManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.bean.RoomBean;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.home.sdk.callback.ITuyaRoomResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BaseTuyaHouseProxyFactory {
    /**
     * Built eagerly when the class loads. The private constructor keeps this the only instance.
     */
    private static BaseTuyaHouseProxyFactory mBaseTuyaHouseProxyFactory = new BaseTuyaHouseProxyFactory();

    public static BaseTuyaHouseProxyFactory getInstance() {
        return mBaseTuyaHouseProxyFactory;
    }

    private BaseTuyaHouseProxyFactory() {

    }

    public void updateHomeList(IGetHomeList callback) {
        // onStart runs synchronously on the calling thread, before the request is sent.
        callback.onStart();
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(callback);
    }

    public void updateHome(long mHomeId, IGetHome callback) {
        callback.onStart();
        TuyaHomeSdk.newHomeInstance(mHomeId).getHomeDetail(callback);
    }

    public HomeBean getHome(long homeId) {
        return TuyaHomeSdk.getDataInstance().getHomeBean(homeId);
    }

    public List<RoomBean> getRoomList(HomeBean mCurrentHome) {
        // A null home yields an empty list instead of a lookup.
        if (mCurrentHome != null) {
            return TuyaHomeSdk.getDataInstance().getHomeRoomList(mCurrentHome.getHomeId());
        } else {
            return new ArrayList<>();
        }
    }

    public RoomBean getRoom(Long roomId) {
        // Any exception from the lookup, including a failed unboxing of a null roomId, is turned
        // into a null result.
        try {
            return TuyaHomeSdk.getDataInstance().getRoomBean(roomId);
        } catch (Exception e) {
            return null;
        }
    }

    public RoomBean getRoom(DeviceBean device) {
        return TuyaHomeSdk.getDataInstance().getDeviceRoomBean(device.getDevId());
    }

    /**
     * The home must be non-null, unlike in getRoomList.
     */
    public List<DeviceBean> getDeviceList(HomeBean mCurrentHome) {
        return TuyaHomeSdk.getDataInstance().getHomeDeviceList(mCurrentHome.getHomeId());
    }

    public List<DeviceBean> getDeviceList(RoomBean mCurrentRoom) {
        return TuyaHomeSdk.getDataInstance().getRoomDeviceList(mCurrentRoom.getRoomId());
    }

    public static DeviceBean getDevice(String deviceId) {
        return TuyaHomeSdk.getDataInstance().getDeviceBean(deviceId);
    }

    public List<DeviceBean> getMyReceivedDevice(HomeBean mCurrentHome) {
        return mCurrentHome.getSharedDeviceList();
    }

    public void createHome(String name, double latitude, double longitude, String geoName, List<String> rooms, ITuyaHomeResultCallback callback) {
        TuyaHomeSdk.getHomeManagerInstance().createHome(name, latitude, longitude, geoName, rooms, callback);
    }

    public void deleteHome(long homeId, IResultCallback callback) {
        TuyaHomeSdk.newHomeInstance(homeId).dismissHome(callback);
    }

    public void createRoom(long homeId, String name, ITuyaRoomResultCallback callback) {
        TuyaHomeSdk.newHomeInstance(homeId).addRoom(name, callback);
    }

    public void deleteRoom(long homeId, long roomId, IResultCallback callback) {
        TuyaHomeSdk.newHomeInstance(homeId).removeRoom(roomId, callback);
    }

    public void editRoom(long roomId, String name, IResultCallback callback) {
        TuyaHomeSdk.newRoomInstance(roomId).updateRoom(name, callback);
    }

    public void editHome(long homeId, String name, double latitude, double longitude, String address, IResultCallback callback) {
        TuyaHomeSdk.newHomeInstance(homeId).updateHome(name, latitude, longitude, address, callback);
    }

    /**
     * Rooms are added only if the refresh succeeds, DataManager then holds at most one home, and
     * the current home is named "My home". Every other path calls onFinish at once. Duplicate
     * names collapse in the set, so { "A", "B", "A" } makes two addRoom calls. onFinish fires when
     * both have answered, whether they succeed or fail. An empty rooms array starts no requests,
     * so in that case onFinish is not called.
     */
    public void newUserAutoCreateHome(String[] rooms, INewUserCreateHomeRoom callback) {
        updateHomeList(new IGetHomeList() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(boolean isSuccess, String errorCode, String errorMsg) {
                if (isSuccess && DataManager.getHomeList().size() <= 1) {
                    HomeBean homeBean = DataManager.getCurrentHome();
                    if(homeBean != null && homeBean.getName().equals("My home")) {
                        Set<String> roomSet = new HashSet<String>();
                        roomSet.addAll(Arrays.asList(rooms));
                        Iterator i = roomSet.iterator();
                        Console.log("roomsSize",roomSet.size() + "");
                        while (i.hasNext()) {
                            String room = (String) i.next();
                            Console.log("rooms:", room);
                            TuyaHomeSdk.newHomeInstance(homeBean.getHomeId())
                                    .addRoom(room, new ITuyaRoomResultCallback() {
                                @Override
                                public void onSuccess(RoomBean bean) {
                                    // Each reply removes its own name, so the last reply to arrive
                                    // empties the set and triggers the single onFinish.
                                    roomSet.remove(room);
                                    if (roomSet.isEmpty()) {
                                        callback.onFinish();
                                    }
                                }
                                @Override
                                public void onError(String code, String msg) {
                                    Console.log("Error", code + "|" + msg);
                                    roomSet.remove(room);
                                    if (roomSet.isEmpty()) {
                                        callback.onFinish();
                                    }
                                }
                            });
                        }
                    } else {
                        callback.onFinish();
                    }
                }else{
                    callback.onFinish();
                }
            }
        });
    }
}
