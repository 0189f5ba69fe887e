/*
 * Builds request parameters for the lock service's server actions and wraps each set in a new
 * DoRunnable together with the caller's listener, an Action constant, an optional random-key value
 * and the caller's request code. The DoRunnable is returned, not run, so the caller decides when
 * the request goes out. Methods that call the inherited setRdKey() hand that same value to
 * DoRunnable as its fourth argument. Most of them also put an RSACoder-encoded copy into the
 * parameters as "rdKey", and all other methods pass null there. The T&T methods at the end also
 * stamp each request with a "date" in epoch milliseconds, and unlockRecordCoder turns unlock
 * records into one encoded string for a later upload.
 */
package com.drasalin.elock.main.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.base.safe.RSACoder;
import com.drasalin.elock.main.net.bean.ShareEkeyDO;
import com.drasalin.elock.main.net.bean.UnlockRecordDO;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares no fields of its own, and each method builds a fresh HashMap, so two returned runnables
 * never share a parameter map.
 */
public final class ServiceRequest extends ServiceBase{
  
  /**
   * Unlike the other requests, the user name, password, area code and rdKey are packed into one
   * JSON object. Its whole text is encoded and sent under the single key "param", so the rdKey is
   * not encoded on its own here.
   */
  public DoRunnable doLogin(HttpActionResponseListener callBack,int reuqestCode,String area,String login,String password){
    // Taken before the payload is built, so the value inside the JSON and the one given to
    // DoRunnable are the same string.
    String rd=setRdKey();
    JSONObject jsonObject=new JSONObject();
    jsonObject.put("userName", login);
    jsonObject.put("password", password);
    jsonObject.put("areaCode", area);
    jsonObject.put("rdKey", rd);
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("param", RSACoder.startRSAEncode(jsonObject.toString()));
    return new DoRunnable(callBack, Action.LOGIN, param,rd,reuqestCode);
  }
  

  /**
   * Sends plain, unencoded fields and no random key. The type value is passed through as the
   * caller gives it.
   */
  public DoRunnable doSendSms(HttpActionResponseListener callBack,int reuqestCode,String type,String phone,String area){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", phone);
    param.put("type", type);
    param.put("areaCode", area);
    return new DoRunnable(callBack, Action.SEND_SMS, param,null,reuqestCode);
  }
  
  /**
   * Only the password goes through RSACoder; the phone number, SMS code and area code go as plain
   * text.
   */
  public DoRunnable doRegPhone(HttpActionResponseListener callBack,int reuqestCode, String phone,String password,String smsCode,String areaCode){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", phone);
    param.put("password",RSACoder.startRSAEncode(password));
    param.put("smsCode", smsCode);
    param.put("areaCode", areaCode);
    return new DoRunnable(callBack, Action.REG_PHONE, param,null,reuqestCode);
  }
  
  /**
   * The type is fixed to "reg", and no area code is sent, unlike the phone registration.
   */
  public DoRunnable doRegEmail(HttpActionResponseListener callBack,int reuqestCode, String email,String password){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", email);
    param.put("type", "reg");
    param.put("password",RSACoder.startRSAEncode(password));
    return new DoRunnable(callBack, Action.REG_EMAIL, param,null,reuqestCode);
  }
  

  /**
   * As in registration, only the new password is encoded; the activation code goes as plain text.
   */
  public DoRunnable doChangePasswd(HttpActionResponseListener callBack,int reuqestCode, String user,String password,String activeCode,String areaCode){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", user);
    param.put("password",RSACoder.startRSAEncode(password));
    param.put("activeCode", activeCode);
    param.put("areaCode", areaCode);
    return new DoRunnable(callBack, Action.CHANGE_PASSWD, param,null,reuqestCode);
  }
  
  /**
   * DoRunnable gets an empty map rather than null, so it always has a map to read.
   */
  public DoRunnable doLogout(HttpActionResponseListener callBack,int reuqestCode){
    Map<String, Object> param=new HashMap<String, Object>();
    return new DoRunnable(callBack, Action.LOGOUT, param,null,reuqestCode);
  }
  
  /**
   * The only lock-setup variant with no "type" key. It still carries a random key, encoded in the
   * parameters and handed plain to DoRunnable.
   */
  public DoRunnable doSetLock0(HttpActionResponseListener callBack,int reuqestCode,String eqId,String wiFiName,String timezone){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("timezone", timezone);
    param.put("equipmentAddress", wiFiName);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.SET_LOCK_0, param,rd,reuqestCode);
  }
  
  /**
   * Sends type 0 with an encoded random key. The two extra identifiers are optional.
   */
  public DoRunnable doSetLock1(HttpActionResponseListener callBack,int reuqestCode,String eqId,String wiFiName,String timezone,Object tuyaHome,Object pid){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("type", 0);
    param.put("timezone", timezone);
    param.put("equipmentAddress", wiFiName);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    // Both arguments are plain Objects, so their toString() value is sent. When an argument is
    // null its key is left out entirely rather than sent empty.
    if(tuyaHome!=null){
      param.put("tuyaDeviceId",tuyaHome.toString());
    }
    if(pid != null){
      param.put("tuyaPid",pid.toString());
      
    }
    
    return new DoRunnable(callBack, Action.SET_LOCK_1, param,rd,reuqestCode);
  }
  
  /**
   * Sends type 1 and no random key, so DoRunnable gets null for it.
   */
  public DoRunnable doSetLock2(HttpActionResponseListener callBack,int reuqestCode,String eqId,String wiFiName,String timezone){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("type", 1);
    param.put("timezone", timezone);
    param.put("equipmentAddress", wiFiName);
    return new DoRunnable(callBack, Action.SET_LOCK_2, param,null,reuqestCode);
  }
  
  /**
   * Copies a ShareEkeyDO field by field. The uid, start day and end day are added only when
   * non-null, while the shareable flag and the two time windows are always put, even when null,
   * which HashMap allows.
   */
  public DoRunnable doShareKey(HttpActionResponseListener callBack,int reuqestCode,ShareEkeyDO shareEkeyDO){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", shareEkeyDO.getUserName());
    param.put("areaCode", shareEkeyDO.getAreaCode());
    param.put("equipmentId", shareEkeyDO.getEquipmentId());
    param.put("type", shareEkeyDO.getType());
    if(shareEkeyDO.getUid()!=null){
      param.put("shareUid", shareEkeyDO.getUid());
    }
    if(shareEkeyDO.getStartDay()!=null){
      param.put("startDay", shareEkeyDO.getStartDay());
    }
    if(shareEkeyDO.getEndDay()!=null){
      param.put("endDay", shareEkeyDO.getEndDay());
    }
    // Falls back to the device's default time zone ID, such as "Asia/Shanghai", when the bean
    // holds no time zone.
    param.put("timezone", shareEkeyDO.getTimezone()==null?Calendar.getInstance().getTimeZone().getID():shareEkeyDO.getTimezone());
    param.put("isShareable",shareEkeyDO.getShareable());
    
    param.put("startTime1",shareEkeyDO.getStartTime1());
    param.put("endTime1",shareEkeyDO.getEndTime1());
    param.put("startTime2",shareEkeyDO.getStartTime2());
    param.put("endTime2",shareEkeyDO.getEndTime2());
    return new DoRunnable(callBack, Action.SHARE_KEY, param,null,reuqestCode);
  }
  
  /**
   * Sends one id as an Integer under "userEkeyId"; the array overload below sends a comma-joined
   * string under the same key.
   */
  public DoRunnable doAlterShareKey(HttpActionResponseListener callBack,int reuqestCode,String text,Integer shareEkeyId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("type", text);
    param.put("userEkeyId", shareEkeyId);
    return new DoRunnable(callBack, Action.ALTER_SHARE_KEY, param,null,reuqestCode);
  }
  
  
  /**
   * Joins the ids with a trailing comma: {3, 7} becomes "3,7,", and an empty array gives "". The
   * array itself must not be null, because .length would throw NullPointerException.
   */
  public DoRunnable doAlterShareKey(HttpActionResponseListener callBack,int reuqestCode,String text,Integer[] shareEkeyIds){
    String shareEkeyIdsStr="";
    for(int i=0;i<shareEkeyIds.length;i++){
      shareEkeyIdsStr+=shareEkeyIds[i]+",";
    }
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("type", text);
    param.put("userEkeyId", shareEkeyIdsStr);
    return new DoRunnable(callBack, Action.ALTER_SHARE_KEY, param,null,reuqestCode);
  }
  
  /**
   * Wraps a single record in a list, giving {"eqId":…,"list":[{"time":…,"type":…}]}. The JSON
   * text, not the object, is sent under "jsonObj".
   */
  public DoRunnable doUnlockLog(HttpActionResponseListener callBack,int reuqestCode,String eqId,Long time,int type){
    JSONObject jsonObject=new JSONObject();
    
    JSONArray jsonArray=new JSONArray();
    JSONObject jsonObject2=new JSONObject();
    jsonObject2.put("time", time);
    jsonObject2.put("type", type);
    jsonArray.add(jsonObject2);
    
    jsonObject.put("eqId",eqId);
    jsonObject.put("list",jsonArray);
    
    Map<String, Object> param=new HashMap<String, Object>();
    
    param.put("jsonObj",jsonObject.toString());
    return new DoRunnable(callBack, Action.UNLOCK_LOG, param,null,reuqestCode);
  }
  
  /**
   * Sends only the equipment id, with no random key.
   */
  public DoRunnable doGetShareKey(HttpActionResponseListener callBack,int reuqestCode,String eqId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    return new DoRunnable(callBack, Action.GET_SHARE_KEY, param,null,reuqestCode);
  }
  
  /**
   * Each list turns into a comma-terminated string, for example [5, 9] becomes "5,9,". A null list
   * gives "", so both keys are always present. A null element inside a list shows up as "null"
   * through String.valueOf.
   */
  public DoRunnable doDeleteKey(HttpActionResponseListener callBack,int reuqestCode,List<Integer> shareEkeyIds,List<Integer> lockEkeyIds){
    String shareEkeyIdsStr="";
    String lockEkeyIdsStr="";
    if(shareEkeyIds!=null){
      for(int i=0;i<shareEkeyIds.size();i++){
        shareEkeyIdsStr+=String.valueOf(shareEkeyIds.get(i))+",";
      }
    }
    if(lockEkeyIds!=null){
      for(int i=0;i<lockEkeyIds.size();i++){
        lockEkeyIdsStr+=String.valueOf(lockEkeyIds.get(i))+",";
      }
    }
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userEkeyId", shareEkeyIdsStr);
    param.put("lockEkeyId", lockEkeyIdsStr);
    return new DoRunnable(callBack, Action.DELETE_KEY, param,null,reuqestCode);
  }
  
  /**
   * Sends the equipment id and the new name, with no random key.
   */
  public DoRunnable doSetLockName(HttpActionResponseListener callBack,int reuqestCode,String eqId,String name){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("name",name);
    return new DoRunnable(callBack, Action.SET_LOCK_NAME, param,null,reuqestCode);
  }
  
  /**
   * Builds the same two fields as doSetLockName; only the Action constant differs.
   */
  public DoRunnable doSetLockName2(HttpActionResponseListener callBack,int reuqestCode,String eqId,String name){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("name",name);
    return new DoRunnable(callBack, Action.SET_LOCK_NAME2, param,null,reuqestCode);
  }
  
  /**
   * Carries an encoded random key and hands the plain value to DoRunnable, like the other
   * random-key requests.
   */
  public DoRunnable doSetDynPasswd1(HttpActionResponseListener callBack,int reuqestCode, final String eqId){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.SET_DYN_PASSWD_1, param,rd,reuqestCode);
  }

  /**
   * Sends only the equipment id and no random key.
   */
  public DoRunnable doSetDynPasswd2(HttpActionResponseListener callBack,int reuqestCode, final String eqId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    return new DoRunnable(callBack, Action.SET_DYN_PASSWD_2, param,null,reuqestCode);
  }
  
  /**
   * validTime is a boxed Integer and is put even when null. The G2 variant below takes a primitive
   * long, so its value is always present.
   */
  public DoRunnable doGetDynPasswd(HttpActionResponseListener callBack,int reuqestCode, final String eqId,final Integer validateTime){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("validTime", validateTime);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.GET_DYN_PASSWD, param,rd,reuqestCode);
  }

  /**
   * Same fields as doSetDynPasswd1; only the Action constant differs.
   */
  public DoRunnable doSetDynPasswd1G2(HttpActionResponseListener callBack,int reuqestCode, final String eqId){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.SET_DYN_PASSWD_1_G2, param,rd,reuqestCode);
  }

  public DoRunnable doSetDynPasswd2G2(HttpActionResponseListener callBack,int reuqestCode, final String eqId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    return new DoRunnable(callBack, Action.SET_DYN_PASSWD_2_G2, param,null,reuqestCode);
  }
  
  /**
   * The long validity value is boxed as a Long in the map, while doGetDynPasswd sends an Integer.
   */
  public DoRunnable doGetDynPasswdG2(HttpActionResponseListener callBack,int reuqestCode, final String eqId,final long validateTime){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("equipmentId", eqId);
    param.put("validTime", validateTime);
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.GET_DYN_PASSWD_G2, param,rd,reuqestCode);
  }

  
  /**
   * The parameters hold nothing but the encoded random key.
   */
  public DoRunnable doUpdateKeys(HttpActionResponseListener callBack,int reuqestCode){
    String rd=setRdKey();
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("rdKey", RSACoder.startRSAEncode(rd));
    return new DoRunnable(callBack, Action.UPDATE_KEYS, param,rd,reuqestCode);
  }
  
  /**
   * Sends only the encoded password.
   */
  public DoRunnable doVerifyUser(HttpActionResponseListener callBack,int reuqestCode,String password){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("password", RSACoder.startRSAEncode(password));
    
    return new DoRunnable(callBack, Action.VERIFY_USER, param,null,reuqestCode);
  }
  
  /**
   * The start and end times are passed through unchanged as strings under the keys ending in
   * "Temp"; no parsing or range check happens here.
   */
  public DoRunnable doGetUnlockLog(HttpActionResponseListener callBack,int reuqestCode, String eqId, String startTime, String endTime){
    Map<String, Object> param=new HashMap<String, Object>();
    
    param.put("eqId",eqId );
    param.put("startTimeTemp",startTime );
    param.put("endTimeTemp",endTime );
    return new DoRunnable(callBack, Action.GET_UNLOCK_LOG, param,null,reuqestCode);
  }
  

  /**
   * The new and old passwords are encoded one at a time, so each comes out as its own encoded
   * string.
   */
  public DoRunnable doRestPaswd(HttpActionResponseListener callBack,int reuqestCode,String password,String oldPassWord){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("password", RSACoder.startRSAEncode(password));
    param.put("oldPassWord", RSACoder.startRSAEncode(oldPassWord));
    return new DoRunnable(callBack, Action.RESET_PASWD, param,null,reuqestCode);
  }
  
  /**
   * The value of the eqId argument is sent under the key "ekeyId".
   */
  public DoRunnable doShareUserKey(HttpActionResponseListener callBack,int reuqestCode,String phone,String areaCode,String eqId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("userName", phone);
    param.put("areaCode", areaCode);
    param.put("ekeyId", eqId);
    return new DoRunnable(callBack, Action.SHARE_USER_KEY, param,null,reuqestCode);
  }
  

  /**
   * The type argument is sent under the key "accredit".
   */
  public DoRunnable accreditKey(HttpActionResponseListener callBack,int reuqestCode,Integer eqId,Integer type){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("eqId", eqId);
    param.put("accredit", type);
    return new DoRunnable(callBack, Action.ACCREDIT_KEY, param,null,reuqestCode);
  }
  

  /**
   * Sends an empty parameter map.
   */
  public DoRunnable getOssKey(HttpActionResponseListener callBack,int reuqestCode){
    Map<String, Object> param=new HashMap<String, Object>();
    return new DoRunnable(callBack, Action.GET_OSS_KEY, param,null,reuqestCode);
  }
  
  /**
   * A null text becomes "", so "list" is always present. If the text comes from unlockRecordCoder,
   * its null result for an empty list is sent as an empty string.
   */
  public DoRunnable unlockBatch(HttpActionResponseListener callBack,int reuqestCode,String eqId,String text){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("eqId",eqId);
    // Example: unlockBatch(cb, code, "E1", null) sends {"eqId":"E1","list":""}.
    param.put("list",text==null?"":text);
    return new DoRunnable(callBack, Action.UNLOCK_BATCH, param,null,reuqestCode);
  }
  
  /**
   * Makes one JSON object per record. Lon and lat are added only when non-null, while the other
   * fields are always put. The array text is encoded as a whole. The list must not be null, since
   * the for-each loop would throw NullPointerException.
   */
  public String unlockRecordCoder(List<UnlockRecordDO> list){
    JSONArray jsonArray=new JSONArray();
    for(UnlockRecordDO urDO:list){
      JSONObject jo=new JSONObject();
      jo.put("time", urDO.getUnlockTime());
      jo.put("type", urDO.getType());
      jo.put("operationType", urDO.getOperationType());
      jo.put("user", urDO.getUser());
      if(urDO.getLon()!=null){
        jo.put("lon",urDO.getLon());
      }
      if(urDO.getLat()!=null){
        jo.put("lat",urDO.getLat());
      }
      jo.put("state",urDO.getState());
      jsonArray.add(jo);
    }
    // The array is built before this check, but an empty list returns null rather than an encoded
    // "[]".
    if(!list.isEmpty()){
      return RSACoder.startRSAEncode(jsonArray.toString());
    }else{
      return null;
    }
  }
  
  /**
   * Sends the equipment id and network id as given.
   */
  public DoRunnable doBindNetWork(HttpActionResponseListener callBack,int reuqestCode,String eqId,String networkId){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("eqId", eqId);
    param.put("networkId", networkId);
    return new DoRunnable(callBack, Action.SET_NET_WORK, param,null,reuqestCode);
  }
  
  /**
   * Sends the equipment id, version and rom strings unchanged.
   */
  public DoRunnable doGetOTAbin(HttpActionResponseListener callBack,int reuqestCode,String eqId,String version,String rom){
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("eqId", eqId);
    param.put("version", version);
    param.put("rom", rom);
    return new DoRunnable(callBack, Action.GET_OTA_BIN, param,null,reuqestCode);
  }  
  
  /**
   * Each profile field is sent only when non-null, so only the changed values go out; with all
   * three null the map is empty.
   */
  public DoRunnable doUpdateUserInfo(HttpActionResponseListener callBack,int reuqestCode,String header,Integer age,Boolean gender){
    Map<String, Object> param=new HashMap<String, Object>();
    if(header!=null){
      param.put("icon", header);
    }
    if(age!=null){
      param.put("age", age);
    }
    if(gender!=null){
      param.put("gender", gender);
    }
    return new DoRunnable(callBack, Action.UPDATE_INFO, param,null,reuqestCode);
  }
  
  /***********************************************以下为门锁T&T接口*************************************************/
  /**
   * 初始化锁
   * @param callBack
   * @param reuqestCode
   * @param lockData
   * @param lockAlias
   * @param nbInitSuccess
   * @return
   */
  public DoRunnable doTTInitDevice(HttpActionResponseListener callBack, int reuqestCode, String lockData, String lockAlias, int nbInitSuccess){
  	 // The "date" value is read when this method is called, so a runnable executed later still
  	 // carries the call time. The same holds for every T&T request below.
  	 Map<String, Object> param=new HashMap<String, Object>();
     param.put("lockData",lockData);
     param.put("lockAlias",lockAlias);
     param.put("nbInitSuccess",nbInitSuccess);
     param.put("date", System.currentTimeMillis());
     return new DoRunnable(callBack, Action.TT_INIT_LOCK, param,null,reuqestCode);
  }
  
	  /**
	 * 修改锁名称
	 * @param callBack
	 * @param reuqestCode
	 * @param lockId
	 * @param name
	 * @return
	 */
	public DoRunnable doTTSetDeviceName(HttpActionResponseListener callBack, int reuqestCode, int lockId, String name){
	    // Unlike doSetLockName, the lock is given by an int id and the name goes under
	    // "lockAlias".
	    Map<String, Object> param=new HashMap<String, Object>();
	    param.put("lockId", lockId);
	    param.put("lockAlias",name);
	    param.put("date", System.currentTimeMillis());
	    return new DoRunnable(callBack, Action.TT_LOCK_SET_NAME, param,null,reuqestCode);
	}

	/**
	* 分享锁
	* @param callBack
	* @param reuqestCode
	* @param areaCode
	* @param userName
	* @param lockId
	* @param startDay
	* @param endDay
	* @param lockAlias
	* @return
	*/
  public DoRunnable doTTShareDevice(HttpActionResponseListener callBack, int reuqestCode, String areaCode, String userName, int lockId, long startDay, long endDay, String lockAlias){
      // The lock alias argument is sent under "keyName". The start and end days are primitive
      // longs, so both are always present.
      Map<String, Object> param=new HashMap<String, Object>();
      param.put("userName", userName);
      param.put("areaCode", areaCode);
      param.put("lockId", lockId);
      param.put("startDay", startDay);
      param.put("endDay", endDay);
      param.put("keyName",lockAlias);
      param.put("date", System.currentTimeMillis());
      return new DoRunnable(callBack, Action.TT_SHARE_LOCK, param,null,reuqestCode);
  }
  
	/**
	 * 上传T&T门锁开锁记录
	 * @param callBack
	 * @param reuqestCode
	 * @param lockId
	 * @param records
	 * @return
	 */
  public DoRunnable doTTUnlockRecord(HttpActionResponseListener callBack, int reuqestCode, int lockId, String records){
      // The records string is passed through as given; unlike unlockRecordCoder's output, nothing
      // is encoded here.
      Map<String, Object> param=new HashMap<String, Object>();
      param.put("lockId", lockId);
      param.put("records",records);
      param.put("date", System.currentTimeMillis());
      return new DoRunnable(callBack, Action.TT_UNLOCK_RECORD, param,null,reuqestCode);
  }
  
  /**
   * The page is fixed at 1 with a size of 100, so a single call asks for at most the first 100
   * records in the date range.
   */
  public DoRunnable doGetTTUnlockLog(HttpActionResponseListener callBack, int reuqestCode, int lockId, long startDate, long endDate){
      Map<String, Object> param=new HashMap<String, Object>();
      param.put("lockId", lockId);
      param.put("startDate", startDate);
      param.put("endDate",endDate);
      param.put("pageNo",1);
      param.put("pageSize",100);
      param.put("date", System.currentTimeMillis());
      return new DoRunnable(callBack, Action.TT_GET_UNLOCK_RECORD, param,null,reuqestCode);
  }
  
  

	/**
	 * 获取T&T门锁密码
	 * @param callBack
	 * @param reuqestCode
	 * @param lockId
	 * @param keyboardPwdType
	 * @param startDate
	 * @param endDate
	 * @param keyboardPwdVersion
	 * @return
	 */
  public DoRunnable doGetTTDynPassword(HttpActionResponseListener callBack, int reuqestCode, int lockId, int keyboardPwdType, Long startDate, Long endDate, int keyboardPwdVersion){
      // The start and end dates are boxed, and each key is added only when its value is non-null.
      // The password type and version are always sent.
      Map<String, Object> param=new HashMap<String, Object>();
      param.put("lockId", lockId);
      param.put("keyboardPwdType", keyboardPwdType);
      param.put("keyboardPwdVersion", keyboardPwdVersion);
      if(startDate != null){
	      param.put("startDate",startDate);
      }
      if(endDate != null){
	      param.put("endDate",endDate);
      }
      param.put("date", System.currentTimeMillis());
      return new DoRunnable(callBack, Action.TT_GET_DYN_PASSWORD, param,null,reuqestCode);
  }

  
  
  /**
   * 获取T&T门锁分享用户
   * @param callBack
   * @param reuqestCode
   * @param lockId
   * @param pageNo
   * @return
   */
  public DoRunnable doGetTTShareKey(HttpActionResponseListener callBack, int reuqestCode, int lockId, int pageNo){
    // The caller picks the page number, while the page size is fixed at 100. For example, pageNo 2
    // asks for the second block of 100 shared users.
    Map<String, Object> param=new HashMap<String, Object>();
    param.put("lockId", lockId);
    param.put("pageNo",pageNo);
    param.put("pageSize",100);
    param.put("date", System.currentTimeMillis());
    return new DoRunnable(callBack, Action.TT_GET_SHARE_USER, param,null,reuqestCode);
  }
  
  
}
