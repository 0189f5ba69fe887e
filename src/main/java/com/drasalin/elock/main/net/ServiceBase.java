/*
 * Sends one POST request per Action and passes the raw response text, with the caller's rdKey and
 * requestCode, to ServiceResponse. DoRunnable holds a request's arguments and calls doHttp when
 * run. For URLs starting with "interior/", doHttp packs the whole data map into a signed JSON
 * "param" field. The static SmartLockHttpBaseParam singleton supplies the host, user id, token and
 * app key.
 */
package com.drasalin.elock.main.net;

import com.alibaba.fastjson.JSONObject;
import com.base.safe.Md5Coder;
import com.base.util.RandomUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 服务基类
 * 
 */
public class ServiceBase {

	private static final String NETWORK_HOST = "https://api.host.example:8080/";
	private static final String NETWORK_APPLICATION = "btl-1.0v/api/";
	private static final String NETWORK_METHOD = "POST";
	private static final String NETWORK_PRIVATE = "interior/";
	private static final String DATA_ERROR = "DATA_ERROR";
	private static SmartLockHttpBaseParam mActionBaseParam = SmartLockHttpBaseParam
			.getInstance();

	/**
	 * 服务基类构造方法
	 */
	public ServiceBase() {
	}

	/**
	 * Calls doHttp with the fields set in its constructor.
	 */
	class DoRunnable implements Runnable {

		String rdKey;

		HttpActionResponseListener httpResponseListener;

		int requestCode;

		Action what;

		Map<String, Object> dataMap;

		DoRunnable(HttpActionResponseListener httpResponseListener, Action what,
				Map<String, Object> dataMap, String rdKey, int requestCode) {
			this.httpResponseListener = httpResponseListener;
			this.dataMap = dataMap;
			this.what = what;
			this.rdKey = rdKey;
			this.requestCode = requestCode;
		}

		@Override
		public void run() {
			doHttp(httpResponseListener, what, dataMap, rdKey, requestCode);
		}
	}

	private void doHttp(HttpActionResponseListener httpResponseListener,
			Action what, Map<String, Object> dataMap, String rdKey,
			int requestCode) {
		try {
			String host = mActionBaseParam.getHost() == null ? NETWORK_HOST
					: mActionBaseParam.getHost();
			String url = what.getUrl();
			// Only "interior/" URLs are repacked and signed; other URLs send the map's entries as
			// they are.
			boolean isPrivate = url.startsWith(NETWORK_PRIVATE);
			if (isPrivate) {
				JSONObject jsonObject = new JSONObject();
				if (!dataMap.isEmpty()) {
					Set<String> keys = dataMap.keySet();
					Iterator<String> it = keys.iterator();
					while (it.hasNext()) {
						String nextKey = it.next();
						jsonObject.put(nextKey, dataMap.get(nextKey));
					}
				}
				// Clearing changes the caller's map in place, so the JSON must be built first; its
				// entries survive only inside "param".
				dataMap.clear();
				// The signature covers the exact JSON string sent as "param".
				dataMap.put("sign", md5Str(jsonObject.toString()));
				dataMap.put("param", jsonObject.toString());
				dataMap.put("uid", mActionBaseParam.getUserId() == null ? ""
						: mActionBaseParam.getUserId());
			}
			// Every request gets "key", with an empty string when no app key is set.
			dataMap.put("key", mActionBaseParam.getAppKey() != null ? mActionBaseParam
					.getAppKey() : "");
			String serviceResponseStr = HttpClientUtil.doHttp(host
					+ NETWORK_APPLICATION + url, NETWORK_METHOD, dataMap);

			ServiceResponse.serviceResponse(httpResponseListener, what,
					serviceResponseStr, rdKey, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
			httpResponseListener.doResponseFalse(requestCode, DATA_ERROR);
		}
	}

	private String md5Str(String jsonObject) {
		// The token is hashed but not sent; a null uid or token becomes an empty string.
		String sing = "param=" + jsonObject + "&uid="
				+ (mActionBaseParam.getUserId() == null ? "" : mActionBaseParam.getUserId()) 
				+ "&token=" + (mActionBaseParam.getToken() != null ? mActionBaseParam.getToken() : "");
		String md5Str = Md5Coder.MD5Str(sing);
		return md5Str;
	}

	/**
	 * 设置传输密钥
	 * 
	 * @return 16长度的随机字符串
	 */
	protected static String setRdKey() {
		String rdKey = RandomUtil.getRandomStr(16);
		return rdKey;
	}
}
