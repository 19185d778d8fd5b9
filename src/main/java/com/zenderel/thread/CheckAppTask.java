/*
 * Checks on a background thread whether a newer app version exists by comparing the "version"
 * field from KGHttpConnection.getVersion() with the installed versionCode. The outcome is not
 * returned, since doInBackground always returns null; it is posted to the given Handler as a
 * MainActivity.TASK_CHECKAPK message with arg1 UPDATE_YES, UPDATE_NO or UPDATE_NET, arg2 the
 * network state and obj the link.
 */
package com.zenderel.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenderel.health.MainActivity;
import com.zenderel.util.KGHttpConnection;
import com.zenderel.util.KGNetUtil;

import net.sf.json.JSONObject;

public class CheckAppTask extends AsyncTask<Void, Void, Bundle>{

	/**
	 * Values sent as arg1; UPDATE_NET covers no network, a null JSON object, a non-200 status and
	 * any exception.
	 */
	public static final int UPDATE_YES = 0;
	public static final int UPDATE_NO = 1;
	public static final int UPDATE_NET = 2;
	private static final String TAG = CheckAppTask.class.getName();
	
	private Context mContext;
	private Handler mHandler;
	
	public CheckAppTask(Context context,Handler handler){
		this.mContext = context;
		this.mHandler = handler;
	}
	
	@Override
	protected Bundle doInBackground(Void... params) {
		String link;
		
		boolean isUpdate = true;
		int netState = KGNetUtil.checkNet(mContext);
		// checkNet returning -1 means no network, so the HTTP request is skipped.
		if(netState != -1){
			//有网络
			try {
				PackageManager packageManager = mContext.getPackageManager();
				//应用当前版本信息
				PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
				KGHttpConnection conn = new KGHttpConnection();
				JSONObject json = conn.getVersion();
				if(!json.isNullObject() && json.getInt("status") == 200){
					JSONObject jsondata = json.getJSONObject("data");
					// Only a strictly greater server version counts as an update: server 5 against
					// installed 5 gives UPDATE_NO.
					if(jsondata.getInt("version") > packInfo.versionCode){
						isUpdate = true;
					}else{
						isUpdate = false;
					}
					link = jsondata.getString("link");
					Log.i(TAG, "应用更新 - 版本 - " + jsondata.getInt("version") + "  链接 - " + link);
					if(isUpdate){
						mHandler.obtainMessage(MainActivity.TASK_CHECKAPK,CheckAppTask.UPDATE_YES,netState,link).sendToTarget();
					}else{
						mHandler.obtainMessage(MainActivity.TASK_CHECKAPK,CheckAppTask.UPDATE_NO,netState,link).sendToTarget();
					}
				}else{
					mHandler.obtainMessage(MainActivity.TASK_CHECKAPK,CheckAppTask.UPDATE_NET,netState,null).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(MainActivity.TASK_CHECKAPK,CheckAppTask.UPDATE_NET,netState,null).sendToTarget();
			}
		}else{
			mHandler.obtainMessage(MainActivity.TASK_CHECKAPK,CheckAppTask.UPDATE_NET,netState,null).sendToTarget();
		}
		return null;
	}

}
