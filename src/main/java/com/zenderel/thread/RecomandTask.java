/*
 * Checks connectivity on a background thread, fetches the recommended-product JSON through
 * KGHttpConnection and turns each entry of its data array into a Recomand with KGJsonUtil. The
 * outcome reaches the caller's Handler as one message whose what is one of the three codes below
 * and whose arg1 is the network state.
 */
package com.zenderel.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zenderel.bean.Recomand;
import com.zenderel.util.KGHttpConnection;
import com.zenderel.util.KGJsonUtil;
import com.zenderel.util.KGNetUtil;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class RecomandTask extends AsyncTask<Void, Void, Bundle> {
	private static final String TAG = RecomandTask.class.getName();
	
	private Handler mHandler;
	private Context mContext;

	/**
	 * YES carries the ArrayList<Recomand> in obj, NO means a reply came back without a usable
	 * payload, and NET means no network.
	 */
	public static final int RECOMAND_YES = 0;
	public static final int RECOMAND_NO = 1;
	public static final int RECOMAND_NET = 2;

	public RecomandTask(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		int netState = KGNetUtil.checkNet(mContext);
		if (netState != -1) {
			// 有网络
			KGHttpConnection conn = new KGHttpConnection();
			JSONObject json = conn.getRecomand();
			// A type of 200 marks success; the null-object test comes first, so getInt is not
			// reached on an empty reply.
			if (!json.isNullObject() && json.getInt("type") == 200) {
				JSONArray array = json.getJSONArray("data");
				ArrayList<Recomand> list = new ArrayList<Recomand>();
				for (int i = 0; i < array.size(); i++) {
					JSONObject json_recomand = array.getJSONObject(i);
					Recomand recomand = KGJsonUtil.getRecomand(json_recomand);
					Log.i(TAG, "推荐产品 - " + recomand.name);
					list.add(recomand);
				}
				
				mHandler.obtainMessage(RECOMAND_YES, netState, 0, list).sendToTarget();
			} else {
				// 网络请求返回有网络，无数据
				mHandler.obtainMessage(RECOMAND_NO, netState, 0).sendToTarget();
			}
			
		} else {
			// 返回没网络
			mHandler.obtainMessage(RECOMAND_NET, netState, 0).sendToTarget();
		}
		// Results travel only through the Handler, so the returned Bundle is always null.
		return null;
	}

}
