/*
 * Turns raw HTTP reply text into callbacks and typed results for the lock app. serviceResponse
 * parses the envelope through ResponseBean, then hands the envelope's data text to responseDecode
 * only when the reply reports success. responseDecode picks a parsing branch by the Action's
 * ordinal: some branches run AESCoder.Decrypt with the caller's key, some build value objects, and
 * others return JSON or text almost as received. The key-list branch also pushes its result into
 * DataManager before returning it.
 */
package com.drasalin.elock.main.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.safe.AESCoder;
import com.base.safe.Md5Coder;
import com.base.util.StringUtil;
import com.drasalin.elock.bean.UnlockRecord;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.bean.User;
import com.drasalin.elock.main.net.bean.EquipmentAdminVO;
import com.drasalin.elock.main.net.bean.EquipmentOTA;
import com.drasalin.elock.main.net.bean.EquipmentUserVO;
import com.drasalin.elock.main.net.bean.ShareEkeyVO;
import com.drasalin.elock.main.net.bean.UnlockRecordVO;
import com.drasalin.tt.activity.bean.TTDevice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调用服务返回信息处理
 */
public class ServiceResponse extends ServiceBase {

    /**
     * Sends each reply to exactly one of three listener callbacks: doNoneResponse when no text
     * arrived, doResponseSuccess with the decoded payload, or doResponseFalse with the server
     * message. Parse or decrypt failures are thrown to the caller, so no callback runs for them.
     */
    public static void serviceResponse(HttpActionResponseListener httpActionResponseListener, Action action, String json, String key, int id) throws Exception {
        if (json == null) {
            httpActionResponseListener.doNoneResponse(id);
        } else {
            ResponseBean bean = new ResponseBean(json);
            // Logs the whole parsed envelope, data included, before any success check.
            Console.log("REP", JSONObject.toJSONString(bean));
            if (bean.getSuccess()) {
                // The id is passed back unchanged so the listener can match this reply to its
                // request.
                httpActionResponseListener.doResponseSuccess(id, responseDecode(action, bean.getData(), key));
            } else {
                httpActionResponseListener.doResponseFalse(id, bean.getMessage());
            }
        }
    }

    /**
     * Returns null both for absent data and for any ordinal without a case below, so callers
     * cannot tell those two apart.
     */
    static Object responseDecode(Action action, String json, String key) throws Exception {
        if (json == null) return null;
        // cases are Action ordinals
        switch (action.ordinal()) {
            case 0:
                // Login data is wrapped twice: the outer object's data field holds ciphertext, and
                // its decrypted text is a second JSON object carrying the account fields.
                JSONObject loginData = JSONObject.parseObject(json);
                String result = loginData.getString("data");
                result = AESCoder.Decrypt(result, key);
                JSONObject response = JSONObject.parseObject(result);
                Console.log("Login", "login response decoded");
                User user = new User();
                user.setToken(response.getString("token"));
                // The key really is spelled uerAppID here; changing it to match the setter name
                // would leave the app id null.
                user.setAppId(response.getString("uerAppID"));
                user.setTuyaCode(response.getString("tuyaCode"));
                user.setTuyaUid(response.getString("tuyaUid"));
                user.setTuyaPassword(response.getString("tuyaPassword"));
                user.setTuyaMail(response.getString("tuyaAccountKey"));
                // The icon URL is set only when the key is present, so the User keeps whatever its
                // own default is otherwise.
                if (response.containsKey("tuyaIconUrl"))
                    user.setTuyaIconUrl(response.getString("tuyaIconUrl"));
                return user;
            case 6:
            case 28:
            case 31:
                // These three actions return the decrypted text itself, with no JSON parsing.
                return AESCoder.Decrypt(json, key);
            case 10:
                JSONArray keyObj = JSONArray.parseArray(json);
                List<ShareEkeyVO> shareUsers = new ArrayList<>();
                for (int i = 0; i < keyObj.size(); i++) {
                    ShareEkeyVO shareUser = new ShareEkeyVO();
                    // Each element is read back as JSON text and parsed again, which turns it into
                    // a JSONObject whatever form fastjson stored it in.
                    JSONObject obj = JSONObject.parseObject(keyObj.getString(i));
                    shareUser.setType(obj.getInteger("type"));
                    shareUser.setEquipmentId(obj.getString("equipmentId"));
                    shareUser.setUserName(obj.getString("userName"));
                    shareUser.setUserEkeyId(obj.getInteger("userEkeyId"));
                    shareUser.setUseState(obj.getString("useState"));
                    shareUser.setShareable(obj.getInteger("isShareable"));
                    shareUser.setCopy(obj.getInteger("isCopy"));
                    // The server's startTime and endTime become the share's start and end day as
                    // longs; st1/et1 and st2/et2 fill two separate time windows.
                    shareUser.setStartDay(obj.getLong("startTime"));
                    shareUser.setEndDay(obj.getLong("endTime"));
                    shareUser.setStartTime1(obj.getString("st1"));
                    shareUser.setEndTime1(obj.getString("et1"));
                    shareUser.setStartTime2(obj.getString("st2"));
                    shareUser.setEndTime2(obj.getString("et2"));
                    shareUsers.add(shareUser);
                }
                return shareUsers;
            case 16:
                List<UnlockRecordVO> unlockRecordVOS = new ArrayList<>();
                JSONArray recordData = JSONArray.parseArray(json);
                for (int i = 0; i < recordData.size(); i++) {
                    UnlockRecordVO vo = new UnlockRecordVO();
                    JSONObject obj = JSONObject.parseObject(recordData.getString(i));
                    vo.setUnlockTime(obj.getLong("unlockTime"));
                    vo.setUser(obj.getString("userName"));
                    // The null checks skip records without coordinates, because new
                    // BigDecimal("null") would throw.
                    if (obj.get("lat") != null)
                        vo.setLat(new BigDecimal(obj.get("lat").toString()));
                    if (obj.get("lon") != null)
                        vo.setLon(new BigDecimal(obj.get("lon").toString()));
                    vo.setOperationType(obj.getInteger("operationType"));
                    vo.setState(obj.getInteger("state"));
                    vo.setType(obj.getInteger("type"));
                    unlockRecordVOS.add(vo);
                }
                return unlockRecordVOS;
            case 26:
            case 29:
                // Unlike case 10, this payload is ciphertext and must be decrypted before it can
                // be parsed as an array.
                String decoded = AESCoder.Decrypt(json, key);
                JSONArray list = JSONArray.parseArray(decoded);
                ArrayList<String> idList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    // getString turns every element into text, so numeric ids come back as strings
                    // such as "1024".
                    idList.add(list.getString(i));
                }
                return idList;
            case 14:
                // As with login, the outer data field holds ciphertext whose plain text is the
                // key-set object.
                String encryptedKeys = JSONObject.parseObject(json).getString("data");
                JSONObject keysObj = JSONObject.parseObject(AESCoder.Decrypt(encryptedKeys, key));
                Console.log("keysObj", "keys response decoded");
                Map<String, Object> data = new HashMap<String, Object>();
                List<EquipmentAdminVO> adminVos = new ArrayList<>();
                List<EquipmentUserVO> userVos = new ArrayList<>();
                List<TTDevice> ttDevices = new ArrayList<>();
                //管理员钥匙
                if (keysObj.containsKey("eKey")) {
                    JSONArray keyArray = keysObj.getJSONArray("eKey");
                    for (int i = 0; i < keyArray.size(); i++) {
                        EquipmentAdminVO equipmentAdminVO = new EquipmentAdminVO();
                        JSONObject obj = keyArray.getJSONObject(i);
                        // Admin keys are stamped type 0 and user keys type 1, matching the map
                        // slots "0" and "1" filled below.
                        equipmentAdminVO.setType(0);
                        equipmentAdminVO.setEquipmentId(obj.getString("equipmentId"));
                        equipmentAdminVO.setEquipmentControlId(obj.getString("equipmentControlId"));
                        // An empty or missing name falls back to the equipment id, so the nickname
                        // is never left empty while an id exists.
                        equipmentAdminVO.setNickName(StringUtil.isEmptyString(obj.getString("name")) ? obj.getString("equipmentId") : obj.getString("name"));
                        equipmentAdminVO.setBizId(obj.getString("lockEkeyId"));
                        equipmentAdminVO.setTimezone(obj.getString("timezone"));
                        equipmentAdminVO.setEquipmentAddress(obj.getString("equipmentAddress"));
                        equipmentAdminVO.setNetworkId(obj.getString("networkId"));
                        equipmentAdminVO.setTuyaDeviceId(obj.getString("tuyaDeviceId"));
                        equipmentAdminVO.setTuyaPid(obj.getString("tuyaPid"));
                        adminVos.add(equipmentAdminVO);
                    }
                }
                //用户钥匙
                if (keysObj.containsKey("userEKey")) {
                    JSONArray keyArray = keysObj.getJSONArray("userEKey");
                    for (int i = 0; i < keyArray.size(); i++) {
                        EquipmentUserVO equipmentUserVO = new EquipmentUserVO();
                        JSONObject obj = keyArray.getJSONObject(i);
                        equipmentUserVO.setType(1);
                        equipmentUserVO.setEquipmentId(obj.getString("equipmentId"));
                        equipmentUserVO.setEquipmentControlId(obj.getString("equipmentControlId"));
                        equipmentUserVO.setNickName(StringUtil.isEmptyString(obj.getString("nickname")) ? obj.getString("equipmentId") : obj.getString("nickname"));
                        // User keys take their biz id from userEkeyId, where admin keys use
                        // lockEkeyId.
                        equipmentUserVO.setBizId(obj.getString("userEkeyId"));
                        // The server's numeric type goes to keyType, because setType is already
                        // fixed to 1 above.
                        equipmentUserVO.setKeyType(obj.getInteger("type"));
                        equipmentUserVO.setState(obj.getString("useState"));
                        equipmentUserVO.setStartDay(obj.getString("startTime"));
                        equipmentUserVO.setEndDay(obj.getString("endTime"));
                        equipmentUserVO.setStartTime1(obj.getString("st1"));
                        equipmentUserVO.setStartTime2(obj.getString("st2"));
                        equipmentUserVO.setEndTime1(obj.getString("et1"));
                        equipmentUserVO.setEndTime2(obj.getString("et2"));
                        equipmentUserVO.setShareable(obj.getInteger("isShareable"));
                        equipmentUserVO.setCopy(obj.getInteger("isCopy"));
                        equipmentUserVO.setTimezone(obj.getString("timezone"));
                        equipmentUserVO.setEquipmentAddress(obj.getString("equipmentAddress"));
                        equipmentUserVO.setTuyaDeviceId(obj.getString("tuyaDeviceId"));
                        equipmentUserVO.setTuyaPid(obj.getString("tuyaPid"));
                        userVos.add(equipmentUserVO);
                    }
                }
                //TTLOCK 管理员
                if (keysObj.containsKey("ttlockKey")) {
                    JSONArray keyArray = keysObj.getJSONArray("ttlockKey");
                    for (int i = 0; i < keyArray.size(); i++) {
                        TTDevice ttDevice = new TTDevice();
                        JSONObject obj = keyArray.getJSONObject(i);
                        ttDevice.setLockData(obj.getString("lockData"));
                        ttDevice.setLockName(obj.getString("lockName"));
                        ttDevice.setLockMac(obj.getString("lockMac"));
                        ttDevice.setLockAlias(obj.getString("lockAlias"));
                        ttDevice.setLockId(obj.getInteger("lockId"));
                        ttDevice.setDynPasswordVersion(obj.getInteger("keyboardPwdVersion"));
                        // Only admin TT devices get a timezone offset; user TT devices get start
                        // and end dates instead, so each kind leaves the other kind's fields
                        // unset.
                        ttDevice.setAdmin(true);
                        ttDevice.setTimezoneOffset(obj.getLong("timezoneRawOffset"));
                        ttDevices.add(ttDevice);
                    }
                }
                //TTLOCK 用户
                if (keysObj.containsKey("ttlockUserkey")) {
                    JSONArray keyArray = keysObj.getJSONArray("ttlockUserkey");
                    for (int i = 0; i < keyArray.size(); i++) {
                        TTDevice ttDevice = new TTDevice();
                        JSONObject obj = keyArray.getJSONObject(i);
                        ttDevice.setLockData(obj.getString("lockData"));
                        ttDevice.setLockName(obj.getString("lockName"));
                        ttDevice.setLockMac(obj.getString("lockMac"));
                        ttDevice.setLockAlias(obj.getString("lockAlias"));
                        ttDevice.setLockId(obj.getInteger("lockId"));
                        ttDevice.setDynPasswordVersion(obj.getInteger("keyboardPwdVersion"));
                        ttDevice.setEndDate(obj.getLong("endDate"));
                        ttDevice.setStartDate(obj.getLong("startDate"));
                        ttDevice.setAdmin(false);
                        ttDevices.add(ttDevice);
                    }
                }
                // The slots are string keys "0", "1" and "2", and all three are always present
                // even when a list is empty.
                data.put("0", adminVos);
                data.put("1", userVos);
                data.put("2", ttDevices);
                // DataManager receives the same map the caller gets, so changes either side makes
                // to it are visible to the other.
                DataManager.updateDeviceData(data);
                return data;
            case 33:
                JSONObject data1 = JSONObject.parseObject(json);
                Console.log("TEAT", data1.getString("url"));
                EquipmentOTA ota = new EquipmentOTA();
                ota.setRom(data1.getString("rom"));
                ota.setVersion(data1.getString("version"));
                ota.setUrl(data1.getString("url"));
                // The download file name is the MD5 of version followed by rom, plus ".temp";
                // version "2.1" with rom "X" hashes "2.1X", so the same firmware always maps to
                // the same file name.
                ota.setName(Md5Coder.MD5Str(data1.getString("version") + data1.getString("rom")) + ".temp");
                return ota;
            case 35:
                JSONObject json1 = JSONObject.parseObject(json);
                // Both fields are unboxed into an int array, so the reply must contain lockId and
                // keyId or this line throws.
                return new int[]{json1.getInteger("lockId"), json1.getInteger("keyId")};

            case 39:
                JSONObject json3 = JSONObject.parseObject(json);
                Console.log("TT_GET_UNLOCK_RECORD", json3.toString());
                // fastjson's toJavaList maps each list entry onto an UnlockRecord by field name.
                return json3.getJSONArray("list").toJavaList(UnlockRecord.class);
            case 41:
                JSONObject json2 = JSONObject.parseObject(json);
                Console.log("TT_GET_SHARE_USER", json2.toString());
                // The share-user list is returned as a raw JSONArray with no mapping, leaving
                // field access to the caller.
                return json2.getJSONArray("list");
            case 12:
                // Cases 12 and 13 return the data text exactly as received.
                return json;
            case 13:
                return json;
            case 40:
                // The keyboard password comes back as whatever type fastjson parsed, typed as
                // Object, so a numeric value is not a String.
                return JSONObject.parseObject(json).get("keyboardPwd");
        }
        return null;
    }

    /**
     * Holds the four envelope fields that every reply shares; all fields are set once in the
     * constructor.
     */
    static class ResponseBean {
        private static final String SUCCESS = "success";
        private static final String MESSAGE = "message";
        private static final String CODE = "code";
        private static final String DATA = "data";

        private boolean success;
        private String message;
        private String code;
        private String data;

        public ResponseBean(String response) {
            JSONObject bean = JSONObject.parseObject(response);
            // The reply must carry a success value, since fastjson returns a Boolean here that is
            // unboxed into a primitive boolean.
            this.success = bean.getBoolean(SUCCESS);
            this.message = bean.getString(MESSAGE);
            this.code = bean.getString(CODE);
            // getString returns a nested object or array as its JSON text, which is why
            // responseDecode receives a string and parses it again.
            this.data = bean.getString(DATA);
        }

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }

        public boolean getSuccess() {
            return success;
        }

        public String getData() {
            return data;
        }
    }
}
