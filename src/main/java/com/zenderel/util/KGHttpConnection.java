/*
 * Wraps three fixed endpoints of the product server. Each call is a form-encoded POST sent through
 * getData, and the UTF-8 body it returns is parsed into a json-lib JSONObject and logged. update
 * pages the product list by totalNum and getNum, while getVersion and getRecomand send
 * from=android.
 */
package com.zenderel.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class KGHttpConnection {
	private static final String TAG = "KGHttpConnection";

	/**
	 * 获取产品列表，用totalNum，getNum
	 * 
	 * @return
	 */
	public JSONObject update(int totalNum, int getNum) {
		String url = "http://k.app.example/index.php/App/Product/index";
		// Each inner array is one {name, value} pair, and numbers are sent as decimal strings, so
		// a totalNum of 20 becomes "20".
		String[][] name = { { "totalNum", totalNum + "" }, { "getNum", getNum + "" } };
		String body = getData(url, name);
		JSONObject json = JSONObject.fromObject(body);
		Log.i(TAG, json.toString());
		return json;
	}

	/**
	 * 获取版本信息，name:from value:android
	 * 
	 * @return
	 */
	public JSONObject getVersion() {
		String url = "http://k.app.example/index.php/App/Version/index";
		String[][] from = { { "from", "android" } };
		String body = getData(url, from);
		JSONObject json = JSONObject.fromObject(body);
		Log.i(TAG, json.toString());
		return json;
	}

	/**
	 * 获取推荐产品
	 * 
	 * @return
	 */
	public JSONObject getRecomand() {
		String url = "http://k.app.example/index.php/app/appp";
		String[][] from = { { "from", "android" } };
		String body = getData(url, from);
		JSONObject json = JSONObject.fromObject(body);
		Log.i(TAG, json.toString());
		return json;
	}

	/**
	 * 通用，获取网络
	 * 
	 * @return
	 */
	public String getData(String url, String[][] name) {
		HttpPost postRequest = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < name.length; i++) {
			nvps.add(new BasicNameValuePair(name[i][0], name[i][1]));
		}
		// Added after the caller's pairs, so every request carries classid=5 whatever the
		// endpoint.
		nvps.add(new BasicNameValuePair("classid", "5"));
		HttpClient httpClient = new DefaultHttpClient();
		try {
			postRequest.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			HttpResponse response = httpClient.execute(postRequest);
			InputStream in = response.getEntity().getContent();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Buffers the whole body before decoding, so a multi-byte UTF-8 character split across
			// two 1024-byte reads still decodes correctly.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			String data = new String(out.toByteArray(), "UTF-8");
			return data;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when sending or reading failed; the callers then hand this null to
		// JSONObject.fromObject.
		return null;
	}
}
