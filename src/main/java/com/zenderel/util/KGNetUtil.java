/*
 * Classifies the current connection as none, Wi-Fi, older mobile or newer mobile, using only
 * ConnectivityManager's active network info.
 */
package com.zenderel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public final class KGNetUtil {
	private static final String TAG = "KGNetUtil";

	/**
	 * 检测网络
	 * @return -1 无网络，1 WIFI，4 2G手机网络，5 3G及以上手机网络
	 */
	public static int checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Every non-Wi-Fi type reaches this switch, not only mobile. The listed older or unknown
		// subtypes give 4, and every other subtype gives 5.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return 4;
		default:
			return 5;
		}
	}
}
