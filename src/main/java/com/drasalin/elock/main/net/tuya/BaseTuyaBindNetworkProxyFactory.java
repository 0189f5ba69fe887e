/*
 * Pairs a device with a home's Wi-Fi network through the Tuya SDK, and asks the cloud whether a
 * pairing token has produced devices. Each pairing method first requests an activator token for
 * the home. On success it builds an activator around that token, the SSID and the password, and
 * hands the activator to the caller's onStart. Activator events are forwarded to one of two caller
 * interfaces, depending on whether plain EZ pairing or camera QR-code pairing is used. A token
 * failure and a pairing failure both arrive through the same onFailure.
 */
package com.drasalin.elock.main.net.tuya;

import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.home.sdk.builder.TuyaCameraActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import com.tuya.smart.sdk.api.ITuyaCameraDevActivator;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.api.ITuyaSmartCameraActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

import java.util.HashMap;
import java.util.Map;

public class BaseTuyaBindNetworkProxyFactory {

    /**
     * Timeout passed to both activator builders. Its unit is whatever the SDK's setTimeOut
     * expects.
     */
    public static final int BIND_TIME = 100;

    /**
     * Receives EZ-mode pairing events. onStart delivers the built activator, and the remaining
     * methods relay the activator listener one to one.
     */
    public interface IBindNetwork {
        abstract void onStart(ITuyaActivator mActivator);

        abstract void onStep(String step, Object data);

        abstract void onFailure(String code, String error);

        abstract void onSuccess(DeviceBean bean);
    }

    /**
     * Receives camera pairing events. onQrcode delivers the string the SDK reports for the QR code
     * the camera must scan.
     */
    public interface IBindNetwork2 {
        abstract void onStart(ITuyaCameraDevActivator mITuyaCameraDevActivator);

        abstract void onQrcode(String qrcodeUrl);

        abstract void onFailure(String code, String error);

        abstract void onSuccess(DeviceBean bean);
    }

    /**
     * mCurrentHome must be non-null, because its home id is read before any request is made.
     * Nothing here starts the activator. It is only built and passed to onStart, so from then on
     * the caller holds it.
     */
    public static void bindNetwork(HomeBean mCurrentHome, final String ssid, final String password, final IBindNetwork callback) {
        TuyaHomeSdk
                .getActivatorInstance()
                .getActivatorToken(mCurrentHome.getHomeId(),
                        new ITuyaActivatorGetToken() {
                            @Override
                            public void onSuccess(String token) {
                                // TY_EZ mode, the token and the timeout are fixed at build time.
                                // Pairing with different credentials needs a new call.
                                ITuyaActivator mITuyaActivator = TuyaHomeSdk.getActivatorInstance()
                                        .newMultiActivator(
                                                new ActivatorBuilder()
                                                        .setContext(MyBaseApplication.getInstance())
                                                        .setSsid(ssid)
                                                        .setPassword(password)
                                                        .setActivatorModel(ActivatorModelEnum.TY_EZ)
                                                        .setTimeOut(BIND_TIME)
                                                        .setToken(token)
                                                        .setListener(new ITuyaSmartActivatorListener() {
                                                            @Override
                                                            public void onError(String errorCode, String errorMsg) {
                                                                callback.onFailure(errorCode, errorMsg);
                                                            }

                                                            @Override
                                                            public void onActiveSuccess(DeviceBean devResp) {
                                                                callback.onSuccess(devResp);
                                                            }

                                                            @Override
                                                            public void onStep(String step, Object data) {
                                                                callback.onStep(step, data);
                                                            }
                                                        }));
                                // Runs only when the token request succeeds, after the listener is
                                // attached.
                                callback.onStart(mITuyaActivator);
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMsg) {
                                // Token errors reuse the pairing failure path, so callers can tell
                                // them apart only by the code and message.
                                callback.onFailure(errorCode, errorMsg);
                            }
                        });
    }

    /**
     * Follows the same token-then-build sequence as bindNetwork, but creates a camera activator
     * that reports a QR code instead of steps.
     */
    public static void bindNetworkByQrcode(HomeBean mCurrentHome, final String ssid, final String password, final IBindNetwork2 callback) {
        TuyaHomeSdk
                .getActivatorInstance()
                .getActivatorToken(mCurrentHome.getHomeId(),
                        new ITuyaActivatorGetToken() {
                            @Override
                            public void onSuccess(String token) {
                                ITuyaCameraDevActivator camera = TuyaHomeSdk.getActivatorInstance()
                                        .newCameraDevActivator(
                                                new TuyaCameraActivatorBuilder()
                                                        .setContext(MyBaseApplication.getInstance())
                                                        .setSsid(ssid)
                                                        .setPassword(password)
                                                        .setTimeOut(BIND_TIME)
                                                        .setToken(token)
                                                        .setListener(new ITuyaSmartCameraActivatorListener() {
                                                            @Override
                                                            public void onQRCodeSuccess(String s) {
                                                                callback.onQrcode(s);
                                                            }

                                                            @Override
                                                            public void onError(String errorCode, String errorMsg) {
                                                                callback.onFailure(errorCode, errorMsg);
                                                            }

                                                            @Override
                                                            public void onActiveSuccess(DeviceBean devResp) {
                                                                callback.onSuccess(devResp);
                                                            }
                                                        }));
                                // Same contract as the EZ path: the caller receives the camera
                                // activator and is responsible for it.
                                callback.onStart(camera);
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMsg) {
                                callback.onFailure(errorCode, errorMsg);
                            }
                        });
    }




    /**
     * The token must be at least 10 characters long. substring(2,10) keeps indices 2 through 9, so
     * "AB12345678XYZ" becomes "12345678". A shorter token throws StringIndexOutOfBoundsException,
     * and a null one throws NullPointerException. The reply is parsed as a fastjson JSONObject and
     * passed to the callback.
     */
    public static void queryBindState(String token, ITuyaDataCallback callback)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token.substring(2,10));
        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.device.list.token", "1.0", map, JSONObject.class, callback );
    }
}
