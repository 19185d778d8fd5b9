package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

/**
 * 百度推送 SDK 的替身：百度的 SDK 不随项目提供，startWork 只记日志，不做其它事
 */
public class PushManager {
	private static final String TAG = "PushManager";

	/**
	 * The real SDK starts its push service and reports the binding result; this stub starts
	 * nothing, so no binding result ever arrives.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(TAG, "startWork - " + loginType + " - " + apiKey);
	}
}
