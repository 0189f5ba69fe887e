/*
 * Sends a form-encoded HTTP request and returns the response body as text, or null when the call
 * fails or the status is not 200. doHttp builds the body with mapToStringForHttp, logs the URL,
 * method and params, writes the params to the connection, then reads the reply.
 */
package com.drasalin.elock.main.net;

import com.base.main.sys.Console;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpClientUtil {

	private static final String TAG = "BTL_HTTP";
	public static final String GET = "GET";
	public static final String POST = "POST";

	public static String doHttp(String url, String method,
			Map<String, Object> paramsMap) {
		HttpURLConnection urlConn = null;
		BufferedReader bfrd = null;
		DataOutputStream writer = null;
		try {
			String params = mapToStringForHttp(paramsMap);
			Console.logSplit();
			Console.log(TAG, ":" + url);
			Console.log(TAG, ":" + method);
			Console.log(TAG, ":" + params);
			Console.logSplit();
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			urlConn.setRequestMethod(method);
			// The params are written as a request body whatever method is passed.
			urlConn.setDoOutput(true);
			urlConn.setConnectTimeout(30000);
			urlConn.setReadTimeout(30000);
			writer = new DataOutputStream(urlConn.getOutputStream());
			writer.writeBytes(params);
			// For a status of 400 or above getInputStream throws, so that case ends in the catch
			// block and returns null.
			InputStream is = urlConn.getInputStream();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				bfrd = new BufferedReader(new InputStreamReader(is));
				StringBuilder resultStr = new StringBuilder();
				String curLine = "";
				// readLine drops line breaks, so a reply of "a\nb" comes back as "ab".
				while ((curLine = bfrd.readLine()) != null) {
					resultStr.append(curLine);
				}
				return resultStr.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the returns inside the try block.
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return null;
	}

	public static String mapToStringForHttp(Map<String, Object> reqMap) {
		// Pairs follow the map's iteration order, and an empty map gives "". Keys are not encoded,
		// but values are, and a null value becomes "null".
		List<String> stringList = new ArrayList<String>(reqMap.keySet());
		StringBuffer params = new StringBuffer();
		try {
			for (int i = 0; i < stringList.size(); i++) {
				params.append("" + stringList.get(i));
				params.append("=");
				params.append(URLEncoder.encode("" + reqMap.get(stringList.get(i)), "utf-8"));
				// Only puts "&" between pairs, so {a=1, b=x y} gives "a=1&b=x+y".
				if (i != stringList.size() - 1) {
					params.append("&");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return params.toString();
	}
}
